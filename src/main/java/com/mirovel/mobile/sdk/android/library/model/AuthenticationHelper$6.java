package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.TokenReadHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.TokenResponse;

/**
 * Puts the token read under the PIN into memory as the refresh value, then hands on.
 */
final class AuthenticationHelper$6 implements TokenReadHandler {

    final AuthenticationHelper helper;
    final TokenReadHandler next;

    AuthenticationHelper$6(final AuthenticationHelper helper, final TokenReadHandler next) {
        this.helper = helper;
        this.next = next;
    }

    @Override
    public final void readSuccess(final String refreshToken) {
        helper.userToken = new TokenResponse(null, null, refreshToken, null, null);
        next.readSuccess(refreshToken);
    }

    @Override
    public final void readException(final Exception exception) {
        next.readException(exception);
    }
}
