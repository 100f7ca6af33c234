/*
 * Keeps one comment, read by Gson from the server and stored by ORMLite under the comment's id.
 * obj_id is indexed so the comments of one file can be queried by that id. The class has only
 * getters, so the server data or the stored row are the only sources of its values.
 */
package com.selbera.android.data;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A comment (msg) on a file (obj_id is the file's id) by a user (user_id, name).
 */
@DatabaseTable(tableName = "comment")
public class CommentEntity {

    @DatabaseField(id = true, columnName = "id")
    @SerializedName("id")
    private String id;

    @DatabaseField(columnName = "obj_id", index = true)
    @SerializedName("obj_id")
    private String objId;

    @DatabaseField(columnName = "msg")
    @SerializedName("msg")
    private String msg;

    @DatabaseField(columnName = "user_id")
    @SerializedName("user_id")
    private String userId;

    @DatabaseField(columnName = "name")
    @SerializedName("name")
    private String name;

    public CommentEntity() {
    }

    public String getId() {
        return id;
    }

    public String getObjId() {
        return objId;
    }

    public String getMsg() {
        return msg;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }
}
