package com.syvonor.ivy.async;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.AnyThread;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.annotation.WorkerThread;

import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Background work whose result reaches onResult on the main thread unless cancel() comes first. It
 * is a Callable for the executor and a Runnable for the UI queue.
 */
public abstract class Task<V>
        implements Callable<Void>, Runnable {

    // Result

    private V mResult;

    // Cancelled

    private AtomicBoolean mIsCancelled;

    // UI thread

    private static final Handler sHandler;

    // UI queue

    private static final Queue<Runnable> sUiQueue;

    private static final AtomicBoolean sUiQueueRunning;

    static {

        sHandler = new Handler(Looper.getMainLooper());

        sUiQueue = new ConcurrentLinkedQueue<>();

        sUiQueueRunning = new AtomicBoolean(false);
    }


    public Task() {

        super();

        mIsCancelled = new AtomicBoolean(false);
    }


    @WorkerThread
    protected abstract V doInBackground();


    @UiThread
    protected abstract void onResult(@Nullable V value);


    @Override
    public final Void call()
            throws Exception {

        // doInBackground runs even after cancel; cancelling only suppresses delivery. mResult is
        // read in run() after the handoff through the concurrent queue.
        mResult = doInBackground();

        // If the task was not cancelled then post a job to the ui queue

        if (!mIsCancelled.get()) {

            // Completions from all tasks share one queue, drained by a single main-thread message,
            // so a burst of results costs one message.
            sUiQueue.add(this);

            // If we are not already executing the queue, start executing it

            if (sUiQueueRunning.compareAndSet(false, true)) {

                Message message = Message.obtain(sHandler, () -> {

                    while (true) {

                        Runnable runnable = sUiQueue.poll();

                        if (runnable == null) {
                            // A task queued after the poll but before the flag clears saw the
                            // flag set and posted nothing, so the queue is looked at once more.
                            sUiQueueRunning.set(false);

                            if (sUiQueue.isEmpty() || !sUiQueueRunning.compareAndSet(false, true)) {
                                break;
                            }

                            continue;
                        }

                        runnable.run();
                    }
                });

                sHandler.sendMessage(message);
            }
        }

        return null;
    }


    @Override
    public void run() {

        // We have to double check the cancelation state right at the
        // end so that a job which has been cancelled doesn't call
        // onResult

        if (!mIsCancelled.get()) {

            onResult(mResult);
        }
    }


    @AnyThread
    public final void cancel() {

        // If the task has already been polled from the queue, run() still sees this flag and skips
        // onResult.
        mIsCancelled.set(true);

        sUiQueue.remove(this);
    }


    /**
     * By default there is no cache, so Exec always submits the task.
     */
    @AnyThread
    @Nullable
    public V checkCache() {

        return null;
    }
}
