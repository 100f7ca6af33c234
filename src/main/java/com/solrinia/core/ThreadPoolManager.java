package com.solrinia.core;

import android.os.Handler;
import android.os.HandlerThread;

import com.solrinia.core.helper.ServerThreadPool;

/**
 * The core's threads: a pool for API requests, a pool for file transfers and one background
 * looper for database work (never the main thread, since callers block on it).
 */
public class ThreadPoolManager {
    /**
     * Transfers have their own three threads, so they never occupy the four API threads.
     */
    private static final ServerThreadPool sDefaultThreadPool = new ServerThreadPool("api", 4);
    private static final ServerThreadPool sBitmapRequestThreadPool = new ServerThreadPool("transfer", 3);

    private static Handler sDatabaseHandler;

    public static ServerThreadPool getDefaultThreadPool() {
        return sDefaultThreadPool;
    }

    public static ServerThreadPool getBitmapRequestThreadPool() {
        return sBitmapRequestThreadPool;
    }

    /**
     * Synchronized, so two first callers can't start two database threads.
     */
    public static synchronized Handler getDatabaseHandler() {
        // Recreated when the old thread has died, so callers always post to a live looper.
        if (sDatabaseHandler == null || !sDatabaseHandler.getLooper().getThread().isAlive()) {
            HandlerThread thread = new HandlerThread("database");
            thread.start();
            sDatabaseHandler = new Handler(thread.getLooper());
        }
        return sDatabaseHandler;
    }
}
