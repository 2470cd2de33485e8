package com.mirovel.mobile.sdk.android.library.model.entity;

import com.nimbusds.jose.jwk.JWKSet;

/**
 * Builds the stored client data.
 */
public final class u2be {

    public static u1fbe ˊ(final u2ce registration) {
        return new u1fbe(registration.ʽ());
    }

    public static u1fbe ˊ(final u1fbe client, final JWKSet jwks) {
        return new u1fbe(jwks.toString());
    }
}
