package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.u2bc;
import com.mirovel.mobile.sdk.android.library.handlers.u2c8;

/**
 * Receives the client validation. Valid credentials start the authorization, invalid ones
 * register the client again, and a validation loop ends in an error.
 */
final class u2cf$1 implements u2c8 {

    final u2cf client;
    final String[] scopes;
    final MirovelAuthorizationHandler authorizationHandler;
    final u2bc authorizationInitializer;

    u2cf$1(final u2cf client, final String[] scopes, final MirovelAuthorizationHandler authorizationHandler,
           final u2bc authorizationInitializer) {
        this.client = client;
        this.scopes = scopes;
        this.authorizationHandler = authorizationHandler;
        this.authorizationInitializer = authorizationInitializer;
    }

    @Override
    public final void validationSuccess() {
        u2cf.scheduleAuthorizationStart(client, scopes, authorizationHandler, authorizationInitializer);
    }

    @Override
    public final void validationError() {
        u2cf.startAuthorizationRequest(client, scopes, authorizationHandler, authorizationInitializer);
    }

    @Override
    public final void validationLoopDetected() {
        authorizationHandler.authorizationError();
    }
}
