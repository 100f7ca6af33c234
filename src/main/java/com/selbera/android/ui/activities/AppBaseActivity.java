/*
 * Forwards each lifecycle step to one static PageListener shared by every instance; each
 * setListener call replaces it, and null turns the callbacks off. Subclasses that implement
 * IServiceActivity get a MainServiceHelper that is bound at creation and released on destroy. For
 * other subclasses the helper is never created, so getMainService throws NullPointerException.
 */
package com.selbera.android.ui.activities;

import android.os.Bundle;

import com.selbera.android.MainService;
import com.selbera.android.applock.core.PageListener;
import com.selbera.android.helper.MainServiceHelper;
import com.solrinia.core.activity.BaseActivity;

public abstract class AppBaseActivity extends BaseActivity {
    protected MainServiceHelper mMainServiceHelper;
    private static PageListener pageCallback;
    public static void setListener(PageListener listener) {
        pageCallback = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service is bound after the platform onCreate and before the listener is told the
        // activity was created.
        initMainService();
        if (pageCallback != null)
            pageCallback.onActivityCreated(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (pageCallback != null)
            pageCallback.onActivityStarted(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pageCallback != null)
            pageCallback.onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (pageCallback != null)
            pageCallback.onActivityPaused(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (pageCallback != null)
            pageCallback.onActivityStopped(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null for activities that are not IServiceActivity, which is why the release is guarded.
        if (mMainServiceHelper != null) {
            mMainServiceHelper.release();
        }
        if (pageCallback != null)
            pageCallback.onActivityDestroyed(this);
    }

    private void initMainService() {
        if (this instanceof IServiceActivity) {
            mMainServiceHelper = MainServiceHelper.newInstance();
            mMainServiceHelper.bindMainService(this);
        }
    }

    public MainService getMainService() {
        return mMainServiceHelper.getMainService();
    }
}
