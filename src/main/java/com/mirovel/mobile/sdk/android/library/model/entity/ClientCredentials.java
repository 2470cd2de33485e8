/*
 * Holds the client id and client secret that Gson reads from the client_id and client_secret keys.
 * The class is not final, so RegistrationResponse can extend it. Its final getters stop a subclass
 * from changing what these two values return.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Client credentials issued at registration.
 */
public class ClientCredentials {

    @SerializedName("client_id")
    private final String clientId;

    @SerializedName("client_secret")
    private final String clientSecret;

    public ClientCredentials(final String clientId, final String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public final String getClientId() {
        return clientId;
    }

    public final String getClientSecret() {
        return clientSecret;
    }
}
