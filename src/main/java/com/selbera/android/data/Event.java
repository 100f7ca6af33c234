package com.selbera.android.data;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Something that happened on the server (GET event): op_type says what, object is the album,
 * file, like, comment or member it happened to. Events shown to the user are kept in the "event"
 * table with the id of their object.
 */
@DatabaseTable(tableName = "event")
public class Event {

    /**
     * The event id is the primary key, so there is one row per event.
     */
    @DatabaseField(id = true, columnName = "id")
    @SerializedName("id")
    private String id;

    @DatabaseField(columnName = "op_type")
    @SerializedName("op_type")
    private String opType;

    @DatabaseField(columnName = "user_id")
    @SerializedName("user_id")
    private String userId;

    @DatabaseField(columnName = "created_date")
    @SerializedName("created_date")
    private String createdDate;

    /**
     * Id of the object: the comment's id for a comment, the file's id for a file or a like, the
     * album's id for an album or a member.
     */
    @DatabaseField(columnName = "obj_id", index = true)
    private String objId;

    /**
     * Transient, so Gson skips it and the table does not hold it. An event read back from the
     * table has only objId.
     */
    private transient Object object;

    public Event() {
    }

    public String getOpType() {
        return opType;
    }

    public String getUserId() {
        return userId;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public Object getObject() {
        return object;
    }

    /**
     * Set by Parser with the object parsed into the class the event's kind names.
     */
    public void setObject(Object object) {
        this.object = object;
        // Only these five types set objId. Null or any other type leaves the previous objId as it
        // was.
        if (object instanceof CommentEntity) {
            objId = ((CommentEntity) object).getId();
        } else if (object instanceof LikeEntity) {
            // A like keys on the liked file, not on the like itself, so it shares objId with that
            // file's events.
            objId = ((LikeEntity) object).getObjId();
        } else if (object instanceof FileEntity) {
            objId = ((FileEntity) object).getId();
        } else if (object instanceof AlbumEntity) {
            objId = ((AlbumEntity) object).getId();
        } else if (object instanceof MemberEntity) {
            // A member event keys on its album.
            objId = ((MemberEntity) object).getAlbumId();
        }
    }
}
