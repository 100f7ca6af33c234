package com.selbera.android.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson page of a file's comments, read from the "comments" key.
 */
public class FileComments {

    @SerializedName("comments")
    private List<CommentEntity> comments;

    /**
     * Null when the answer has no "comments" key, since Gson then leaves the field unset.
     */
    public List<CommentEntity> getcomments() {
        return comments;
    }
}
