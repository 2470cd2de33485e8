package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.TokenStorageHandler;

/**
 * Receives the storage of the token under the PIN, the last step of an authorization.
 */
final class u2cf$3 implements TokenStorageHandler {

    final MirovelAuthorizationHandler authorizationHandler;

    u2cf$3(final AuthorizationManager client, final MirovelAuthorizationHandler authorizationHandler) {
        this.authorizationHandler = authorizationHandler;
    }

    @Override
    public final void storageSuccess() {
        authorizationHandler.authorizationSuccess();
    }

    @Override
    public final void storageError() {
        authorizationHandler.authorizationError();
    }
}
