package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.u2bc;

/**
 * Opens the authorize URL on the main thread. The handler waits in the client for the redirect.
 */
final class u2cf$5 implements Runnable {

    final u2cf client;
    final u2bc authorizationInitializer;
    final String[] scopes;

    u2cf$5(final u2cf client, final u2bc authorizationInitializer, final String[] scopes,
           final MirovelAuthorizationHandler authorizationHandler) {
        this.client = client;
        this.authorizationInitializer = authorizationInitializer;
        this.scopes = scopes;
    }

    @Override
    public final void run() {
        u2cf.initAuthorization(client, authorizationInitializer, scopes);
    }
}
