package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationDialog;

/**
 * Receives the plain confirmation of a transaction.
 */
final class AuthenticationRequestHandler$3 implements ConfirmationDialog.Callback {

    final AuthenticationRequestHandler owner;
    final AuthenticationRequest authenticationRequest;

    AuthenticationRequestHandler$3(final AuthenticationRequestHandler owner, final AuthenticationRequest authenticationRequest) {
        this.owner = owner;
        this.authenticationRequest = authenticationRequest;
    }

    @Override
    public final void confirmed() {
        owner.acceptRequest(authenticationRequest.getTransactionId(), authenticationRequest.getToken());
    }

    @Override
    public final void denied() {
        owner.denyRequest(authenticationRequest);
    }
}
