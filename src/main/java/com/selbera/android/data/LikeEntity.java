package com.selbera.android.data;

import com.google.gson.annotations.SerializedName;

/**
 * A like of a file (obj_id is the file's id).
 */
public class LikeEntity {

    @SerializedName("obj_id")
    private String objId;

    public String getObjId() {
        return objId;
    }
}
