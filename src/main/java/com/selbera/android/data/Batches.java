package com.selbera.android.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson page of an album's batches, newest first, read from the "batches" key.
 */
public class Batches {

    /**
     * Null when the response has no "batches" key.
     */
    @SerializedName("batches")
    private List<Batch> batches;

    public List<Batch> getBatches() {
        return batches;
    }
}
