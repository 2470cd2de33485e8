package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.AuthorizationInitializer;
import com.mirovel.mobile.sdk.android.library.handlers.EnrollmentAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;

/**
 * Re-enters the enrollment once the re-authorization succeeded.
 */
final class u2ce$5 extends EnrollmentAuthorizationHandler {

    final EnrollmentManager enrollmentClient;
    final MirovelMobileAuthEnrollmentHandler handler;
    final String pushToken;
    final String[] scopes;
    final AuthorizationInitializer initAuthorizationHandler;

    u2ce$5(final EnrollmentManager enrollmentClient, final MirovelMobileAuthEnrollmentHandler errorHandler, final String pushToken,
           final String[] scopes, final MirovelMobileAuthEnrollmentHandler handler, final AuthorizationInitializer initAuthorizationHandler) {
        super(errorHandler);
        this.enrollmentClient = enrollmentClient;
        this.handler = handler;
        this.pushToken = pushToken;
        this.scopes = scopes;
        this.initAuthorizationHandler = initAuthorizationHandler;
    }

    @Override
    public final void authorizationSuccess() {
        enrollmentClient.enroll(pushToken, scopes, handler, initAuthorizationHandler);
    }
}
