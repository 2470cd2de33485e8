package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Error outcomes of a resource call, and whether the call is being repeated.
 */
public interface MirovelErrorResourceHandler {

    void resourceCallErrorAuthenticationFailed();

    void resourceCallBadRequest();

    boolean isRetry();

    void setRetry(boolean retry);

    void getUnauthorizedClient();

    void getScopeError();

    void getInvalidGrantType();
}
