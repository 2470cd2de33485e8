package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Enrollment error body.
 */
public final class u2cf {

    @SerializedName("error")
    private final String error;

    public u2cf(final String error) {
        this.error = error;
    }

    public String ˊ() {
        return error;
    }
}
