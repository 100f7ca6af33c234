/*
 * Gson target whose single field takes the JSON thumb_id value and exposes it as the album cover.
 */
package com.selbera.android.data;

import com.google.gson.annotations.SerializedName;

public class AlbumCoverData {

    @SerializedName("thumb_id")
    private String albumCover;

    public String getAlbumCover() {
        return albumCover;
    }
}
