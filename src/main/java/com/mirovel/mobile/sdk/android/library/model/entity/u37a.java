package com.mirovel.mobile.sdk.android.library.model.entity;

/**
 * Answer to the registration challenge.
 */
public final class u37a {

    private final String identifier;
    private final String response;
    private final String deviceName;
    private final String deviceId;

    public u37a(final String identifier, final String response, final String deviceName, final String deviceId) {
        this.identifier = identifier;
        this.response = response;
        this.deviceName = deviceName;
        this.deviceId = deviceId;
    }

    public String ˊ() {
        return identifier;
    }

    public String ˋ() {
        return response;
    }

    public String ˎ() {
        return deviceName;
    }

    public String ˏ() {
        return deviceId;
    }
}
