package com.selbera.android.util;

public class MimeTypeUtil {

    public enum Mime {
        IMG, VID, OTHER
    }

    /**
     * By the mime type's top-level type: "image/jpeg" is IMG, "video/mp4" is VID; anything else,
     * null included, is OTHER.
     */
    public static Mime getMime(String mimeType) {
        if (mimeType != null) {
            // The prefix check is case-sensitive, so "IMAGE/JPEG" is OTHER.
            if (mimeType.startsWith("image/")) {
                return Mime.IMG;
            } else if (mimeType.startsWith("video/")) {
                return Mime.VID;
            }
        }
        return Mime.OTHER;
    }
}
