package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Outcome of the id token check.
 */
public interface IdTokenCheckHandler {

    void onSuccess();

    void onFailure();
}
