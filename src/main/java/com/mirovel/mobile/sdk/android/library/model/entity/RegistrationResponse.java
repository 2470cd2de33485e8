package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Registration answer: the client credentials and the client's JWK set, as a JSON string.
 */
public final class RegistrationResponse extends ClientCredentials {

    @SerializedName("jwks")
    private final String jwks;

    public RegistrationResponse(final String clientId, final String clientSecret, final String jwks) {
        super(clientId, clientSecret);
        this.jwks = jwks;
    }

    public String getJwks() {
        return jwks;
    }
}
