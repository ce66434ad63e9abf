package com.syvonor.ivy;

import com.syvonor.ivy.async.Task;

import java.lang.reflect.Field;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;

/** Every test starts with Task's result queue idle and ends with TestSupport.reset. */
public abstract class IvyTestCase {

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
        TestSupport.reset();
    }
}
