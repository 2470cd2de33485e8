package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.AuthorizationInitializer;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;

/**
 * Opens the authorize URL on the main thread. The handler waits in the client for the redirect.
 */
final class u2cf$5 implements Runnable {

    final AuthorizationManager client;
    final AuthorizationInitializer authorizationInitializer;
    final String[] scopes;

    u2cf$5(final AuthorizationManager client, final AuthorizationInitializer authorizationInitializer, final String[] scopes,
           final MirovelAuthorizationHandler authorizationHandler) {
        this.client = client;
        this.authorizationInitializer = authorizationInitializer;
        this.scopes = scopes;
    }

    @Override
    public final void run() {
        AuthorizationManager.initAuthorization(client, authorizationInitializer, scopes);
    }
}
