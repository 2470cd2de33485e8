/*
 * Routes the result of a token request made with a PIN to one of two flows, chosen by the
 * isChangePinRequest flag set at construction. On success, a change-PIN request passes the PIN on
 * and opens PIN creation, and otherwise the PIN login completes. On a not-authenticated error, a
 * change-PIN request reports to the handler, and otherwise authorization restarts.
 */
package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.AuthorizationTokenRequestHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;

final class PinRequestCallback extends AuthorizationTokenRequestHandler {
    final char[] pin;
    private final boolean isChangePinRequest;
    private final MirovelAuthorizationHandler authorizationHandler;
    private final AuthorizationManager client;

    PinRequestCallback(AuthorizationManager client, final MirovelAuthorizationHandler requestHandler, boolean isChangePinRequest, char[] pin, final MirovelAuthorizationHandler authorizationHandler) {
        super(requestHandler);
        this.client = client;
        this.isChangePinRequest = isChangePinRequest;
        this.pin = pin;
        this.authorizationHandler = authorizationHandler;
    }

    @Override
    public void requestSuccess() {
        if(this.isChangePinRequest) {
            // The current PIN is passed on before the dialog for the new PIN is shown.
            AuthorizationManager.processCurrentPin(this.client, this.pin);
            AuthorizationManager.showCreatePinDialog(this.client);
            return;
        }
        AuthorizationManager.completePinLogin(this.client, this.pin, this.authorizationHandler);
    }

    @Override
    public void requestErrorNotAuthenticated() {
        if(this.isChangePinRequest) {
            this.authorizationHandler.authorizationErrorNotAuthenticated();
            return;
        }
        // A failed PIN login restarts authorization instead of reporting the error.
        AuthorizationManager.restartAuthorization(this.client);
    }
}
