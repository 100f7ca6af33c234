/*
 * Gson target for a link lookup: type, an album under "object" and an access token are filled, but
 * only the album has a getter.
 */
package com.selbera.android.data;

import com.google.gson.annotations.SerializedName;

public class AlbumLinkInfoData {

    @SerializedName("type")
    private String type;

    @SerializedName("object")
    private AlbumEntity albumEntity;

    @SerializedName("access_token")
    private String accessToken;

    public AlbumEntity getAlbumEntity() {
        return albumEntity;
    }
}
