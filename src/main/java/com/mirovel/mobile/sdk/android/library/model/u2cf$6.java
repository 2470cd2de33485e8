package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.PinChangeHandler;

/**
 * Asks for the current PIN on the main thread, to start a PIN change.
 */
final class u2cf$6 implements Runnable {

    final com.mirovel.mobile.sdk.android.library.model.AuthorizationManager client;
    final PinChangeHandler authorizationHandler;

    u2cf$6(final com.mirovel.mobile.sdk.android.library.model.AuthorizationManager client, final PinChangeHandler authorizationHandler) {
        this.client = client;
        this.authorizationHandler = authorizationHandler;
    }

    @Override
    public final void run() {
        com.mirovel.mobile.sdk.android.library.model.AuthorizationManager.askCurrentPinForChange(client, authorizationHandler);
    }
}
