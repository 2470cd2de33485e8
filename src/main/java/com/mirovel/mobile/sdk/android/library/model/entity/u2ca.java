package com.mirovel.mobile.sdk.android.library.model.entity;

/**
 * Authorization code exchange request.
 */
public final class u2ca {

    private final String grantType;
    private final String redirectUri;
    private final String code;

    public u2ca(final String grantType, final String redirectUri, final String code) {
        this.grantType = grantType;
        this.redirectUri = redirectUri;
        this.code = code;
    }

    public String ˊ() {
        return grantType;
    }

    public String ˋ() {
        return redirectUri;
    }

    public String ˎ() {
        return code;
    }
}
