package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Opens the authorize URL, where the user signs in.
 */
public interface AuthorizationInitializer {

    void initAuthorization(String url);
}
