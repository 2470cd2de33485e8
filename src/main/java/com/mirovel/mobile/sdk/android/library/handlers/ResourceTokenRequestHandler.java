/*
 * Forwards token-request outcomes to a resource handler. Most error callbacks map one-to-one onto
 * a resource-handler callback, and success does nothing. The invalid-grant and
 * too-many-PIN-failures outcomes throw UnsupportedOperationException, with a message decoded from
 * the table.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

public class ResourceTokenRequestHandler<T extends MirovelErrorResourceHandler> implements MirovelTokenRequestHandler {

    private static final byte[] ENCODED = {68, 7, 41, 119, 33, 5, -84, 80, -1, 4, 0, -10, -7, 10, -7, -69, 73, 5, -78, 84,
            -12, 1, 10, -83, 70, 6, 3, 8};
    private static int state = 122;

    private final T resourceHandler;

    public ResourceTokenRequestHandler(final T resourceHandler) {
        this.resourceHandler = resourceHandler;
    }

    @Override
    public void requestSuccess() {
        // Do nothing
    }

    @Override
    public void requestError() {
        resourceHandler.resourceCallErrorAuthenticationFailed();
    }

    @Override
    public void requestErrorInvalidRequest() {
        resourceHandler.resourceCallBadRequest();
    }

    @Override
    public void requestErrorNotAuthenticated() {
        // The retry flag changes what this does. The first not-authenticated result only sets the
        // flag; a later one, with the flag already true, also calls getUnauthorizedClient. The
        // flag is set true either way and never cleared here.
        if (resourceHandler.isRetry()) {
            resourceHandler.getUnauthorizedClient();
        }
        resourceHandler.setRetry(true);
    }

    @Override
    public void requestErrorInvalidGrant(final int pinAttemptsLeft) {
        final byte key = ENCODED[10];
        throw new UnsupportedOperationException(decode(key, key, key).intern());
    }

    @Override
    public void requestErrorTooManyPinFailures() {
        final byte key = ENCODED[10];
        throw new UnsupportedOperationException(decode(key, key, key).intern());
    }

    @Override
    public void requestErrorUnauthorizedClient() {
        resourceHandler.getUnauthorizedClient();
    }

    @Override
    public void requestErrorInvalidScope() {
        resourceHandler.getScopeError();
    }

    @Override
    public void requestErrorInvalidGrantType() {
        resourceHandler.getInvalidGrantType();
    }

    // Builds a string from the encoded table
    private static String decode(final int start, final int offset, final int length) {
        // The first char is 3*start+78, and each next one adds the following table byte, read from
        // 2*offset+4 onward. The table must therefore hold out.length-1 bytes past that index.
        int index = 2 * offset + 4;
        int value = 3 * start + 78;
        final byte[] out = new byte[4 * length + 25];
        int pos = 0;
        while (true) {
            out[pos] = (byte) value;
            if (pos++ == out.length - 1) {
                // The deprecated String(byte[], int) constructor turns each byte into a char whose
                // high byte is the given 0.
                return new String(out, 0);
            }
            value += ENCODED[index++];
        }
    }
}
