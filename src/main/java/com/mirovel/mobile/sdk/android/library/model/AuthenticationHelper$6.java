package com.mirovel.mobile.sdk.android.library.model;

import com.mirovel.mobile.sdk.android.library.handlers.u2bf;
import com.mirovel.mobile.sdk.android.library.model.entity.if_;

/**
 * Puts the token read under the PIN into memory as the refresh value, then hands on.
 */
final class AuthenticationHelper$6 implements u2bf {

    final AuthenticationHelper helper;
    final u2bf next;

    AuthenticationHelper$6(final AuthenticationHelper helper, final u2bf next) {
        this.helper = helper;
        this.next = next;
    }

    @Override
    public final void readSuccess(final String refreshToken) {
        helper.userToken = new if_(null, null, refreshToken, null, null);
        next.readSuccess(refreshToken);
    }

    @Override
    public final void readException(final Exception exception) {
        next.readException(exception);
    }
}
