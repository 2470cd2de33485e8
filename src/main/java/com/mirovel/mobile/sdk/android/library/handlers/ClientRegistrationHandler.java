package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Outcome of the client registration.
 */
public interface ClientRegistrationHandler {

    void registrationSuccess();

    void registrationError();
}
