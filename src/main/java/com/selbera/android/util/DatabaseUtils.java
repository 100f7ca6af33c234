/*
 * Runs database work on a database Handler thread. handleDatabaseSync blocks the calling thread
 * until the posted task finishes and then returns its result; handleDatabase only posts.
 */
package com.selbera.android.util;

import android.os.Handler;

import com.selbera.android.helper.db.IDatabaseTask;
import com.solrinia.core.ThreadPoolManager;
import com.solrinia.core.entity.IntKeyEntry;

public class DatabaseUtils {

    /**
     * The key starts at 0 and is set to 200 when the task ends. Because the caller holds the lock
     * while posting, the task cannot notify until the caller releases it in wait(), so the signal
     * cannot be missed. If the task throws, finally still stores null and notifies, and the caller
     * returns null. Calling this on the handler's own thread deadlocks, since the posted task can
     * never run.
     */
    public static <T> T handleDatabaseSync(Handler databaseHandler, final IDatabaseTask<T> dbTask) {
        final IntKeyEntry<T> keyEntry = new IntKeyEntry<T>(0, null);

        synchronized (keyEntry) {
            databaseHandler.post(new Runnable() {

                @Override
                public void run() {
                    synchronized (keyEntry) {
                        T value = null;
                        try {
                            value = dbTask.handleDatabase();
                        } finally {
                            keyEntry.setValuePair(200, value);
                            keyEntry.notify();
                        }
                    }
                }
            });

            try {
                // If interrupted, this returns whatever value is stored at that moment, which may
                // still be null, and the thread keeps its interrupt flag.
                while (keyEntry.getKey() == 0) {
                    keyEntry.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }

            return keyEntry.getValue();
        }
    }

    public static <T> T handleDatabaseSync(final IDatabaseTask<T> dbTask) {
        return handleDatabaseSync(ThreadPoolManager.getDatabaseHandler(), dbTask);
    }

    public static void handleDatabase(Runnable r) {
        ThreadPoolManager.getDatabaseHandler().post(r);
    }
}
