package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCurrentPinDialog;

/**
 * Receives the current PIN, for a PIN login or a PIN change. A cancelled dialog ends in an error.
 */
final class u2cf$7 implements MirovelCurrentPinDialog.Callback {

    final AuthorizationManager client;
    final MirovelAuthorizationHandler authorizationHandler;
    final boolean isChangePinRequest;

    u2cf$7(final AuthorizationManager client, final MirovelAuthorizationHandler authorizationHandler, final boolean isChangePinRequest) {
        this.client = client;
        this.authorizationHandler = authorizationHandler;
        this.isChangePinRequest = isChangePinRequest;
    }

    @Override
    public final void pinEntered(final char[] pin) {
        AuthorizationManager.verifyPin(client, pin, authorizationHandler, isChangePinRequest);
    }

    @Override
    public final void cancelled() {
        authorizationHandler.authorizationError();
    }
}
