/*
 * Describes one upload batch, read by Gson, stored by ORMLite with its own generated row id, and
 * passed in Parcels together with its files. Its files are held in a transient list that callers
 * fill with addFile or addFileList, sort by sequence number and update in place by file id.
 * Creation dates are compared as strings, so they order chronologically only when both use the
 * fixed-width format that newMineBatch writes. compareTo sorts newer dates first and puts batches
 * with no date last.
 */
package com.selbera.android.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.selbera.android.manager.UserManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One upload: the files a user added to an album together. The row's status is 1 finished, 2
 * waiting or failed, 3 locked for upload (see BatchDBHelper). Batches sort newest first.
 */
@DatabaseTable(tableName = "batch")
public class Batch implements Parcelable, Comparable<Batch> {

    /**
     * Row id generated by the database, apart from the server's batch_id; it is 0 in a new object
     * until ORMLite inserts it.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    private int batchIDInDB;

    @DatabaseField(columnName = "batch_id", index = true)
    @SerializedName("batch_id")
    private String batch_id;

    @DatabaseField(columnName = "album_id", index = true)
    @SerializedName("album_id")
    private String album_id;

    @DatabaseField(columnName = "owner")
    @SerializedName("owner")
    private String owner;

    @DatabaseField(columnName = "create_date")
    @SerializedName("create_date")
    private String create_date;

    @DatabaseField(columnName = "size")
    @SerializedName("size")
    private int size;

    /**
     * Batches read from the server are finished uploads.
     */
    @DatabaseField(columnName = "status")
    private int status = 1;

    private transient List<FileEntity> fileList;

    public Batch() {
    }

    /**
     * The status keeps its field default, 1 (finished), and the file list stays null.
     */
    public static Batch createBatch(String batchId, String albumId, String owner, String createDate, int size) {
        Batch batch = new Batch();
        batch.batch_id = batchId;
        batch.album_id = albumId;
        batch.owner = owner;
        batch.create_date = createDate;
        batch.size = size;
        return batch;
    }

    /**
     * A batch the current user is about to upload, dated now and waiting.
     */
    public static Batch newMineBatch(String batchId, String albumId, int count) {
        // UTC with milliseconds and a literal Z, fixed width, so compareDate's string comparison
        // orders it against other dates in this same format.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Batch batch = createBatch(batchId, albumId, UserManager.getInstance().getUserId(),
                format.format(new Date()), count);
        // Marks the batch as waiting to upload, overriding the finished default that createBatch
        // leaves.
        batch.status = 2;
        return batch;
    }

    public int getBatchIDInDB() {
        return batchIDInDB;
    }

    public void setBatchIDInDB(int batchIDInDB) {
        this.batchIDInDB = batchIDInDB;
    }

    public String getBatch_id() {
        return batch_id;
    }

    public String getAlbum_id() {
        return album_id;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getCreate_date() {
        return create_date;
    }

    public int getSize() {
        return size;
    }

    public boolean isFinished() {
        return status == 1;
    }

    /**
     * True for the same batch or one created no later than other (dates are ISO strings).
     */
    public boolean isSameOrOlder(Batch other) {
        // A matching batch id returns true before the dates are looked at, even if the dates
        // differ or are null.
        if (TextUtils.equals(batch_id, other.batch_id)) {
            return true;
        }
        // With lhs null and rhs set, compareDate gives -1, so an undated batch counts as older
        // than any dated one.
        return compareDate(create_date, other.create_date) <= 0;
    }

    /**
     * Null sorts before any date, and two nulls are equal; otherwise plain lexical String order.
     */
    private static int compareDate(String lhs, String rhs) {
        if (lhs == null) {
            return rhs == null ? 0 : -1;
        }
        return rhs == null ? 1 : lhs.compareTo(rhs);
    }

    public List<FileEntity> getFileList() {
        return fileList;
    }

    public void setFileList(List<FileEntity> fileList) {
        this.fileList = fileList;
    }

    public void addFile(FileEntity file) {
        if (fileList == null) {
            fileList = new ArrayList<FileEntity>();
        }
        fileList.add(file);
    }

    public void addFileList(List<FileEntity> files) {
        if (files == null) {
            return;
        }
        if (fileList == null) {
            fileList = new ArrayList<FileEntity>();
        }
        fileList.addAll(files);
    }

    public boolean removeFile(FileEntity file) {
        return fileList != null && fileList.remove(file);
    }

    /**
     * Orders the files by sequence number.
     */
    public void sortFiles() {
        if (fileList != null) {
            Collections.sort(fileList, new Comparator<FileEntity>() {
                @Override
                public int compare(FileEntity lhs, FileEntity rhs) {
                    // Ascending: for sequence numbers 3 and 1 the result is 2, which is positive,
                    // so the file with 1 comes first.
                    return lhs.getSeqNum() - rhs.getSeqNum();
                }
            });
        }
    }

    /**
     * Copies the changed properties of file into this batch's file with the same id.
     */
    public void copyFileProperties(FileEntity file) {
        if (fileList != null) {
            for (FileEntity f : fileList) {
                // FileEntity.equals decides the match; only the first matching file is updated.
                if (f.equals(file)) {
                    f.cloneChangedProperties(file);
                    break;
                }
            }
        }
    }

    @Override
    public int compareTo(Batch another) {
        // The arguments are swapped so that a later date sorts first; a batch with no date gets 1
        // against a dated one and sorts last.
        return compareDate(another.create_date, create_date);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(batchIDInDB);
        dest.writeString(batch_id);
        dest.writeString(album_id);
        dest.writeString(owner);
        dest.writeString(create_date);
        dest.writeInt(size);
        dest.writeInt(status);
        // A null file list is written as null and read back as null; the read order in the Parcel
        // constructor must match this order.
        dest.writeTypedList(fileList);
    }

    protected Batch(Parcel in) {
        batchIDInDB = in.readInt();
        batch_id = in.readString();
        album_id = in.readString();
        owner = in.readString();
        create_date = in.readString();
        size = in.readInt();
        status = in.readInt();
        fileList = in.createTypedArrayList(FileEntity.CREATOR);
    }

    /**
     * Needed by Parcelable to rebuild batches from a Parcel.
     */
    public static final Creator<Batch> CREATOR = new Creator<Batch>() {
        @Override
        public Batch createFromParcel(Parcel in) {
            return new Batch(in);
        }

        @Override
        public Batch[] newArray(int size) {
            return new Batch[size];
        }
    };
}
