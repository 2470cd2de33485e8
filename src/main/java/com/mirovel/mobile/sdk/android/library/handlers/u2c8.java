package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Outcome of the client credentials validation.
 */
public interface u2c8 {

    void validationSuccess();

    void validationError();

    void validationLoopDetected();
}
