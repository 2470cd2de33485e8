package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Outcome of the id token check.
 */
public interface u2bb {

    void onSuccess();

    void onFailure();
}
