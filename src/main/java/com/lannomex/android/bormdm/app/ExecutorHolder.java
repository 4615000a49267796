/*
 * Holds two executors: a pool of three reusable worker threads, returned by getWorkExecutor, and
 * an executor that hands each task to the main looper.
 */
package com.lannomex.android.bormdm.app;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ExecutorHolder {

    private final Executor workExecutor;
    private final Executor mainThreadExecutor;

    private ExecutorHolder(Executor workExecutor, Executor mainThreadExecutor) {
        this.workExecutor = workExecutor;
        this.mainThreadExecutor = mainThreadExecutor;
    }

    public ExecutorHolder() {
        this(Executors.newFixedThreadPool(3), new MainThreadExecutor());
    }

    public Executor getWorkExecutor() {
        return workExecutor;
    }

    /**
     * Posts each command to a Handler bound to the main looper, so tasks run one at a time on the
     * UI thread in the order they were posted.
     */
    private static class MainThreadExecutor implements Executor {

        private Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    }
}
