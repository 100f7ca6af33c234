package com.solrinia.core;

/**
 * A background task that can hand a follow-up back to the main thread.
 */
public abstract class LocalRunnable implements Runnable {

    public void runOnUI(Runnable runnable) {
        // Needs BaseInfoManager.init to have supplied the main handler first.
        BaseInfoManager.getInstance().getMainHandler().post(runnable);
    }
}
