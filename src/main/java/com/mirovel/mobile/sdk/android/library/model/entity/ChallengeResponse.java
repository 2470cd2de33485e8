/*
 * Bundles the answer to a registration challenge with the device it comes from: the challenge
 * identifier, the computed response, a device name and a device id, all fixed at construction. It
 * has no SerializedName annotations, so a Gson serializer would write camelCase keys such as
 * deviceName.
 */
package com.mirovel.mobile.sdk.android.library.model.entity;

/**
 * Answer to the registration challenge.
 */
public final class ChallengeResponse {

    private final String identifier;
    private final String response;
    private final String deviceName;
    private final String deviceId;

    public ChallengeResponse(final String identifier, final String response, final String deviceName, final String deviceId) {
        this.identifier = identifier;
        this.response = response;
        this.deviceName = deviceName;
        this.deviceId = deviceId;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getResponse() {
        return response;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
