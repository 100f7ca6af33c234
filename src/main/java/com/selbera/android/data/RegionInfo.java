package com.selbera.android.data;

import com.google.gson.annotations.SerializedName;

/**
 * One dialling region of the region list: its name and its code (e.g. "+86").
 */
public class RegionInfo {

    /**
     * Both fields stay null when the server omits their key.
     */
    @SerializedName("name")
    private String name;

    @SerializedName("code")
    private String code;

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
