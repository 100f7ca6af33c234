package com.selbera.android.http;

/**
 * The "code" of an API error body. On the wire each code is its constant's name in lower case
 * (INVALID_TOKEN is "invalid_token").
 */
public enum ErrorCode {
    UNAUTHORIZED,
    INVALID_TOKEN,
    ACCOUNT_SUSPENDED,
    ILLEGAL_APP,
    INVALID_PASSWORD,
    ALBUM_LOCKED,
    USER_BLOCKED,
    NOT_ALLOWED,
    /** Any code not listed here, or none at all. */
    UNKNOWN;

    /**
     * Never returns null: a null or unlisted code gives UNKNOWN.
     */
    public static ErrorCode to(String code) {
        if (code != null) {
            for (ErrorCode errorCode : values()) {
                // Matching ignores case, so "INVALID_TOKEN" and "invalid_token" give the same
                // constant. The text "unknown" falls through to UNKNOWN too.
                if (errorCode != UNKNOWN && errorCode.name().equalsIgnoreCase(code)) {
                    return errorCode;
                }
            }
        }
        return UNKNOWN;
    }
}
