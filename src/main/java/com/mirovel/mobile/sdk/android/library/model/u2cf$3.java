package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.con;

/**
 * Receives the storage of the token under the PIN, the last step of an authorization.
 */
final class u2cf$3 implements con {

    final MirovelAuthorizationHandler authorizationHandler;

    u2cf$3(final u2cf client, final MirovelAuthorizationHandler authorizationHandler) {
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
