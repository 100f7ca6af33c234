package com.selbera.android.ui.activities;

import android.app.Activity;
import android.os.Bundle;

import com.selbera.android.manager.UserManager;
import com.solrinia.core.utils.ActivityManager;

/**
 * The launcher: a saved session goes on to the home screen, none to the login screen.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a session restored here reaches HomeActivity.
        if (UserManager.getInstance().initFromLocalData()) {
            ActivityManager.startActivity(this, HomeActivity.class, true);
        } else {
            LoginActivity.startActivity(this);
            // Finishing keeps the splash out of the back stack.
            finish();
        }
    }
}
