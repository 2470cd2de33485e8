package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.handlers.u2bc;
import com.mirovel.mobile.sdk.android.library.handlers.u2ca;

/**
 * Re-enters the enrollment once the re-authorization succeeded.
 */
final class u2ce$5 extends u2ca {

    final u2ce enrollmentClient;
    final MirovelMobileAuthEnrollmentHandler handler;
    final String pushToken;
    final String[] scopes;
    final u2bc initAuthorizationHandler;

    u2ce$5(final u2ce enrollmentClient, final MirovelMobileAuthEnrollmentHandler errorHandler, final String pushToken,
           final String[] scopes, final MirovelMobileAuthEnrollmentHandler handler, final u2bc initAuthorizationHandler) {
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
