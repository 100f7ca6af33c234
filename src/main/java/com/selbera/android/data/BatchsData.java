/*
 * Gson target wrapping the "batches" array, with each element parsed as a BatchFilesData that has
 * its own files and paging.
 */
package com.selbera.android.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BatchsData {

    @SerializedName("batches")
    private List<BatchFilesData> mBatchFileList;

    public List<BatchFilesData> getBatchFileList() {
        return mBatchFileList;
    }
}
