package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.utils.dialogs.MirovelCreatePinDialog;

/**
 * Receives the new PIN. A valid one stores the token under it; the check has the dialog ask again
 * for an invalid one.
 */
final class u2cf$2 implements MirovelCreatePinDialog.Callback {

    final AuthorizationManager client;

    u2cf$2(final AuthorizationManager client) {
        this.client = client;
    }

    @Override
    public final void pinCreated(final char[] pin) {
        if (AuthorizationManager.validateNewPin(client, pin)) {
            AuthorizationManager.completePinLogin(client, pin, client.authorizationHandler);
        }
    }
}
