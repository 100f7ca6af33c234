package com.selbera.android.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;

/**
 * A picture picked for upload; a list of them travels as the "path_list" extra.
 */
public class UploadImage implements Parcelable {

    /**
     * Public and mutable; it is the only field written to the parcel.
     */
    public String filePath;

    public UploadImage(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Drops the entries without a path, so every placeholder has a file to upload.
     */
    public static void initUploadImage(List<UploadImage> list) {
        // A null list is left alone. Otherwise the list is changed in place, so it must support
        // remove.
        if (list == null) {
            return;
        }
        Iterator<UploadImage> iterator = list.iterator();
        while (iterator.hasNext()) {
            UploadImage image = iterator.next();
            if (image == null || TextUtils.isEmpty(image.filePath)) {
                iterator.remove();
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filePath);
    }

    public static final Creator<UploadImage> CREATOR = new Creator<UploadImage>() {
        @Override
        public UploadImage createFromParcel(Parcel in) {
            // Reads the single string that writeToParcel wrote.
            return new UploadImage(in.readString());
        }

        @Override
        public UploadImage[] newArray(int size) {
            return new UploadImage[size];
        }
    };
}
