/*
 * Carries a contact's id, name, open-album flag and three counts, filled either by Gson from JSON
 * or by the six-argument constructor, and passed between Android components as a Parcelable.
 * writeToParcel and the Parcel constructor form a pair: the two strings come first, then a
 * one-element boolean array, then a three-element int array. CREATOR sends unparcelling back
 * through that constructor.
 */
package com.selbera.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ContactUserInfo implements Parcelable {

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("open_album")
    private boolean openAlbum;

    @SerializedName("created_albums")
    private int createNumAlbums;

    @SerializedName("joined_albums")
    private int joinedAlbums;

    @SerializedName("uploaded_files")
    private int uploadedFiles;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCreateNumAlbums() {
        return createNumAlbums;
    }

    public void setCreateNumAlbums(int createNumAlbums) {
        this.createNumAlbums = createNumAlbums;
    }

    public int getJoinedAlbums() {
        return joinedAlbums;
    }

    public void setJoinedAlbums(int joinedAlbums) {
        this.joinedAlbums = joinedAlbums;
    }

    public int getUploadedFiles() {
        return uploadedFiles;
    }

    public void setUploadedFiles(int uploadedFiles) {
        this.uploadedFiles = uploadedFiles;
    }

    public boolean isOpenAlbum() {
        return openAlbum;
    }

    public void setOpenAlbum(boolean openAlbum) {
        this.openAlbum = openAlbum;
    }

    /**
     * The argument order differs from the field order: the three counts come before openAlbum, so
     * swapped int arguments still compile.
     */
    public ContactUserInfo(String id, String name, int createAlbum, int joinedAlbum, int uploadedFiles,
                           boolean openAlbum) {
        this.id = id;
        this.name = name;
        this.createNumAlbums = createAlbum;
        this.joinedAlbums = joinedAlbum;
        this.uploadedFiles = uploadedFiles;
        this.openAlbum = openAlbum;
    }

    public static final Creator<ContactUserInfo> CREATOR = new Creator<ContactUserInfo>() {
        @Override
        public ContactUserInfo createFromParcel(Parcel source) {
            return new ContactUserInfo(source);
        }

        @Override
        public ContactUserInfo[] newArray(int size) {
            return new ContactUserInfo[size];
        }
    };

    /**
     * Returns 0 because the parcelled content holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order and the array lengths written here must match the reads in the Parcel constructor
     * exactly, or later values are read from the wrong position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        boolean[] bool = { openAlbum };
        dest.writeBooleanArray(bool);
        int[] numbers = { createNumAlbums, joinedAlbums, uploadedFiles };
        dest.writeIntArray(numbers);
    }

    public ContactUserInfo(Parcel source) {
        this.id = source.readString();
        this.name = source.readString();
        // Only the length of this array matters: readBooleanArray requires it to equal the written
        // length of 1 and throws otherwise, and it overwrites the contents.
        boolean[] bool = { openAlbum };
        source.readBooleanArray(bool);
        // The same rule holds with length 3, so adding a count means changing both this array and
        // the one in writeToParcel.
        int[] numbers = { createNumAlbums, joinedAlbums, uploadedFiles };
        source.readIntArray(numbers);
        // Copies the read values back into the fields; a written {2, 5, 17} gives createNumAlbums
        // 2, joinedAlbums 5 and uploadedFiles 17.
        if (null != bool && bool.length > 0) {
            this.openAlbum = bool[0];
        }
        if (null != numbers && numbers.length > 2) {
            this.createNumAlbums = numbers[0];
            this.joinedAlbums = numbers[1];
            this.uploadedFiles = numbers[2];
        }
    }
}
