package com.dornezo.familylocator.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Background threads for work that must not run on the caller's thread. */
public class ThreadPool {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
