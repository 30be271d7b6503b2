/*
 * Holds one shared executor for background tasks that may block while waiting.
 */
package com.jalroto.amsu_lib_ble2.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 线程池: background work that may wait (timeouts).
 */
public class ThreadManager {

    /**
     * With no core threads and a SynchronousQueue, a task that no idle thread takes at once gets a
     * new thread; threads idle for 30 s end.
     */
    public static final ExecutorService THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
            30L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
}
