package com.solrinia.core;

import android.text.TextUtils;

/**
 * Where the API lives. The host comes from the string resource api_host; the system property
 * api.host overrides it, so a run can point the app at a server of its own (e.g. on loopback).
 */
public class ApplicationConfig {
    public static final String PROPERTY_API_HOST = "api.host";

    private static ApplicationConfig sInstance;

    /**
     * Private; getInstance is the only way in.
     */
    private ApplicationConfig() {
    }

    public static synchronized ApplicationConfig getInstance() {
        if (sInstance == null) {
            sInstance = new ApplicationConfig();
        }
        return sInstance;
    }

    /**
     * Base URL without a trailing "/".
     */
    public String getHostApi() {
        // The property is read on every call, so setting it later takes effect on the next request
        // URL.
        String host = System.getProperty(PROPERTY_API_HOST);
        if (TextUtils.isEmpty(host)) {
            host = BaseInfoManager.getInstance().getContext().getString(R.string.api_host);
        }
        while (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }

    /**
     * One host serves both; its scheme is whatever the setting says.
     */
    public String getHttpsHostApi() {
        return getHostApi();
    }
}
