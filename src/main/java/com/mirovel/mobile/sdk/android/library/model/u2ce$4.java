package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Callback for the enrollment acknowledgement, the last step of the enrollment.
 */
final class u2ce$4 implements Callback<Response> {

    final MirovelMobileAuthEnrollmentHandler handler;

    u2ce$4(final EnrollmentManager enrollmentClient, final MirovelMobileAuthEnrollmentHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void success(final Response result, final Response response) {
        handler.enrollmentSuccess();
    }

    @Override
    public final void failure(final RetrofitError error) {
        EnrollmentManager.handleEnrollmentFailure(error, handler);
    }
}
