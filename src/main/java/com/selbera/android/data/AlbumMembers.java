package com.selbera.android.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson page of an album's members, read from the "members" key.
 */
public class AlbumMembers {

    /**
     * Null when the response has no "members" key.
     */
    @SerializedName("members")
    private List<MemberEntity> members;

    public List<MemberEntity> getMembers() {
        return members;
    }
}
