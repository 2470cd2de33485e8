package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Outcome of reading the token stored under a PIN.
 */
public interface TokenReadHandler {

    void readSuccess(String refreshToken);

    void readException(Exception exception);
}
