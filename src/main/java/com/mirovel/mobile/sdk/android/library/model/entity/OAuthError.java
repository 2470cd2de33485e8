/*
 * Holds the error code that Gson reads from the error key of an OAuth error body. A missing key
 * leaves it null.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * OAuth error body.
 */
public final class OAuthError {

    @SerializedName("error")
    private final String error;

    public OAuthError(final String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
