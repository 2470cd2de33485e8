package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Outcome of storing the token under a PIN.
 */
public interface TokenStorageHandler {

    void storageSuccess();

    void storageError();
}
