/*
 * One upload batch as parsed by Gson, with paging fields from PageData plus the batch id and the
 * files under "files". Either getter returns null when its JSON key is absent.
 */
package com.selbera.android.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BatchFilesData extends PageData {

    @SerializedName("files")
    private List<FileEntity> mFileList;

    @SerializedName("batch_id")
    private String mBatchId;

    public List<FileEntity> getFileList() {
        return mFileList;
    }

    public String getBatchId() {
        return mBatchId;
    }

}
