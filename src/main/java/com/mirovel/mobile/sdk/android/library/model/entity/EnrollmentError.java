/*
 * Holds the error code that Gson reads from the error key of an enrollment error body. A body
 * without that key leaves it null.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Enrollment error body.
 */
public final class EnrollmentError {

    @SerializedName("error")
    private final String error;

    public EnrollmentError(final String error) {
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
