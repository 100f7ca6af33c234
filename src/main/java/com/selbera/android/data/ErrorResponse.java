/*
 * Gson target for an error body, exposing the JSON code and message as strings without converting
 * the code to a number.
 */
package com.selbera.android.data;

import com.google.gson.annotations.SerializedName;

public class ErrorResponse {

    @SerializedName("code")
    private String errorCode;

    @SerializedName("message")
    private String errorMsg;

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
