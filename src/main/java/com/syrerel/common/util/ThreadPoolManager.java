package com.syrerel.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide background worker. Tasks run one at a time in the order they were added.
 */
public class ThreadPoolManager {
    private static final ThreadPoolManager sInstance = new ThreadPoolManager();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public static ThreadPoolManager getInstance() {
        return sInstance;
    }

    public void addAsyncTask(Runnable task) {
        mExecutor.execute(task);
    }
}
