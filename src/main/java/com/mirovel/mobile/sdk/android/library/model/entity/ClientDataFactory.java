/*
 * Creates ClientData either from the JWK set string of a registration answer or from the toString
 * output of a JWKSet.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.nimbusds.jose.jwk.JWKSet;

/**
 * Builds the stored client data.
 */
public final class ClientDataFactory {

    public static ClientData fromRegistration(final RegistrationResponse registration) {
        return new ClientData(registration.getJwks());
    }

    public static ClientData withJwks(final ClientData client, final JWKSet jwks) {
        return new ClientData(jwks.toString());
    }
}
