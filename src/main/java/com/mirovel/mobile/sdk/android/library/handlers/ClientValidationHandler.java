package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Outcome of the client credentials validation.
 */
public interface ClientValidationHandler {

    void validationSuccess();

    void validationError();

    void validationLoopDetected();
}
