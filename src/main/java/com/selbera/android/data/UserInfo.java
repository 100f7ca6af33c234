/*
 * Maps the user profile from JSON into the "user" table keyed by id. The quota object is stored as
 * one serialized column.
 */
package com.selbera.android.data;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The signed-in user's profile and quota (GET user/me), kept in the "user" table.
 */
@DatabaseTable(tableName = "user")
public class UserInfo {

    @DatabaseField(id = true, columnName = "id")
    @SerializedName("id")
    private String id;

    @DatabaseField(columnName = "name")
    @SerializedName("name")
    private String name;

    @DatabaseField(columnName = "mobile")
    @SerializedName("mobile")
    private String mobile;

    @DatabaseField(columnName = "open_album")
    @SerializedName("open_album")
    private boolean openAlbum;

    /**
     * Stored with Java serialization, which is why UserQuota implements Serializable.
     */
    @DatabaseField(columnName = "quota", dataType = DataType.SERIALIZABLE)
    @SerializedName("quota")
    private UserQuota quota;

    /**
     * ORMLite needs this no-argument constructor to build objects from rows.
     */
    public UserInfo() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setOpenAlbum(boolean openAlbum) {
        this.openAlbum = openAlbum;
    }

    /**
     * Returns false for both a null and an empty mobile.
     */
    public boolean isBindMobile() {
        return !TextUtils.isEmpty(mobile);
    }

    public UserQuota getQuota() {
        return quota;
    }

    /**
     * How many albums the user created and joined and how many files they uploaded.
     */
    public static class UserQuota implements Serializable {

        /**
         * A fixed value lets stored quota blobs still deserialize after compatible field changes
         * such as added fields.
         */
        private static final long serialVersionUID = 1L;

        /**
         * The Java field names differ from the JSON keys; only the SerializedName values have to
         * match what the server sends.
         */
        @SerializedName("created_albums")
        private int createNumAlbums;

        @SerializedName("joined_albums")
        private int joinedNumAlbums;

        @SerializedName("uploaded_files")
        private int uploadedFiles;

        public int getCreateNumAlbums() {
            return createNumAlbums;
        }

        public int getJoinedNumAlbums() {
            return joinedNumAlbums;
        }

        public int getUploadedFiles() {
            return uploadedFiles;
        }
    }
}
