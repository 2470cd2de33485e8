package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Outcome of a revocation request.
 */
public interface RevokeHandler {

    void requestSuccess();

    void requestError();
}
