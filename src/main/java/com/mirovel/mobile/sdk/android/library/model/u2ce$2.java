package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.handlers.u2bc;
import com.mirovel.mobile.sdk.android.library.model.entity.u2cb;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Callback for the enrollment init. On success the app's public key is sent; a failure may
 * re-authorize and retry.
 */
final class u2ce$2 implements Callback<u2cb> {

    final u2ce enrollmentClient;
    final MirovelMobileAuthEnrollmentHandler handler;
    final String[] scopes;
    final String pushToken;
    final u2bc initAuthorizationHandler;

    u2ce$2(final u2ce enrollmentClient, final MirovelMobileAuthEnrollmentHandler handler, final String[] scopes,
           final String pushToken, final u2bc initAuthorizationHandler) {
        this.enrollmentClient = enrollmentClient;
        this.handler = handler;
        this.scopes = scopes;
        this.pushToken = pushToken;
        this.initAuthorizationHandler = initAuthorizationHandler;
    }

    @Override
    public final void success(final u2cb handshake, final Response response) {
        u2ce.sendPublicKey(enrollmentClient, handshake, handler);
    }

    @Override
    public final void failure(final RetrofitError error) {
        u2ce.handleInitEnrollmentFailure(enrollmentClient, error, handler, scopes, pushToken, initAuthorizationHandler);
    }
}
