/*
 * Holds one album file in three forms: a Gson-parsed server object, an ORMLite row in the "file"
 * table, and a Parcelable passed between components. Server fields carry @SerializedName, while
 * filePath and needCompress4Upload live only in the database and the parcel. clone lets a local
 * placeholder take over a server file's data, and cloneChangedProperties later refreshes only the
 * status and the counters. Equality and hash code depend on id alone, so they change whenever
 * clone replaces the id.
 */
package com.selbera.android.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A file of an album. Files the phone is still uploading are placeholders with status "unupload"
 * and an id made from album, batch id and sequence number. Two entities are equal when their ids
 * are.
 */
@DatabaseTable(tableName = "file")
public class FileEntity implements Parcelable {

    /**
     * Primary key of the table: createOrUpdate and queryForId match on it, and equals and hashCode
     * read only this field.
     */
    @DatabaseField(id = true, columnName = "id")
    @SerializedName("id")
    private String id;

    /**
     * Indexed column, so queries that filter on album need no full table scan.
     */
    @DatabaseField(columnName = "album", index = true)
    @SerializedName("album")
    private String album;

    /**
     * Also indexed, so lookups by batch id need no full table scan.
     */
    @DatabaseField(columnName = "batch_id", index = true)
    @SerializedName("batch_id")
    private String batchId;

    @DatabaseField(columnName = "seq_num")
    @SerializedName("seq_num")
    private int seqNum;

    @DatabaseField(columnName = "owner")
    @SerializedName("owner")
    private String owner;

    @DatabaseField(columnName = "create_date")
    @SerializedName("create_date")
    private String createDate;

    @DatabaseField(columnName = "mime_type")
    @SerializedName("mime_type")
    private String mimeType;

    /**
     * "active" once the content is on the server.
     */
    @DatabaseField(columnName = "status")
    @SerializedName("status")
    private String status;

    @DatabaseField(columnName = "likes")
    @SerializedName("likes")
    private int likes;

    @DatabaseField(columnName = "comments")
    @SerializedName("comments")
    private int comments;

    @DatabaseField(columnName = "downloads")
    @SerializedName("downloads")
    private int downloads;

    @DatabaseField(columnName = "shares")
    @SerializedName("shares")
    private int shares;

    /**
     * Path of the picture on this phone, for files uploaded from it.
     */
    @DatabaseField(columnName = "file_path")
    private String filePath;

    /**
     * Local-only like filePath, so an entity parsed by Gson always has false here; this is why
     * clone copies the flag only together with a non-null path.
     */
    @DatabaseField(columnName = "need_compress")
    private boolean needCompress4Upload;

    public FileEntity() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public int getSeqNum() {
        return seqNum;
    }

    public void setSeqNum(int seqNum) {
        this.seqNum = seqNum;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getLikes() {
        return likes;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public int getComments() {
        return comments;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isNeedCompress4Upload() {
        return needCompress4Upload;
    }

    public void setNeedCompress4Upload(boolean needCompress4Upload) {
        this.needCompress4Upload = needCompress4Upload;
    }

    /**
     * Any other status, including null on an entity that never got one, counts as not active, and
     * isUploading then returns true.
     */
    public boolean isActive() {
        return "active".equals(status);
    }

    /**
     * Until its content is on the server a file cannot be liked, commented, shared or downloaded.
     */
    public boolean isUploading() {
        return !isActive();
    }

    /**
     * Copies every field of src into this entity (a placeholder taking its server file); the local
     * path and compress flag stay when src has none.
     */
    public void clone(FileEntity src) {
        // The id is replaced too, so after this call equals and hashCode follow the source's id,
        // not the placeholder's.
        id = src.id;
        album = src.album;
        batchId = src.batchId;
        seqNum = src.seqNum;
        owner = src.owner;
        createDate = src.createDate;
        mimeType = src.mimeType;
        status = src.status;
        likes = src.likes;
        comments = src.comments;
        downloads = src.downloads;
        shares = src.shares;
        // Path and flag move as a pair, so a server entity without a path leaves the phone's
        // picture path and its compress flag together.
        if (src.filePath != null) {
            filePath = src.filePath;
            needCompress4Upload = src.needCompress4Upload;
        }
    }

    /**
     * Copies the properties that change after upload: status and the counts.
     */
    public void cloneChangedProperties(FileEntity src) {
        // Identity fields, album, owner, dates and the local path are left untouched; only the
        // values the server changes after upload are copied.
        status = src.status;
        likes = src.likes;
        comments = src.comments;
        downloads = src.downloads;
        shares = src.shares;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FileEntity)) {
            return false;
        }
        // TextUtils.equals treats two null ids as equal, so any two entities without an id compare
        // equal.
        return TextUtils.equals(id, ((FileEntity) o).id);
    }

    @Override
    public int hashCode() {
        // Returning 0 for a null id keeps this consistent with equals, which makes all id-less
        // entities equal.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor must read in exactly this order: the eight strings first, then
        // one int array.
        dest.writeString(id);
        dest.writeString(album);
        dest.writeString(batchId);
        dest.writeString(owner);
        dest.writeString(createDate);
        dest.writeString(mimeType);
        dest.writeString(status);
        dest.writeString(filePath);
        // The six numbers travel in one array, with the boolean stored as 1 or 0; the constructor
        // reads them back by position, so numbers[5] is the compress flag.
        dest.writeIntArray(new int[] { seqNum, likes, comments, downloads, shares, needCompress4Upload ? 1 : 0 });
    }

    protected FileEntity(Parcel in) {
        id = in.readString();
        album = in.readString();
        batchId = in.readString();
        owner = in.readString();
        createDate = in.readString();
        mimeType = in.readString();
        status = in.readString();
        filePath = in.readString();
        // createIntArray reads the length that writeIntArray wrote, so the array holds the six
        // entries written above.
        int[] numbers = in.createIntArray();
        seqNum = numbers[0];
        likes = numbers[1];
        comments = numbers[2];
        downloads = numbers[3];
        shares = numbers[4];
        needCompress4Upload = numbers[5] != 0;
    }

    /**
     * Parcelable requires this field; Android calls it to rebuild entities from a Parcel through
     * the protected constructor.
     */
    public static final Creator<FileEntity> CREATOR = new Creator<FileEntity>() {
        @Override
        public FileEntity createFromParcel(Parcel in) {
            return new FileEntity(in);
        }

        @Override
        public FileEntity[] newArray(int size) {
            return new FileEntity[size];
        }
    };
}
