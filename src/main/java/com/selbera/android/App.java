package com.selbera.android;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.solrinia.core.BaseInfoManager;

/**
 * The application: sets up the core before any screen, preference or request uses it.
 */
public class App extends Application {

    /**
     * True in a debuggable build.
     */
    public static boolean DEBUG = false;

    /**
     * Id of the album being shared, kept while the share runs through another app.
     */
    public static String shareObject;

    @Override
    public void onCreate() {
        super.onCreate();
        // The flag comes from the installed app's manifest, so DEBUG is set from the moment
        // onCreate runs.
        DEBUG = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // The preference files (AppPreference, UserPreference) open through this context, and
        // request results are posted to this handler.
        BaseInfoManager.getInstance().init(this, new Handler(Looper.getMainLooper()));
        // The check skips init when the image loader is already set up, so a configuration set
        // earlier is not replaced by the default one.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        }
    }
}
