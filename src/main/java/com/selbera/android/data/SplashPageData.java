/*
 * One page of splash entries parsed by Gson: paging fields from PageData plus the list under the
 * JSON key "cartoons".
 */
package com.selbera.android.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SplashPageData extends PageData{
    @SerializedName("cartoons")
    private List<SplashAdInfo> mSplashList;

    public List<SplashAdInfo> getSplashList() {
        return mSplashList;
    }
}
