/*
 * Runs tasks on one shared cached thread pool, whose threads are created on demand, reused when
 * idle, and named "IvyExec #1", "IvyExec #2" and so on.
 */
package com.syvonor.ivy.async;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class Exec {

    private static final ExecutorService sInstance;

    private static final AtomicInteger POOL_NUMBER;

    static {
        POOL_NUMBER = new AtomicInteger(1);

        sInstance = Executors.newCachedThreadPool(runnable -> new Thread(runnable, "IvyExec #" + POOL_NUMBER.getAndIncrement()));
    }

    public static <R> void run(Task<R> task) {

        // On a cache hit, onResult runs at once on the caller's thread, skipping the pool and the
        // UI queue.
        R result = task.checkCache();

        if (result == null) {

            sInstance.submit((Callable<Void>) task);

        } else {

            task.onResult(result);
        }
    }

}
