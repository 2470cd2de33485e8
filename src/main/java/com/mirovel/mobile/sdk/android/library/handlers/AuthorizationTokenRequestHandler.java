/*
 * Serves as the base of the code-exchange callback in AuthorizationManager.handleRedirect, which
 * overrides requestSuccess and requestErrorNotAuthenticated. The other outcomes reach the caller's
 * authorization handler directly. No token outcome maps to authorizationErrorInvalidState, which
 * handleRedirect raises from its state check.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Passes each token-request outcome to the same-named outcome of the authorization handler.
 */
public class AuthorizationTokenRequestHandler implements MirovelTokenRequestHandler {

    private final MirovelAuthorizationHandler authorizationHandler;

    public AuthorizationTokenRequestHandler(final MirovelAuthorizationHandler authorizationHandler) {
        this.authorizationHandler = authorizationHandler;
    }

    @Override
    public void requestSuccess() {
        authorizationHandler.authorizationSuccess();
    }

    @Override
    public void requestError() {
        authorizationHandler.authorizationError();
    }

    @Override
    public void requestErrorInvalidRequest() {
        authorizationHandler.authorizationErrorInvalidRequest();
    }

    @Override
    public void requestErrorNotAuthenticated() {
        authorizationHandler.authorizationErrorNotAuthenticated();
    }

    @Override
    public void requestErrorInvalidGrant(final int pinAttemptsLeft) {
        // The remaining count passes through unchanged, so 2 attempts left reaches the
        // authorization handler as 2.
        authorizationHandler.authorizationErrorInvalidGrant(pinAttemptsLeft);
    }

    @Override
    public void requestErrorTooManyPinFailures() {
        authorizationHandler.authorizationErrorTooManyPinFailures();
    }

    @Override
    public void requestErrorUnauthorizedClient() {
        authorizationHandler.authorizationErrorUnauthorizedClient();
    }

    @Override
    public void requestErrorInvalidScope() {
        authorizationHandler.authorizationErrorInvalidScope();
    }

    @Override
    public void requestErrorInvalidGrantType() {
        authorizationHandler.authorizationErrorInvalidGrantType();
    }
}
