package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Handler of a PIN change.
 */
public interface PinChangeHandler extends MirovelAuthorizationHandler {
}
