package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.model.entity.u141d;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithPinDialogBase;

/**
 * Receives the PIN confirmation of a transaction. A cancelled dialog denies the request.
 */
final class AuthenticationRequestHandler$1 implements ConfirmationWithPinDialogBase.Callback {

    final AuthenticationRequestHandler owner;
    final u141d authenticationRequest;

    AuthenticationRequestHandler$1(final AuthenticationRequestHandler owner, final u141d authenticationRequest) {
        this.owner = owner;
        this.authenticationRequest = authenticationRequest;
    }

    @Override
    public final void pinEntered(final char[] pin) {
        owner.verifyPin(pin, authenticationRequest);
    }

    @Override
    public final void cancelled() {
        owner.denyRequest(authenticationRequest);
    }
}
