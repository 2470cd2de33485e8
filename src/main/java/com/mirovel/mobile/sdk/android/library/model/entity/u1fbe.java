package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Client data kept in storage: the JWK set that verifies the id tokens.
 */
public final class u1fbe {

    @SerializedName("jwks")
    private final String jwks;

    public u1fbe(final String jwks) {
        this.jwks = jwks;
    }

    public String ʻ() {
        return jwks;
    }
}
