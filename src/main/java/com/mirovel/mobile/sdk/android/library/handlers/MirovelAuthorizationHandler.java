/*
 * Each outcome is its own method, so callers can react per error. authorizationErrorInvalidGrant
 * carries the remaining PIN attempts, and an invalid state comes from a redirect whose state
 * differs from the latest request.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Outcome of an authorization: sign-in, PIN login or PIN change.
 */
public interface MirovelAuthorizationHandler {

    void authorizationSuccess();

    void authorizationError();

    void authorizationErrorInvalidRequest();

    void authorizationErrorNotAuthenticated();

    void authorizationErrorInvalidGrant(int pinAttemptsLeft);

    void authorizationErrorTooManyPinFailures();

    void authorizationErrorUnauthorizedClient();

    void authorizationErrorInvalidScope();

    void authorizationErrorInvalidGrantType();

    void authorizationErrorInvalidState();
}
