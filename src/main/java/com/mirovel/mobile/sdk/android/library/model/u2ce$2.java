package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.AuthorizationInitializer;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.HandshakeResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Callback for the enrollment init. On success the app's public key is sent; a failure may
 * re-authorize and retry.
 */
final class u2ce$2 implements Callback<HandshakeResponse> {

    final EnrollmentManager enrollmentClient;
    final MirovelMobileAuthEnrollmentHandler handler;
    final String[] scopes;
    final String pushToken;
    final AuthorizationInitializer initAuthorizationHandler;

    u2ce$2(final EnrollmentManager enrollmentClient, final MirovelMobileAuthEnrollmentHandler handler, final String[] scopes,
           final String pushToken, final AuthorizationInitializer initAuthorizationHandler) {
        this.enrollmentClient = enrollmentClient;
        this.handler = handler;
        this.scopes = scopes;
        this.pushToken = pushToken;
        this.initAuthorizationHandler = initAuthorizationHandler;
    }

    @Override
    public final void success(final HandshakeResponse handshake, final Response response) {
        EnrollmentManager.sendPublicKey(enrollmentClient, handshake, handler);
    }

    @Override
    public final void failure(final RetrofitError error) {
        EnrollmentManager.handleInitEnrollmentFailure(enrollmentClient, error, handler, scopes, pushToken, initAuthorizationHandler);
    }
}
