package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithPinDialogBase;

/**
 * Receives the PIN confirmation of a transaction. A cancelled dialog denies the request.
 */
final class AuthenticationRequestHandler$1 implements ConfirmationWithPinDialogBase.Callback {

    final AuthenticationRequestHandler owner;
    final AuthenticationRequest authenticationRequest;

    AuthenticationRequestHandler$1(final AuthenticationRequestHandler owner, final AuthenticationRequest authenticationRequest) {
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
