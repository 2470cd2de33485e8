/*
 * Mirrors the authorization outcomes except invalid state and reports them for a token request;
 * requestErrorInvalidGrant carries the remaining PIN attempts.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Outcome of a token request.
 */
public interface MirovelTokenRequestHandler {

    void requestSuccess();

    void requestError();

    void requestErrorInvalidRequest();

    void requestErrorNotAuthenticated();

    void requestErrorInvalidGrant(int pinAttemptsLeft);

    void requestErrorTooManyPinFailures();

    void requestErrorUnauthorizedClient();

    void requestErrorInvalidScope();

    void requestErrorInvalidGrantType();
}
