/*
 * Callbacks for each lifecycle stage of an activity; each receives the activity, so one listener
 * can track many screens at once.
 */
package com.selbera.android.applock.core;

import android.app.Activity;

/**
 * Hears the lifecycle of every AppBaseActivity (AppBaseActivity.setListener).
 */
public interface PageListener {

    void onActivityCreated(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivityDestroyed(Activity activity);
}
