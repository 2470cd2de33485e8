package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.TokenReadHandler;

/**
 * Receives the token read under the PIN, now in memory, and refreshes it with the server.
 */
final class u2cf$8 implements TokenReadHandler {

    final AuthorizationManager client;
    final char[] pin;
    final MirovelAuthorizationHandler authorizationHandler;
    final boolean isChangePinRequest;

    u2cf$8(final AuthorizationManager client, final char[] pin, final MirovelAuthorizationHandler authorizationHandler,
           final boolean isChangePinRequest) {
        this.client = client;
        this.pin = pin;
        this.authorizationHandler = authorizationHandler;
        this.isChangePinRequest = isChangePinRequest;
    }

    @Override
    public final void readSuccess(final String refreshToken) {
        AuthorizationManager.authenticateWithPin(client, pin, authorizationHandler, isChangePinRequest);
    }

    @Override
    public final void readException(final Exception exception) {
        authorizationHandler.authorizationError();
    }
}
