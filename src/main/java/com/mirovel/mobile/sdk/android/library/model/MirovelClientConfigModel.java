/*
 * Holds the SDK settings in mutable fields, each with a getter and a setter that stores the value
 * unchanged. No setter checks its argument, so null strings and any int are kept as given, and a
 * field that is never set keeps the Java default of null, false or 0. The fields are not final, so
 * calling a setter after the object has been passed on changes what the holder reads next.
 */
package com.mirovel.mobile.sdk.android.library.model;

/**
 * Settings of the SDK, set by the app before it creates the client.
 */
public class MirovelClientConfigModel {

    private String baseUrl;
    private String resourceBaseUrl;
    private String appPlatform;
    private String appIdentifier;
    private String appVersion;
    /**
     * False until set, and read through shouldStoreCookies rather than a get-prefixed getter.
     */
    private boolean storeCookies;
    private int httpClientTimeout;
    /**
     * Stays 0 until set, and is held as a plain int with no check that it names an existing
     * resource.
     */
    private int certificatePinningKeyStore;
    private String keyStoreHash;
    /**
     * Stored with no range check, so 0 or a negative count is kept as given.
     */
    private int maxPinFailures;
    /**
     * Kept as a plain String in memory along with the other settings.
     */
    private String appSecret;
    private String deviceName;
    private String appScheme;
    /**
     * Its accessor is shouldGetIdToken and its setter is setGetIdToken, and it is false until set.
     */
    private boolean getIdToken;

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Returns this so that settings chain, as in new
     * MirovelClientConfigModel().setBaseUrl(url).setMaxPinFailures(3). Every setter below returns
     * this in the same way.
     */
    public MirovelClientConfigModel setBaseUrl(final String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public String getResourceBaseUrl() {
        return resourceBaseUrl;
    }

    public MirovelClientConfigModel setResourceBaseUrl(final String resourceBaseUrl) {
        this.resourceBaseUrl = resourceBaseUrl;
        return this;
    }

    public String getAppPlatform() {
        return appPlatform;
    }

    public MirovelClientConfigModel setAppPlatform(final String appPlatform) {
        this.appPlatform = appPlatform;
        return this;
    }

    public String getAppIdentifier() {
        return appIdentifier;
    }

    public MirovelClientConfigModel setAppIdentifier(final String appIdentifier) {
        this.appIdentifier = appIdentifier;
        return this;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public MirovelClientConfigModel setAppVersion(final String appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    public boolean shouldStoreCookies() {
        return storeCookies;
    }

    public MirovelClientConfigModel setStoreCookies(final boolean storeCookies) {
        this.storeCookies = storeCookies;
        return this;
    }

    // Milliseconds; 0 or less takes the default.
    public int getHttpClientTimeout() {
        return httpClientTimeout;
    }

    public MirovelClientConfigModel setHttpClientTimeout(final int httpClientTimeout) {
        this.httpClientTimeout = httpClientTimeout;
        return this;
    }

    // Raw resource id of the pinned key store.
    public int getCertificatePinningKeyStore() {
        return certificatePinningKeyStore;
    }

    public MirovelClientConfigModel setCertificatePinningKeyStore(final int certificatePinningKeyStore) {
        this.certificatePinningKeyStore = certificatePinningKeyStore;
        return this;
    }

    public String getKeyStoreHash() {
        return keyStoreHash;
    }

    public MirovelClientConfigModel setKeyStoreHash(final String keyStoreHash) {
        this.keyStoreHash = keyStoreHash;
        return this;
    }

    public int getMaxPinFailures() {
        return maxPinFailures;
    }

    public MirovelClientConfigModel setMaxPinFailures(final int maxPinFailures) {
        this.maxPinFailures = maxPinFailures;
        return this;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public MirovelClientConfigModel setAppSecret(final String appSecret) {
        this.appSecret = appSecret;
        return this;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public MirovelClientConfigModel setDeviceName(final String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public String getAppScheme() {
        return appScheme;
    }

    public MirovelClientConfigModel setAppScheme(final String appScheme) {
        this.appScheme = appScheme;
        return this;
    }

    public boolean shouldGetIdToken() {
        return getIdToken;
    }

    public MirovelClientConfigModel setGetIdToken(final boolean getIdToken) {
        this.getIdToken = getIdToken;
        return this;
    }
}
