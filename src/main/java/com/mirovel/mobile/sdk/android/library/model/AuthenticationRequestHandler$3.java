package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.model.entity.u141d;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationDialog;

/**
 * Receives the plain confirmation of a transaction.
 */
final class AuthenticationRequestHandler$3 implements ConfirmationDialog.Callback {

    final AuthenticationRequestHandler owner;
    final u141d authenticationRequest;

    AuthenticationRequestHandler$3(final AuthenticationRequestHandler owner, final u141d authenticationRequest) {
        this.owner = owner;
        this.authenticationRequest = authenticationRequest;
    }

    @Override
    public final void confirmed() {
        owner.acceptRequest(authenticationRequest.ˊ(), authenticationRequest.ˎ());
    }

    @Override
    public final void denied() {
        owner.denyRequest(authenticationRequest);
    }
}
