/*
 * Maps one album membership from the server's JSON into the "member" table, and converts the
 * stored permission names into bits when they are read.
 */
package com.selbera.android.data;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selbera.android.util.PermissionUtils;

/**
 * A user's membership of an album: role ("owner" or "member") and what they may do there.
 */
@DatabaseTable(tableName = "member")
public class MemberEntity {

    /**
     * Generated by the database and absent from JSON, so a parsed member has 0 here until it is
     * stored.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    private int memberIdInDB;

    @DatabaseField(columnName = "album_id", index = true)
    @SerializedName("album_id")
    private String albumId;

    @DatabaseField(columnName = "user_id", index = true)
    @SerializedName("user_id")
    private String userId;

    @DatabaseField(columnName = "name")
    @SerializedName("name")
    private String name;

    @DatabaseField(columnName = "role")
    @SerializedName("role")
    private String role;

    /**
     * The whole array is stored Java-serialized in a single column, so SQL cannot filter rows by
     * one permission.
     */
    @DatabaseField(columnName = "permissions", dataType = DataType.SERIALIZABLE)
    @SerializedName("permissions")
    private String[] permissions;

    public MemberEntity() {
    }

    public String getAlbumId() {
        return albumId;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getRole() {
        return role;
    }

    /**
     * The permissions as PermissionUtils bits: read 1, write 2.
     */
    public int getPermissions() {
        // Converted again on each call; the result is not cached.
        return PermissionUtils.permissionsToInt(permissions);
    }
}
