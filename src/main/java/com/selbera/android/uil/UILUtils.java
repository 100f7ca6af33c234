package com.selbera.android.uil;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class UILUtils {

    /**
     * Base options for album covers: kept in memory and on disk; the caller adds its placeholders.
     */
    public static DisplayImageOptions.Builder getDiaplayOption() {
        // EXIF orientation is honoured so photos show upright; the builder is returned unbuilt.
        return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true);
    }
}
