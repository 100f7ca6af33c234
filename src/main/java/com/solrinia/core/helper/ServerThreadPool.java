/*
 * Runs submitted tasks on a pool whose size is fixed at construction, with an unbounded queue so
 * no task is turned away for lack of room.
 */
package com.solrinia.core.helper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fixed number of daemon worker threads running queued tasks in order of arrival.
 */
public class ServerThreadPool {
    /**
     * Core and maximum sizes are both threadCount, so the pool neither grows nor shrinks; a
     * threadCount below 1 makes the constructor throw IllegalArgumentException.
     */
    private final ThreadPoolExecutor mExecutor;

    public ServerThreadPool(final String name, int threadCount) {
        mExecutor = new ThreadPoolExecutor(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    private final AtomicInteger mCount = new AtomicInteger();

                    @Override
                    public Thread newThread(Runnable r) {
                        // Threads are numbered from 1, so a pool named "io" gets threads "io-1",
                        // "io-2" and so on.
                        Thread thread = new Thread(r, name + "-" + mCount.incrementAndGet());
                        // Daemon threads do not keep the JVM alive once other threads end.
                        thread.setDaemon(true);
                        return thread;
                    }
                });
    }

    public void add(Runnable runnable) {
        mExecutor.execute(runnable);
    }
}
