/*
 * One page of regions parsed by Gson: paging fields inherited from PageData plus the list under
 * "regions".
 */
package com.selbera.android.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RegionPageData extends PageData {
    @SerializedName("regions")
    private List<RegionInfo> mRegionList;

    public List<RegionInfo> getRegionList() {
        return mRegionList;
    }
}
