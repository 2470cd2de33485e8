package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.AuthorizationInitializer;
import com.mirovel.mobile.sdk.android.library.handlers.ClientValidationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;

/**
 * Receives the client validation. Valid credentials start the authorization, invalid ones
 * register the client again, and a validation loop ends in an error.
 */
final class u2cf$1 implements ClientValidationHandler {

    final AuthorizationManager client;
    final String[] scopes;
    final MirovelAuthorizationHandler authorizationHandler;
    final AuthorizationInitializer authorizationInitializer;

    u2cf$1(final AuthorizationManager client, final String[] scopes, final MirovelAuthorizationHandler authorizationHandler,
           final AuthorizationInitializer authorizationInitializer) {
        this.client = client;
        this.scopes = scopes;
        this.authorizationHandler = authorizationHandler;
        this.authorizationInitializer = authorizationInitializer;
    }

    @Override
    public final void validationSuccess() {
        AuthorizationManager.scheduleAuthorizationStart(client, scopes, authorizationHandler, authorizationInitializer);
    }

    @Override
    public final void validationError() {
        AuthorizationManager.startAuthorizationRequest(client, scopes, authorizationHandler, authorizationInitializer);
    }

    @Override
    public final void validationLoopDetected() {
        authorizationHandler.authorizationError();
    }
}
