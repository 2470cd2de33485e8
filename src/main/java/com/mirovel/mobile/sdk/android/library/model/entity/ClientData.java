package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Client data kept in storage: the JWK set that verifies the id tokens.
 */
public final class ClientData {

    @SerializedName("jwks")
    private final String jwks;

    public ClientData(final String jwks) {
        this.jwks = jwks;
    }

    public String getJwks() {
        return jwks;
    }
}
