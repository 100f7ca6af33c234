package com.solrinia.core;

import android.content.Context;
import android.os.Handler;

/**
 * Process-wide basics: the application context, the main thread's handler and the session sent
 * with requests. The Application calls init before anything else uses the core.
 */
public class BaseInfoManager {
    private static BaseInfoManager sInstance;

    private Context mContext;
    private Handler mMainHandler;
    /**
     * Volatile, so a new session is seen at once by threads that read it for requests.
     */
    private volatile String mSession;

    private BaseInfoManager() {
    }

    public static synchronized BaseInfoManager getInstance() {
        if (sInstance == null) {
            sInstance = new BaseInfoManager();
        }
        return sInstance;
    }

    public void init(Context context, Handler mainHandler) {
        // Keeps the application context, not the caller's, so no activity is held for the life of
        // the process.
        mContext = context.getApplicationContext();
        mMainHandler = mainHandler;
    }

    /**
     * Null until init has run.
     */
    public Context getContext() {
        return mContext;
    }

    public Handler getMainHandler() {
        return mMainHandler;
    }

    /**
     * The value of the Authorization header, e.g. "Bearer " + token, or null when logged out.
     */
    public String getSession() {
        return mSession;
    }

    public void setSession(String session) {
        mSession = session;
    }
}
