package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.AuthorizationInitializer;
import com.mirovel.mobile.sdk.android.library.handlers.ClientRegistrationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;

/**
 * Receives the client registration. A registered client starts the authorization.
 */
final class u2cf$4 implements ClientRegistrationHandler {

    final AuthorizationManager client;
    final String[] scopes;
    final MirovelAuthorizationHandler authorizationHandler;
    final AuthorizationInitializer authorizationInitializer;

    u2cf$4(final AuthorizationManager client, final String[] scopes, final MirovelAuthorizationHandler authorizationHandler,
           final AuthorizationInitializer authorizationInitializer) {
        this.client = client;
        this.scopes = scopes;
        this.authorizationHandler = authorizationHandler;
        this.authorizationInitializer = authorizationInitializer;
    }

    @Override
    public final void registrationSuccess() {
        AuthorizationManager.scheduleAuthorizationStart(client, scopes, authorizationHandler, authorizationInitializer);
    }

    @Override
    public final void registrationError() {
        authorizationHandler.authorizationError();
    }
}
