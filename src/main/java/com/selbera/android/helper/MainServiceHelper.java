/*
 * Binds an Activity to the local MainService and hands the service back once the binding
 * completes. bindMainService stores the activity, creates a ServiceConnection and calls
 * bindService with BIND_AUTO_CREATE. When onServiceConnected fires, the binder is cast to
 * MainService.LocalBinder, the service is stored and the activity's onServicePrepared callback
 * runs. release unbinds through the same activity and clears all three fields, so a later bind
 * starts fresh. Both methods synchronize on the helper instance.
 */
package com.selbera.android.helper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.selbera.android.MainService;
import com.selbera.android.ui.activities.IServiceActivity;
import com.solrinia.core.utils.LogUtils;

public class MainServiceHelper {

    private static final String TAG = "MainServiceHelper";
    private ServiceConnection mServiceConnection;
    private MainService mMainService;
    private Activity mBindActivity;

    public static MainServiceHelper newInstance() {
        return new MainServiceHelper();
    }

    public MainService getMainService() {
        return mMainService;
    }

    private MainServiceHelper() {

    }

    public synchronized void bindMainService(final Activity activity) {
        if (mMainService != null) {
            return;
        }
        // The connection callback casts the activity to call onServicePrepared, so a
        // non-IServiceActivity is rejected here before any binding is made.
        if (!(activity instanceof IServiceActivity)) {
            throw new IllegalArgumentException(
                    "Please implements IServiceActivity in your Activity");
        }

        mServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
                LogUtils.d(TAG, "onServiceDisconnected");

            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                LogUtils.d(TAG, "onServiceConnected");
                // The service is set only once the connection arrives, so getMainService returns
                // null until onServicePrepared has been called.
                mMainService = ((MainService.LocalBinder) service).getService();
                ((IServiceActivity) activity).onServicePrepared();
            }
        };

        Intent intent = new Intent(activity, MainService.class);
        // Kept so release can unbind through the same context that bound.
        mBindActivity = activity;
        activity.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public synchronized void release() {
        if (mServiceConnection != null) {
            // Unbinds through the Activity that made the binding, also before the connection
            // has arrived.
            mBindActivity.unbindService(mServiceConnection);
            mServiceConnection = null;
        }
        mMainService = null;
        mBindActivity = null;
    }

}
