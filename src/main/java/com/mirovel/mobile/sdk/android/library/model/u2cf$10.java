package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.TokenReadHandler;

/**
 * Receives the current PIN's check during a PIN change. The refreshed token stays in memory, so
 * that the new PIN stores it; a PIN that can no longer be read ends the change in an error.
 */
final class u2cf$10 implements TokenReadHandler {

    final AuthorizationManager client;

    u2cf$10(final AuthorizationManager client) {
        this.client = client;
    }

    @Override
    public final void readSuccess(final String refreshToken) {
        // The stored token is the one before the refresh: it is not put back in memory.
    }

    @Override
    public final void readException(final Exception exception) {
        client.authorizationHandler.authorizationError();
    }
}
