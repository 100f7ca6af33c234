/*
 * Tracks when cached data expires and lets subclasses clear it lazily, only when checkCacheValid
 * is called.
 */
package com.solrinia.core.http.cache;

import android.os.SystemClock;

/**
 * 处理数据缓存有效时间的抽象类
 *
 */
public abstract class CacheTimeProcess {

    public static final int DURATION_INFINITE = 0;

    private long mCacheInterval;

    private long mEndCacheTime;

    protected CacheTimeProcess(long cacheDuration) {
        mCacheInterval = cacheDuration;
        updateCacheTime();
    }

    /**
     * 检查缓存是否有效
     */
    public void checkCacheValid() {
        // Zero or negative intervals never expire.
        if (mCacheInterval > DURATION_INFINITE) {//非无限时间
            // Example: interval 60000 and start at 1000 give end 61000; a check at 70000 clears
            // the data and moves the end to 130000.
            if (SystemClock.elapsedRealtime() > mEndCacheTime) {
                onCacheTimeout();
                updateCacheTime();
            }
        }
    }

    /**
     * 更新缓存有效时间
     */
    private void updateCacheTime() {
        mEndCacheTime = SystemClock.elapsedRealtime() + mCacheInterval;
    }

    /**
     * 缓存超时回调方法
     */
    protected abstract void onCacheTimeout();
}
