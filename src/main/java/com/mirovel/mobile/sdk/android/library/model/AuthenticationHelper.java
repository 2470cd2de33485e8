/*
 * Keeps the user and client OAuth tokens in memory and obtains, refreshes and revokes them through
 * the Retrofit TokenService. Its calls report back through callbacks that first update userToken
 * or clientToken and then notify the caller's handler. saveToken moves the refresh value into a
 * PIN-protected PinTokenStore and readToken reads it back, while RefreshTokenLoader puts it into
 * userToken so refreshUserToken can send it. A PIN-failure counter lives in a StringStorage.
 * handleTokenError increments it on one OAuth error code and wipes stored data once the configured
 * maximum is reached; successful refreshes and saves reset it.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;
import android.util.Log;

import com.mirovel.mobile.sdk.android.library.handlers.ClientRegistrationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelTokenRequestHandler;
import com.mirovel.mobile.sdk.android.library.handlers.RevokeHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ScopeAndPinHelper;
import com.mirovel.mobile.sdk.android.library.handlers.TokenReadHandler;
import com.mirovel.mobile.sdk.android.library.handlers.TokenStorageHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.AuthorizationCodeRequest;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;
import com.mirovel.mobile.sdk.android.library.model.entity.OAuthError;
import com.mirovel.mobile.sdk.android.library.model.entity.TokenResponse;
import com.nimbusds.jose.JOSEObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;

import unnamed.CryptoHelper;
import unnamed.HeaderBuilder;
import unnamed.HttpClientProvider;
import unnamed.PinTokenStore;
import unnamed.ServiceContainer;
import unnamed.StringStorage;

public final class AuthenticationHelper {

    private static final byte[] ENCODED = {54, 72, -117, -11, 4, 12, 1, 1, -2, 8, 28, -22, -2, 48, -48, 3, 18, -5, 0, -1, 4,
            -2, -5, 24, -8, 6, 8, 8, -16, 16, -9, -1, 19, -11, 2, -2, -5, 24, -8, 6, 8, 8, -17, 19, -9, 2, 14, 10, -2,
            1, 8, 3, 4, 0, 1, 18, 4, 8, -5, -8, 20, -10, -3, 24, -18, -2, 12, 14, 10, 16, -17, 4, 15, -4, 0, 12, -14,
            24, 4, 8, -1, -6, 6, 7, -6, -3, -2, -5, 24, -8, 6, 8, 8, -5, -8, 20, -10, -3, 17, -49, 4, 15, 30, -31, 14,
            2, -4, 16, 2, -9, 16, -11, 14, 12, -18, 8, 7, 9, -6, 10, -2, 48, -48, 3, 18, -5, 0, -1, 4};
    private static int seed = 242;

    private final TokenService tokenService;

    /**
     * Last JWT object parsed from a user token's ID token; written only in handleUserToken.
     */
    private JOSEObject joseObject;

    /* package */TokenResponse userToken;
    /**
     * Set by fetchClientToken and dropped by both revoke methods.
     */
    private TokenResponse clientToken;
    private final MirovelClientConfigModel config;
    /**
     * Holds the PIN-failure counter under a decoded key; the store's own name is decoded in the
     * constructor.
     */
    private final StringStorage pinStorage;
    private final JwtHandler joseProcessor;
    private final Context context;

    public final boolean hasUserToken() {
        return userToken != null && userToken.getAccessToken() != null;
    }

    public final boolean hasClientToken() {
        return clientToken != null && clientToken.getAccessToken() != null;
    }

    public final boolean hasUserTokenOrStoredData() {
        // True when only a refresh value is in memory, as after RefreshTokenLoader. Otherwise it
        // falls back to hasStoredData, which opens the PinTokenStore.
        return (userToken != null && userToken.getRefreshToken() != null) || hasStoredData();
    }

    public final String getAccessToken() {
        if (userToken != null) {
            return userToken.getAccessToken();
        }
        return null;
    }

    public final String getClientAccessToken() {
        if (clientToken != null) {
            return clientToken.getAccessToken();
        }
        return null;
    }

    public AuthenticationHelper(final MirovelClientConfigModel config, final JwtHandler joseProcessor, final Context context) {
        this.config = config;
        this.joseProcessor = joseProcessor;
        this.context = context;

        // Initialize retrofit service
        final OkClient httpClient = HttpClientProvider.getClient();
        // Log level NONE keeps Retrofit from logging requests, whose headers and fields carry
        // client credentials and tokens.
        final RestAdapter retrofitBuilder = new RestAdapter.Builder()
                .setClient(httpClient)
                .setEndpoint(config.getBaseUrl())
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();

        tokenService = retrofitBuilder.create(TokenService.class);
        final byte storageKey = ENCODED[9];
        // One table byte supplies both the length argument and, shifted left by two, the
        // first-char argument of decode.
        pinStorage = new StringStorage(context, decode(115, storageKey, storageKey << 2));
    }

    // Request a user token using the code flow
    public final void requestUserToken(final AuthorizationCodeRequest codeRequest, final ClientCredentials credentials, final MirovelTokenRequestHandler requestHandler) {
        // Client id and secret go in the Authorization header of every token and revoke request in
        // this class.
        final String authorizationHeader = new HeaderBuilder().setClientId(credentials.getClientId()).setClientSecret(credentials.getClientSecret()).build();

        tokenService.requestToken(authorizationHeader, codeRequest.getGrantType(),
                codeRequest.getCode(), codeRequest.getRedirectUri(),
                new Callback<TokenResponse>() {
                    @Override
                    public final void success(final TokenResponse token, final Response response) {
                        // userToken is set before handleUserToken because that method reads the ID
                        // token from it.
                        userToken = token;
                        handleUserToken(requestHandler);
                    }

                    @Override
                    public final void failure(RetrofitError error) {
                        handleTokenError(error, requestHandler);
                    }
                });
    }

    public final void refreshUserToken(final ClientCredentials credentials, final String grantType, final MirovelTokenRequestHandler requestHandler) {
        final String authorizationHeader = new HeaderBuilder().setClientId(credentials.getClientId()).setClientSecret(credentials.getClientSecret()).build();

        // userToken must already be non-null and hold a refresh value, for example after
        // RefreshTokenLoader ran; otherwise reading it fails before any request is sent.
        tokenService.requestToken(authorizationHeader, grantType,
                userToken.getRefreshToken(), new Callback<TokenResponse>() {
                    @Override
                    public final void success(final TokenResponse token, final Response response) {
                        // The failure counter is reset through the helper held by ServiceContainer
                        // before the token is replaced.
                        ServiceContainer.getAuthenticationHelper().resetPinFailures();

                        // The response replaces the whole token, so a response without a refresh
                        // value leaves none in memory.
                        userToken = token;
                        requestHandler.requestSuccess();
                    }

                    @Override
                    public final void failure(RetrofitError error) {
                        handleTokenError(error, requestHandler);
                    }
                });
    }

    public final void revokeClientTokens(final ClientCredentials credentials, final RevokeHandler requestHandler) {
        // Remove the user token and any stored data
        clearStorage();
        // Local state is cleared before the request, so it stays cleared whatever the server
        // answers.
        clientToken = null;

        final String authorizationHeader = new HeaderBuilder().setClientId(credentials.getClientId()).setClientSecret(credentials.getClientSecret()).build();

        tokenService.requestRevokeClientTokens(authorizationHeader, new Callback<Response>() {
            @Override
            public void success(final Response jsonObject, final Response response) {
                requestHandler.requestSuccess();
            }

            @Override
            public void failure(final RetrofitError error) {
                // A failed revocation is reported as success as well
                requestHandler.requestSuccess();
            }
        });
    }

    public final void revokeUserToken(final ClientCredentials credentials, final String tokenTypeHint, final RevokeHandler requestHandler) {
        // The current access token is the one sent for revocation
        final String accessToken = userToken != null ? userToken.getAccessToken() : null;

        // Drop the access token from memory; the refresh token is kept unless the hint matches
        if (userToken != null) {
            final byte first = ENCODED[5];
            final byte second = ENCODED[15];
            // The new token keeps the token type and the expiry and drops both the access value and
            // the JWT. The refresh value is dropped only when the hint matches.
            userToken = new TokenResponse
                    (userToken.getTokenType(), null,
                    decode(first, second, second | 0x20).equals(tokenTypeHint) ? null : userToken.getRefreshToken(),
                    userToken.getExpiresIn(), null);
        }
        // The client token is dropped too, whatever the hint.
        clientToken = null;

        final String authorizationHeader = new HeaderBuilder().setClientId(credentials.getClientId()).setClientSecret(credentials.getClientSecret()).build();

        // Sends the access token captured before userToken was replaced; it is null when there was
        // no user token.
        tokenService.requestRevoke(authorizationHeader, accessToken, tokenTypeHint, new Callback<Response>() {
            @Override
            public void success(final Response jsonObject, final Response response) {
                requestHandler.requestSuccess();
            }

            @Override
            public void failure(final RetrofitError error) {
                // Unlike client revocation, a failure here reaches requestError, though the local
                // tokens are already dropped.
                requestHandler.requestError();
            }
        });
    }

    // Clear any data currently known about the authentication
    final void clearStorage() {
        // Set before touching storage, so the in-memory token is gone even if clearing throws. The
        // failure counter is reset only when clear succeeds.
        userToken = null;

        PinTokenStore storage = new PinTokenStore(this.context);
        try {
            storage.clear();
            // Delete the PIN failures count as well
            resetPinFailures();
        }
        catch (Exception e) {
            // Exceptions are logged and not rethrown, so clearStorage always returns normally.
            Log.e(decode(ENCODED[60] + 1, ENCODED[18], ENCODED[18]), e.getMessage(), e);
        }
    }

    public final void saveToken(final char[] PIN, final TokenStorageHandler storageHandler) {
        // Store refresh token to storage
        try {
            PinTokenStore storage = new PinTokenStore(this.context);
            // userToken must be non-null with a refresh value, and any exception here, including
            // one from a null token, goes to storageError. After storing, only the PinTokenStore
            // holds the refresh value, so hasUserTokenOrStoredData then depends on hasStoredData.
            storage.store(PIN, userToken.getRefreshToken());

            // Remove the refresh token from memory
            userToken = new TokenResponse
                    (userToken.getTokenType(), userToken.getAccessToken(),
                    null,
                    userToken.getExpiresIn(), userToken.getIdToken());
            // Clear the PIN
            CryptoHelper.clear(PIN);

            // Register the login success, so it will reset the failures count
            resetPinFailures();

            // Notify the implementation
            storageHandler.storageSuccess();
        }
        catch (Exception e) {
            Log.e(decode(ENCODED[60] + 1, ENCODED[18], ENCODED[18]), e.getMessage(), e);
            storageHandler.storageError();
        }
    }

    public final void readToken(final char[] PIN, final TokenReadHandler readHandler) {
        // Read the user data from storage.
        try {
            PinTokenStore storage = new PinTokenStore(this.context);
            // userToken is not changed here. Passing a RefreshTokenLoader as readHandler is what
            // loads the value into memory.
            String refreshToken = storage.read(PIN);
            // Notify the implementation
            readHandler.readSuccess(refreshToken);
        }
        catch (Exception e) {
            // Any exception from opening or reading the store goes to readException instead of the
            // log.
            readHandler.readException(e);
        }
    }

    public final boolean hasStoredData() {
        try {
            PinTokenStore storage = new PinTokenStore(this.context);
            return storage.hasToken();
        }
        catch (Exception e) {
            Log.e(decode(ENCODED[60] + 1, ENCODED[18], ENCODED[18]), e.getMessage(), e);
            // A store that cannot be read counts as having no stored data.
            return false;
        }
    }

    private boolean registerPinFailure() {
        final byte first = ENCODED[18];
        final byte second = ENCODED[6];
        // A missing counter reads as 0, so the first failure stores 1.
        int pinFailureCount = pinStorage.getInt(decode(first, second, second | 0x20), 0) + 1;
        try {
            pinStorage.putInt(decode(first, second, second | 0x20), pinFailureCount);
        }
        catch (Exception e) {
            Log.e(decode(ENCODED[60] + 1, ENCODED[18], ENCODED[18]), e.getMessage(), e);
            // A failed write returns false, which handleTokenError treats like running out of
            // attempts and so clears storage.
            return false;
        }
        // Example with a maximum of 3: stored counts 1 and 2 return true, leaving 2 and 1
        // attempts, and count 3 returns false.
        if (pinFailureCount < config.getMaxPinFailures()) {
            // We still have some retries, registered failed attempt
            return true;
        }
        return false;
    }

    public final void resetPinFailures() {
        // Register the login success, so it will reset the failures count
        try {
            final byte first = ENCODED[18];
            final byte second = ENCODED[6];
            pinStorage.putInt(decode(first, second, second | 0x20), 0);
        }
        catch (Exception e) {
            Log.e(decode(ENCODED[60] + 1, ENCODED[18], ENCODED[18]), e.getMessage(), e);
        }
    }

    // Request a client token, registering the client first when required
    public final void requestClientToken(final String grantType, final String[] scopes,
            final MirovelTokenRequestHandler credentialsHandler) {
        // Registration runs first when needed, and the token fetch starts only from its success
        // callback. A registration failure ends in requestError with no fetch.
        if (ServiceContainer.getClientManager().needsRegistration()) {
            ServiceContainer.getClientManager().registerClient(new ClientRegistrationHandler() {
                @Override
                public void registrationSuccess() {
                    fetchClientToken(grantType, scopes, credentialsHandler);
                }

                @Override
                public void registrationError() {
                    credentialsHandler.requestError();
                }
            });
            return;
        }
        fetchClientToken(grantType, scopes, credentialsHandler);
    }

    private void fetchClientToken(final String grantType, final String[] scopes, final MirovelTokenRequestHandler credentialsHandler) {
        final String authorizationHeader = new HeaderBuilder().setClientId(ServiceContainer.getClientManager().getCredentials().getClientId())
                .setClientSecret(ServiceContainer.getClientManager().getCredentials().getClientSecret()).build();

        // Scopes are sent as one string joined by ScopeAndPinHelper.joinScopes.
        final String requestScopes = ScopeAndPinHelper.joinScopes(scopes);

        tokenService.requestClientToken(authorizationHeader,
                grantType,
                requestScopes,
                new Callback<TokenResponse>() {
                    @Override
                    public final void success(final TokenResponse token, final Response response) {
                        clientToken = token;
                        credentialsHandler.requestSuccess();
                    }

                    @Override
                    public final void failure(RetrofitError error) {
                        handleTokenError(error, credentialsHandler);
                    }
                });
    }

    // Decodes the JWT of the user token, if present, before reporting success
    private void handleUserToken(final MirovelTokenRequestHandler requestHandler) {
        // Without an ID token, success is reported at once; with one, success waits for the parse
        // listener.
        if (userToken.getIdToken() != null) {
            final JOSEObject joseObject = joseProcessor.parseJwt(userToken.getIdToken(), new JwtHandler.Listener() {
                @Override
                public void decoded(final JOSEObject joseObject, final Exception errorException) {
                    // The listener removes the JWT from userToken and reports success whether or
                    // not errorException is set.
                    removeJwt();
                    requestHandler.requestSuccess();
                }
            });

            this.joseObject = joseObject;

            // The returned object is saved right after parseJwt, independent of when the listener
            // fires.
            joseProcessor.saveJwt(joseObject);
            return;
        }
        requestHandler.requestSuccess();
    }

    // Maps a failed token request onto the handler callbacks
    private void handleTokenError(final RetrofitError error, final MirovelTokenRequestHandler requestHandler) {
        // A null error or one with no HTTP response, as on network failure, maps to the generic
        // requestError.
        if (error == null || error.getResponse() == null) {
            requestHandler.requestError();
            return;
        }

        switch (error.getResponse().getStatus()) {
            case 400:
                final OAuthError oAuthError =
                        (OAuthError) error.getBodyAs(
                                OAuthError.class);
                // Each known OAuth error string maps to its own callback and returns, and an
                // unknown string gets requestError. A body that cannot be read as OAuthError
                // breaks out and also ends in requestError.
                if (oAuthError != null) {
                    if (decode(seed & 0x16f, -ENCODED[17], 26).equals(oAuthError.getError())) {
                        requestHandler.requestErrorInvalidRequest();
                    }
                    else if (decode(33, ENCODED[15], 26).equals(oAuthError.getError())) {
                        // Only this error code counts as a PIN failure. When registerPinFailure
                        // returns true, it has already stored the incremented count.
                        if (registerPinFailure()) {
                            // We still have some retries
                            final byte first = ENCODED[18];
                            final byte second = ENCODED[6];
                            // Attempts left is the maximum minus the count just stored; for
                            // example, a maximum of 3 and a count of 1 gives 2.
                            int pinAttemptsLeft = config.getMaxPinFailures() - pinStorage.getInt(decode(first, second, second | 0x20), 0);
                            requestHandler.requestErrorInvalidGrant(pinAttemptsLeft);
                        }
                        else {
                            // Delete all stored data, since there are no PIN retries left
                            clearStorage();
                            // clearStorage also resets the counter to 0 when the store clears, so
                            // a later PIN starts with the full number of attempts.
                            requestHandler.requestErrorTooManyPinFailures();
                        }
                    }
                    else if (decode(51, ENCODED[117], 38).equals(oAuthError.getError())) {
                        requestHandler.requestErrorUnauthorizedClient();
                    }
                    else if (decode(84, ENCODED[15], 26).equals(oAuthError.getError())) {
                        requestHandler.requestErrorInvalidScope();
                    }
                    else if (decode(ENCODED[1], ENCODED[5], 38).equals(oAuthError.getError())) {
                        requestHandler.requestErrorInvalidGrantType();
                    }
                    else {
                        requestHandler.requestError();
                    }
                    return;
                }
                break;
            case 401:
                // A 401 maps straight to requestErrorNotAuthenticated without reading the body.
                requestHandler.requestErrorNotAuthenticated();
                return;
            default:
                break;
        }
        requestHandler.requestError();
    }

    // Keeps the user token but drops its JWT
    private void removeJwt() {
        // userToken must be non-null; every field except the ID token is carried over.
        userToken = new TokenResponse(userToken.getTokenType(), userToken.getAccessToken(), userToken.getRefreshToken(), userToken.getExpiresIn(), null);
    }

    // Builds a string from the encoded table
    private static String decode(final int start, final int length, final int first) {
        // index is incremented before each read, so the first table byte used is the one at 119 -
        // start. The first char is first+79, and each next one subtracts that byte and adds 3. The
        // result has length+10 chars and is interned.
        int index = 118 - start;
        int value = first + 79;
        final byte[] out = new byte[length + 10];
        int pos = 0;
        while (true) {
            index++;
            out[pos] = (byte) value;
            if (pos++ == out.length - 1) {
                return new String(out, 0).intern();
            }
            value = value - ENCODED[index] + 3;
        }
    }

    // Retrofit token endpoints
    interface TokenService {
        /**
         * Both requestToken overloads post to the same token endpoint. The five-argument one sends
         * a code and redirect URI, and the four-argument one sends a refresh token.
         */
        @FormUrlEncoded
        @POST("/oauth/token")
        void requestToken(@Header("Authorization") final String authHeader,
                @Field("grant_type") final String grantType,
                @Field("code") final String code,
                @Field("redirect_uri") final String redirectUri,
                final Callback<TokenResponse> callback);

        @FormUrlEncoded
        @POST("/oauth/token")
        void requestToken(@Header("Authorization") final String authHeader,
                @Field("grant_type") final String grantType,
                @Field("refresh_token") final String refreshToken,
                final Callback<TokenResponse> callback);

        @FormUrlEncoded
        @POST("/oauth/token")
        void requestClientToken(@Header("Authorization") final String authHeader,
                @Field("grant_type") final String grantType,
                @Field("scope") final String scope,
                final Callback<TokenResponse> callback);

        @FormUrlEncoded
        @POST("/oauth/revoke")
        void requestRevoke(@Header("Authorization") final String authHeader,
                @Field("token") final String token,
                @Field("token_type_hint") final String tokenTypeHint,
                final Callback<Response> callback);

        @POST("/oauth/revoke/client")
        @Headers("Content-Type: application/x-www-form-urlencoded; charset=UTF-8")
        void requestRevokeClientTokens(@Header("Authorization") final String authHeader,
                final Callback<Response> callback);
    }

    /**
     * Puts the token read under the PIN into memory as the refresh value, then hands on.
     */
    static final class RefreshTokenLoader implements TokenReadHandler {

        final AuthenticationHelper helper;
        final TokenReadHandler next;

        RefreshTokenLoader(final AuthenticationHelper helper, final TokenReadHandler next) {
            this.helper = helper;
            this.next = next;
        }

        @Override
        public final void readSuccess(final String refreshToken) {
            // Replaces any previous user token with one holding only the refresh value, which is
            // what refreshUserToken reads. Any access token or JWT in memory is lost.
            helper.userToken = new TokenResponse(null, null, refreshToken, null, null);
            next.readSuccess(refreshToken);
        }

        @Override
        public final void readException(final Exception exception) {
            // Failures pass through without touching userToken.
            next.readException(exception);
        }
    }
}
