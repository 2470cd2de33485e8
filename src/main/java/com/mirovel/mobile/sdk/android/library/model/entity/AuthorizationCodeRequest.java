/*
 * Holds the grant type, redirect URI and code of an authorization code exchange, fixed in the
 * constructor and only read back. It has no SerializedName annotations, so Gson would use the
 * camelCase field names as keys.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

/**
 * Authorization code exchange request.
 */
public final class AuthorizationCodeRequest {

    private final String grantType;
    private final String redirectUri;
    private final String code;

    public AuthorizationCodeRequest(final String grantType, final String redirectUri, final String code) {
        this.grantType = grantType;
        this.redirectUri = redirectUri;
        this.code = code;
    }

    public String getGrantType() {
        return grantType;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getCode() {
        return code;
    }
}
