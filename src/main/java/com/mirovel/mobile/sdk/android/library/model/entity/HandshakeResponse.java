/*
 * Carries the enrollment handshake answer that Gson fills from the identifier and
 * server_public_key keys. The public key is kept as the encoded string, and nothing in this class
 * decodes it, so a reader must decode it before using it.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Enrollment answer: the handshake identifier and the server's public key (Base64, URL-safe).
 */
public final class HandshakeResponse {

    @SerializedName("identifier")
    private final String identifier;

    @SerializedName("server_public_key")
    private final String serverPublicKey;

    public HandshakeResponse(final String identifier, final String serverPublicKey) {
        this.identifier = identifier;
        this.serverPublicKey = serverPublicKey;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getServerPublicKey() {
        return serverPublicKey;
    }
}
