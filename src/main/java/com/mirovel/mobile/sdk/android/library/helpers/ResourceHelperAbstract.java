/*
 * Runs resource calls that need a user access token. performResourceAction authorizes first when
 * the client has no access token, and the handler from createAuthorizationHandler runs
 * performResourceActionImpl on success; with a token the action runs at once. A failed call
 * reaches handleError, which scans the response headers. A matching header sets the retry flag and
 * calls reauthorize with the same kind of handler, so the action repeats with a new token. Any
 * other failure becomes resourceCallError.
 */
package com.mirovel.mobile.sdk.android.library.helpers;

import com.mirovel.mobile.sdk.android.library.MirovelClient;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelResourceHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ResourceAuthorizationHandler;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.converter.Converter;

import unnamed.HeaderBuilder;

public abstract class ResourceHelperAbstract<T> extends GeneralResourceHelperAbstract<MirovelResourceHandler<T>> {

    private static final byte[] ENCODED = {5, -24, 29, -93, -5, -5, -47, 15, 47, -6, -17, -8, 4, 1, -16, -11, -7, 14, -20, 0,
            3, -26, 6, -8, -10, -10, 16, -10, -9, -11, 4};
    private static int state = 167;

    public ResourceHelperAbstract(final MirovelClient mirovelClient) {
        super(mirovelClient);
    }

    public ResourceHelperAbstract(final MirovelClient mirovelClient, boolean asString) {
        super(mirovelClient, asString);
    }

    public ResourceHelperAbstract(final MirovelClient mirovelClient, Converter converter) {
        super(mirovelClient, converter);
    }

    /**
     * Built fresh on each call from the client's current access token, so a token replaced by
     * reauthorize is used by the next request.
     */
    protected String getAuthenticationHeader() {
        return new HeaderBuilder().setAccessToken(mirovelClient.getAccessToken()).buildWithAccessToken();
    }

    @Override
    void handleError(final RetrofitError error, final MirovelResourceHandler<T> resourceHandler, final String[] scopes, final String[] params) {
        // Reads headers straight from the HTTP response, so this path expects a RetrofitError that
        // carries a response.
        final List<Header> headers = error.getResponse().getHeaders();
        handleHeaders(headers, resourceHandler, params, scopes);
    }

    @Override
    void handleBadRequest(final MirovelResourceHandler<T> resourceHandler) {
        resourceHandler.resourceCallBadRequest();
    }

    private void handleHeaders(final List<Header> headers, final MirovelResourceHandler<T> resourceHandler, final String[] params, final String[] scopes) {
        // Only the first matching header triggers reauthorization, after which the method returns.
        // No match, including an empty header list, ends in resourceCallError.
        for (final Header header : headers) {
            final byte first = ENCODED[13];
            final byte second = ENCODED[19];
            // The header name must equal the first decoded string exactly, while the value only
            // has to contain the second one.
            if (decode(first, second, second).intern().equals(header.getName())
                    && header.getValue().contains(decode(second, first, first).intern())) {
                resourceHandler.setRetry(true);
                // Request new access token and repeat the request
                mirovelClient.reauthorize(scopes, createAuthorizationHandler(resourceHandler, params, scopes));
                return;
            }
        }
        resourceHandler.resourceCallError();
    }


    @Override
    public void performResourceAction(final MirovelResourceHandler<T> resourceHandler, final String[] scopes, final String... params) {
        // Check if client is authorized
        if (mirovelClient.getAccessToken() == null) {
            // Authorize client first
            mirovelClient.authorize(scopes, createAuthorizationHandler(resourceHandler, params, scopes));
            return;
        }

        performResourceActionImpl(resourceHandler, scopes, params);
    }

    // Runs the resource action once authorization has succeeded
    MirovelAuthorizationHandler createAuthorizationHandler(final MirovelResourceHandler<T> resourceHandler, final String[] params, final String[] scopes) {
        // Only success is overridden here; other authorization outcomes go to the
        // ResourceAuthorizationHandler base given the same resource handler.
        return new ResourceAuthorizationHandler<MirovelResourceHandler<T>>(resourceHandler) {
            @Override
            public void authorizationSuccess() {
                // Reruns with the scopes and params captured at creation.
                // createAuthorizationHandler takes params before scopes, while
                // performResourceActionImpl takes scopes before params.
                ResourceHelperAbstract.this.performResourceActionImpl(resourceHandler, scopes, params);
            }
        };
    }

    // Builds a string from the encoded table
    private static String decode(final int start, final int offset, final int length) {
        // The first char is 105 - 18*start, and each next one adds the following table byte (read
        // from 15*offset+4) plus 5. out holds 16 - 3*length bytes, so length must be at most 5 to
        // leave at least one.
        int index = offset * 15 + 4;
        int value = 105 - start * 18;
        final byte[] out = new byte[16 - 3 * length];
        int pos = 0;
        while (true) {
            out[pos] = (byte) value;
            if (pos++ == out.length - 1) {
                return new String(out, 0);
            }
            value = value + ENCODED[index++] + 5;
        }
    }
}
