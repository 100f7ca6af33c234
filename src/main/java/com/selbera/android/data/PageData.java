package com.selbera.android.data;

/**
 * Base of the paged Gson answers (BatchFilesData, RegionPageData, SplashPageData). No field is read yet.
 */
public class PageData {
}
