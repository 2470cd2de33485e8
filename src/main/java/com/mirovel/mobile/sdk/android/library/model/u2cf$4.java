package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.aux;
import com.mirovel.mobile.sdk.android.library.handlers.u2bc;

/**
 * Receives the client registration. A registered client starts the authorization.
 */
final class u2cf$4 implements aux {

    final u2cf client;
    final String[] scopes;
    final MirovelAuthorizationHandler authorizationHandler;
    final u2bc authorizationInitializer;

    u2cf$4(final u2cf client, final String[] scopes, final MirovelAuthorizationHandler authorizationHandler,
           final u2bc authorizationInitializer) {
        this.client = client;
        this.scopes = scopes;
        this.authorizationHandler = authorizationHandler;
        this.authorizationInitializer = authorizationInitializer;
    }

    @Override
    public final void registrationSuccess() {
        u2cf.scheduleAuthorizationStart(client, scopes, authorizationHandler, authorizationInitializer);
    }

    @Override
    public final void registrationError() {
        authorizationHandler.authorizationError();
    }
}
