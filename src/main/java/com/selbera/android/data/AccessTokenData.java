/*
 * Gson target for a token response, mapping the JSON names access_token, token_type, state,
 * expires_in, scope and resource_owner onto read-only fields.
 */
package com.selbera.android.data;

import com.google.gson.annotations.SerializedName;

public class AccessTokenData {
    @SerializedName("access_token")
    private String token;
    @SerializedName("token_type")
    private String tokenType;

    @SerializedName("state")
    private String state;

    /**
     * Kept as the raw JSON string, with no conversion to a number here.
     */
    @SerializedName("expires_in")
    private String expiresIn;

    @SerializedName("scope")
    private String[] scope;

    @SerializedName("resource_owner")
    private String resourceOwner;

    public String getToken() {
        return token;
    }

    public String getTokenType() {
        return tokenType;
    }

    /**
     * Returns the value parsed from the JSON "state" key.
     */
    public String getStatus() {
        return state;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    public String[] getScope() {
        return scope;
    }

    public String getResourceOwner() {
        return resourceOwner;
    }
}
