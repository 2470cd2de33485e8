package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Outcome of a resource call that returns a {@code T}.
 */
public interface MirovelResourceHandler<T> extends MirovelErrorResourceHandler {

    void resourceCallSuccess(T result);

    void resourceCallError();
}
