package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.u2cf;

/**
 * Asks for the current PIN on the main thread, to start a PIN change.
 */
final class u2cf$6 implements Runnable {

    final com.mirovel.mobile.sdk.android.library.model.u2cf client;
    final u2cf authorizationHandler;

    u2cf$6(final com.mirovel.mobile.sdk.android.library.model.u2cf client, final u2cf authorizationHandler) {
        this.client = client;
        this.authorizationHandler = authorizationHandler;
    }

    @Override
    public final void run() {
        com.mirovel.mobile.sdk.android.library.model.u2cf.askCurrentPinForChange(client, authorizationHandler);
    }
}
