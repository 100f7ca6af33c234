/*
 * Keeps a single, lazily created registry of live activities and of the one currently resumed.
 * Callers feed it from each activity's lifecycle callbacks (onCreate, onResume, onPause and
 * onDestroy). finishActivities closes everything still registered. The instance startActivity
 * launches through whichever activity is resumed.
 */
package com.solrinia.core.utils;

import android.app.Activity;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public final class ActivityManager {
    private static final String TAG = "ActivityManager";
    private Activity mCurrentActivity;
    /**
     * Holds activities that have been created and not yet reported destroyed; a HashSet ignores a
     * second onCreate for the same activity.
     */
    private Set<Activity> mActivities = new HashSet<>();
    
    private static ActivityManager sInstance;

    private ActivityManager() {
    }
    
    public static ActivityManager getInstance() {
        if (sInstance == null) {
            sInstance = new ActivityManager();
        }
        return sInstance;
    }

    public void onCreate(Activity activity) {
        mActivities.add(activity);
        LogUtils.d(TAG, "onCreate activity: " + activity.getClass().getCanonicalName());
    }
    
    public void onResume(Activity activity) {
        mCurrentActivity = activity;
    }
    
    public void onPause(Activity activity) {
        // Clears the current activity whatever activity is passed, so isActivityOnForeground stays
        // false until the next onResume.
        mCurrentActivity = null;
    }
    
    public void onDestroy(Activity activity) {
        LogUtils.d(TAG, "onDestroy activity: " + activity.getClass().getCanonicalName());
        mActivities.remove(activity);
    }
    
    public void finishActivities() {
        for (Activity activity : mActivities) {
            activity.finish();
        }
    }
    
    public boolean isActivityOnForeground() {
        return mCurrentActivity != null;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public static void startActivity(Activity activity,
            Class<? extends Activity> clazz, boolean isFinishSelf) {
        Intent intent = new Intent();
        // Targets the class through the application context; the launch itself still goes through
        // the given activity.
        intent.setClass(activity.getApplicationContext(), clazz);
        activity.startActivity(intent);
        if (isFinishSelf) {
            activity.finish();
        }
    }
    
    public void startActivity(Intent intent) {
        // When no activity is resumed the intent is silently dropped.
        if (mCurrentActivity != null) {
            mCurrentActivity.startActivity(intent);
        }
    }
}
