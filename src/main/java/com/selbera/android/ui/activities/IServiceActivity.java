/*
 * Activities implementing this get a bound main service from AppBaseActivity and an
 * onServicePrepared callback.
 */
package com.selbera.android.ui.activities;

import com.selbera.android.MainService;

public interface IServiceActivity {

    MainService getMainService();

    void onServicePrepared();
}
