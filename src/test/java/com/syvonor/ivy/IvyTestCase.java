package com.syvonor.ivy;

import com.syvonor.ivy.async.Task;

import java.lang.reflect.Field;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Every test starts with Task's result queue idle, and ends with the activity and service it
 * started destroyed and TestSupport.reset.
 */
public abstract class IvyTestCase {
    protected ActivityController<IvyActivity> mController;
    protected ServiceController<IvyService> mService;

    /**
     * Robolectric empties the main looper between tests: a result message of Task's that it
     * dropped would leave Task's queue marked as running, and no later result would arrive.
     */
    @Before
    public void clearTaskQueue() throws ReflectiveOperationException {
        Field running = Task.class.getDeclaredField("sUiQueueRunning");
        running.setAccessible(true);
        ((AtomicBoolean) running.get(null)).set(false);
        Field queue = Task.class.getDeclaredField("sUiQueue");
        queue.setAccessible(true);
        ((Queue<?>) queue.get(null)).clear();
    }

    @After
    public void resetApp() {
        if (mController != null) mController.pause().stop().destroy();
        if (mService != null) mService.destroy();
        TestSupport.reset();
    }
}
