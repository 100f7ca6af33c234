package com.selbera.android.data;

import com.google.gson.annotations.SerializedName;

/**
 * A like of a file (obj_id is the file's id) by a user (name).
 */
public class LikeEntity {

    @SerializedName("obj_id")
    private String objId;

    /**
     * Both fields stay null when the server omits their key.
     */
    @SerializedName("name")
    private String name;

    public String getObjId() {
        return objId;
    }

    public String getName() {
        return name;
    }
}
