package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * OAuth error body.
 */
public final class u2bc {

    @SerializedName("error")
    private final String error;

    public u2bc(final String error) {
        this.error = error;
    }

    public String ˊ() {
        return error;
    }
}
