/*
 * Runs a device enrollment as a chain of three asynchronous Retrofit calls. enroll posts the init
 * request. InitEnrollmentCallback then generates a key pair and sends its public key.
 * PublicKeyCallback stores the server's public key and the key pair, then posts the
 * acknowledgement, and AcknowledgeCallback reports success. Every request carries a Basic
 * Authorization header rebuilt from the ClientManager credentials at the moment of the call.
 * Failures pass through parseError and dispatchError, which end in at most one handler callback,
 * except that one init error code re-authorizes and restarts enroll; string constants come from
 * decode at run time.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.mirovel.mobile.sdk.android.library.handlers.AuthorizationInitializer;
import com.mirovel.mobile.sdk.android.library.handlers.EnrollmentAuthorizationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;
import com.mirovel.mobile.sdk.android.library.model.entity.EnrollmentError;
import com.mirovel.mobile.sdk.android.library.model.entity.HandshakeResponse;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Header;
import retrofit.http.POST;

import unnamed.EnrolledKeyPair;
import unnamed.EnrollmentKeyGenerator;
import unnamed.HeaderBuilder;
import unnamed.HttpClientProvider;
import unnamed.StringStorage;

/**
 * Enrollment client for the three form-encoded endpoints in EnrollmentService. Each request
 * authenticates with a Basic header rebuilt from the client credentials.
 */
public final class EnrollmentManager {

    // Encoded table from which decode() rebuilds the string constants.
    static final byte[] ENCODED_STRINGS =
            {77, 83, -4, 22, 7, -5, -6, 7, 4, -23, 10, -8, 18, -28, 15, -17, 6, 7, 11, -12, 12, -5, -8,
                    -7, -16, 11, 2, -19, 11, -21, 15, 3, -21, 8, -5, -8, -6, 10, -8, 18, -4, -2, 2, -4, -2, 3, -3, -11, 0, 0, 3,
                    -7, -27, -11, 7, -7, 24, 18, -8, -4, -2, 0, -4, -2, 1, -1, -20, 28, -22, -8, 18, 4, -24, -7, -1, 7, 4, -13,
                    9, 3, -4, -2, -1, -4, -2, -2};
    /**
     * Retrofit proxy built once in the constructor; every endpoint call goes through it with a
     * callback, so no call here blocks the caller.
     */
    final EnrollmentService api;
    /**
     * Serves both the hasPin check in enroll and the authorize calls that precede or retry an
     * enrollment.
     */
    final AuthorizationManager authorizer;
    final ClientManager clientManager;
    /**
     * Used here only to open StringStorage instances.
     */
    final Context context;

    private final AuthenticationHelper authenticationHelper;

    public EnrollmentManager(final MirovelClientConfigModel configModel, final ClientManager clientManager, final AuthenticationHelper authenticationHelper,
                final AuthorizationManager authorizer, final Context context) {
        this.clientManager = clientManager;
        this.authenticationHelper = authenticationHelper;
        this.authorizer = authorizer;
        this.context = context;

        final OkClient client = HttpClientProvider.getClient();

        // LogLevel.NONE keeps Retrofit from logging requests, whose headers and fields carry the
        // Basic credentials and the access token.
        final RestAdapter restAdapter = new RestAdapter.Builder().setClient(client)
                .setEndpoint(configModel.getBaseUrl())
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();

        api = restAdapter.create(EnrollmentService.class);
    }

    /**
     * Without a PIN this first runs authorization, and its success handler calls enroll again,
     * which checks hasPin anew before posting the init request.
     */
    public final void enroll(final String pushToken, final String[] scopes, final
    MirovelMobileAuthEnrollmentHandler enrollmentHandler,
                             final AuthorizationInitializer initAuthorizationHandler) {
        if (authorizer.hasPin()) {
            final String accessToken = authenticationHelper.getAccessToken();

            final ClientCredentials credentials = clientManager.getCredentials();
            // This header chain is repeated in sendPublicKey, acknowledge and PublicKeyCallback.success.
            // Keep all copies built from the same client id and secret.
            final String basicAuthHeader = new HeaderBuilder().setClientId(credentials.getClientId())
                    .setClientSecret(credentials.getClientSecret())
                    .build();

            // The callback carries scopes, push token and initializer because its failure path may
            // need them to re-authorize and call enroll again.
            api.initEnrollment(basicAuthHeader, accessToken, pushToken, decode(ENCODED_STRINGS[10], 65, ENCODED_STRINGS[14])
                    , new InitEnrollmentCallback(this, enrollmentHandler, scopes, pushToken, initAuthorizationHandler));
        } else {
            authorizer.authorize(scopes, new EnrollmentAuthorizationHandler(enrollmentHandler) {
                @Override
                public final void authorizationSuccess() {
                    enroll(pushToken, scopes, enrollmentHandler, initAuthorizationHandler);
                }
            }, initAuthorizationHandler);
        }
    }

    /**
     * Returns null after it has itself called enrollmentError: when there is no response (a
     * network failure), when the status is above 409 (for example 500), or when the body does not
     * parse as EnrollmentError. For 400, 401 or 409 the parsed body is returned, and callers must
     * dispatch only on non-null so the handler never hears twice.
     */
    static EnrollmentError parseError(final RetrofitError error,
            final MirovelMobileAuthEnrollmentHandler enrollmentHandler) {
        if (error.getResponse() == null || error.getResponse().getStatus() > 409) {
            enrollmentHandler.enrollmentError();
        } else {
            try {
                // A body that does not match the converter surfaces as a RuntimeException, caught
                // below and reported as a generic error.
                return (EnrollmentError) error.getBodyAs(
                        EnrollmentError.class);
            } catch (final RuntimeException parseEx) {
                enrollmentHandler.enrollmentError();
            }
        }

        return null;
    }

    /**
     * Compares the error code against five decoded constants in order, and the first match picks
     * the callback. Calling equals on the constant means a null code in errorEntity does not throw
     * but falls through to enrollmentError; errorEntity itself must be non-null.
     */
    static void dispatchError(final MirovelMobileAuthEnrollmentHandler enrollmentHandler,
            final EnrollmentError errorEntity) {
        if (decode(-ENCODED_STRINGS[77], ENCODED_STRINGS[48], ENCODED_STRINGS[48]).equals(errorEntity.getError())) {
            enrollmentHandler.enrollmentError();
        } else if (decode(-ENCODED_STRINGS[77], ENCODED_STRINGS[31], ENCODED_STRINGS[48]).equals(errorEntity.getError())) {
            enrollmentHandler.enrollmentInvalidRequest();
        } else if (decode(-ENCODED_STRINGS[77], -ENCODED_STRINGS[29], ENCODED_STRINGS[48]).equals(errorEntity.getError())) {
            enrollmentHandler.enrollmentInvalidClientCredentials();
        } else if (decode(-ENCODED_STRINGS[77], 40, ENCODED_STRINGS[48]).equals(errorEntity.getError())) {
            enrollmentHandler.enrollmentDeviceAlreadyEnrolled();
        } else if (decode(-ENCODED_STRINGS[77], 43, ENCODED_STRINGS[48]).equals(errorEntity.getError())) {
            enrollmentHandler.enrollmentUserAlreadyEnrolled();
        } else {
            enrollmentHandler.enrollmentError();
        }
    }

    public final EnrolledKeyPair loadKeyPair() {
        // Same decode arguments as openStorage and PublicKeyCallback.success, so all three open the
        // same storage.
        final StringStorage store = new StringStorage(context, decode(ENCODED_STRINGS[31], 37, 61));
        // Reads the stored JSON back into an EnrolledKeyPair through the class-typed get.
        return store.get(decode(ENCODED_STRINGS[26], ENCODED_STRINGS[26] | 77, 49), EnrolledKeyPair.class);
    }

    public final byte[] loadKeyBytes() {
        final StringStorage store = new StringStorage(context, decode(ENCODED_STRINGS[31], 37, 61));
        final String keyBase64Enc = store.get(decode(ENCODED_STRINGS[48], ENCODED_STRINGS[48] | 59, 65), (String) null);
        // Uses the same URL_SAFE and NO_WRAP flags that sendPublicKey uses to encode the public
        // key.
        return Base64.decode(keyBase64Enc, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Second step, run from InitEnrollmentCallback.success. The private key is protected with the
     * client secret, so reading it later needs that same secret. The key pair is passed into
     * PublicKeyCallback, so nothing is stored unless the server accepts the public key.
     */
    static void sendPublicKey(final EnrollmentManager client,
                              final HandshakeResponse handshake,
                              final MirovelMobileAuthEnrollmentHandler enrollmentHandler) {
        final ClientCredentials credentials = client.clientManager.getCredentials();
        final String basicAuthHeader = new HeaderBuilder().setClientId(credentials.getClientId())
                .setClientSecret(credentials.getClientSecret())
                .build();
        // The client secret is handed over as a char array.
        final EnrolledKeyPair keyPair = EnrollmentKeyGenerator.generateKeyPair(decode(ENCODED_STRINGS[64], ENCODED_STRINGS[12], 32),
                credentials.getClientSecret().toCharArray());
        // URL_SAFE swaps '+' and '/' for '-' and '_', and NO_WRAP drops line breaks, so the key
        // can go into a form field as one token.
        final String appPublicKey = Base64.encodeToString(keyPair.getPublicKey(), Base64.URL_SAFE | Base64.NO_WRAP);
        // The identifier from the init handshake ties this request to that enrollment.
        client.api.requestPublicKey(basicAuthHeader, handshake.getIdentifier(), appPublicKey,
                new PublicKeyCallback(client, keyPair, handshake, enrollmentHandler));
    }

    /**
     * A null from parseError means the failure was already reported, so nothing more happens here.
     */
    static void handleInitEnrollmentFailure(final EnrollmentManager client, final RetrofitError error,
                                            final MirovelMobileAuthEnrollmentHandler enrollmentHandler,
                                            final String[] scopes, final String pushToken,
                                            final AuthorizationInitializer initAuthorizationHandler) {
        final EnrollmentError errorEntity =
                parseError(error, enrollmentHandler);

        if (errorEntity != null) {
            // This one error code triggers re-authorization and a retry through ReauthorizationHandler
            // instead of a report. The return keeps dispatchError from firing a second callback.
            if (decode(-ENCODED_STRINGS[77], ENCODED_STRINGS[56], ENCODED_STRINGS[48]).equals(errorEntity.getError())) {
                // enrollmentHandler is passed twice, as the handler for ReauthorizationHandler's
                // superclass and as the handler for the retried enroll call.
                client.authorizer.authorize(scopes, new ReauthorizationHandler(client, enrollmentHandler, pushToken, scopes,
                        enrollmentHandler, initAuthorizationHandler), initAuthorizationHandler);
                return;
            }
            dispatchError(enrollmentHandler, errorEntity);
        }
    }

    /**
     * Opens the same storage as loadKeyPair and PublicKeyCallback.success, because the decode
     * arguments match.
     */
    static StringStorage openStorage(final EnrollmentManager client) {
        return new StringStorage(client.context, decode(ENCODED_STRINGS[31], 37, 61));
    }

    /**
     * Builds the same acknowledgement request that PublicKeyCallback.success sends inline.
     */
    static void acknowledge(final EnrollmentManager client, final String identifier,
                            final MirovelMobileAuthEnrollmentHandler enrollmentHandler) {
        final ClientCredentials credentials = client.clientManager.getCredentials();
        final String basicAuthHeader = new HeaderBuilder().setClientId(credentials.getClientId())
                .setClientSecret(credentials.getClientSecret())
                .build();
        client.api.acknowledgeEnrollment(basicAuthHeader, identifier, new AcknowledgeCallback(client, enrollmentHandler));
    }

    /**
     * Failure path for the acknowledgement. Unlike the init failure path, no error code here leads
     * to re-authorization.
     */
    static void handleEnrollmentFailure(final RetrofitError error,
                                        final MirovelMobileAuthEnrollmentHandler enrollmentHandler) {
        final EnrollmentError errorEntity =
                parseError(error, enrollmentHandler);

        if (errorEntity != null) {
            dispatchError(enrollmentHandler, errorEntity);
        }
    }

    // Rebuilds a string constant from ENCODED_STRINGS.
    static String decode(int lengthOffset, int indexOffset, int start) {
        // The output has 17 - lengthOffset bytes, so lengthOffset must be at most 16. The first
        // byte is start + 50, and each later byte adds table[index] + 2 to the running value, with
        // index starting at 83 - indexOffset. With lengthOffset 14 the bytes are start+50, then
        // that plus table[83-indexOffset]+2, then that plus table[84-indexOffset]+2.
        int index = 83 - indexOffset;
        int value = start + 50;
        byte[] table = EnrollmentManager.ENCODED_STRINGS;
        byte[] out = new byte[17 - lengthOffset];
        int last = out.length - 1;
        int pos = -1;
        while (true) {
            pos++;
            out[pos] = (byte) value;
            if (pos == last) {
                // The hibyte constructor turns each byte into one char with a zero high byte.
                // Interning lets callers compare the result with equals.
                return new String(out, 0).intern();
            }
            // value is an int; only its low 8 bits survive the byte cast above, so an overflow
            // past 127 wraps.
            value = value + table[index] + 2;
            index++;
        }
    }

    /**
     * In Retrofit 1, void methods that take a Callback run asynchronously, and on Android their
     * callbacks are delivered on the main thread.
     */
    interface EnrollmentService {
        @POST("/oauth/enrollment/init")
        @FormUrlEncoded
        void initEnrollment(@Header("Authorization") String basicAuthHeader,
                            @Field("access_token") String accessToken,
                            @Field("push_token") String pushToken,
                            @Field("platform") String platform,
                            Callback<HandshakeResponse> response);

        @POST("/oauth/enrollment/publickey")
        @FormUrlEncoded
        void requestPublicKey(@Header("Authorization") String basicAuthHeader,
                              @Field("identifier") String identifier,
                              @Field("app_public_key") String appPublicKey,
                              Callback<HandshakeResponse> response);

        /**
         * The acknowledgement body is not parsed; the raw Response only signals success.
         */
        @POST("/oauth/enrollment/acknowledge")
        @FormUrlEncoded
        void acknowledgeEnrollment(@Header("Authorization") String basicAuthHeader,
                                   @Field("identifier") String identifier,
                                   Callback<Response> response);
    }

    /**
     * Callback for the enrollment init. On success the app's public key is sent; a failure may
     * re-authorize and retry.
     */
    static final class InitEnrollmentCallback implements Callback<HandshakeResponse> {

        /**
         * These fields keep the inputs of the original enroll call so a failure can re-authorize
         * and repeat it unchanged.
         */
        final EnrollmentManager enrollmentClient;
        final MirovelMobileAuthEnrollmentHandler handler;
        final String[] scopes;
        final String pushToken;
        final AuthorizationInitializer initAuthorizationHandler;

        InitEnrollmentCallback(final EnrollmentManager enrollmentClient, final MirovelMobileAuthEnrollmentHandler handler, final String[] scopes,
               final String pushToken, final AuthorizationInitializer initAuthorizationHandler) {
            this.enrollmentClient = enrollmentClient;
            this.handler = handler;
            this.scopes = scopes;
            this.pushToken = pushToken;
            this.initAuthorizationHandler = initAuthorizationHandler;
        }

        @Override
        public final void success(final HandshakeResponse handshake, final Response response) {
            EnrollmentManager.sendPublicKey(enrollmentClient, handshake, handler);
        }

        @Override
        public final void failure(final RetrofitError error) {
            EnrollmentManager.handleInitEnrollmentFailure(enrollmentClient, error, handler, scopes, pushToken, initAuthorizationHandler);
        }
    }

    static final class PublicKeyCallback implements Callback<HandshakeResponse> {

        // Encoded table from which decode() rebuilds the string constants.
        private static final byte[] ENCODED_STRINGS = {106, -24, 75, 46, 12, 0, -1, 12, 9, -18, 15, -3, 23, -23, 20, -12,
                11, 12, -11, 16, 7, -14, 16, -16, 20, 8, -16, 13, 0, -3, -1, 15, -3, 23};
        private static int seed = 71;

        final MirovelMobileAuthEnrollmentHandler handler;
        final HandshakeResponse handshake;
        final EnrollmentManager enrollmentClient;
        final EnrolledKeyPair keyPair;

        PublicKeyCallback(final EnrollmentManager enrollmentClient, final EnrolledKeyPair keyPair,
               final HandshakeResponse handshake,
               final MirovelMobileAuthEnrollmentHandler handler) {
            this.enrollmentClient = enrollmentClient;
            this.keyPair = keyPair;
            this.handshake = handshake;
            this.handler = handler;
        }

        @Override
        public final void success(final HandshakeResponse identifierResp,
                                  final Response response) {
            // Same storage name as EnrollmentManager.openStorage, because the decode arguments are identical.
            final StringStorage store = new StringStorage(enrollmentClient.context, EnrollmentManager.decode(EnrollmentManager.ENCODED_STRINGS[31], 37, 61));

            // Both values are written before the acknowledgement is sent, so a failed
            // acknowledgement leaves them in storage.
            store.put(decode(ENCODED_STRINGS[5], ENCODED_STRINGS[5], ENCODED_STRINGS[5]).intern(),
                    identifierResp.getServerPublicKey());

            store.put(decode(-ENCODED_STRINGS[6], -ENCODED_STRINGS[6], -ENCODED_STRINGS[6]).intern(),
                    new Gson().toJson(keyPair));

            final ClientCredentials credentials = enrollmentClient.clientManager.getCredentials();
            final String basicAuthHeader = new HeaderBuilder().setClientId(credentials.getClientId())
                                                     .setClientSecret(credentials.getClientSecret())
                                                     .build();

            // Acknowledges with the identifier of the init handshake captured in the constructor,
            // not with identifierResp.
            enrollmentClient.api.acknowledgeEnrollment(basicAuthHeader, handshake.getIdentifier(), new AcknowledgeCallback(enrollmentClient,
                    handler));
        }

        @Override
        public final void failure(final RetrofitError error) {
            // Unlike the init failure, no error code here leads to re-authorization.
            final EnrollmentError errorEntity = EnrollmentManager.parseError(error, handler);

            if (errorEntity != null) {
                EnrollmentManager.dispatchError(handler, errorEntity);
            }
        }

        // Rebuilds a string constant from ENCODED_STRINGS.
        private static String decode(int lengthOffset, int indexOffset, int start) {
            // Same running-sum scheme as EnrollmentManager.decode with other constants: length 17
            // - 2*lengthOffset, first byte 115 - start*16, index starting at 18 - indexOffset*14,
            // and each step adding table[index] - 3. For lengthOffset 7 there are 3 bytes.
            int index = 18 - indexOffset * 14;
            int value = 115 - (start << 4);
            byte[] table = ENCODED_STRINGS;
            byte[] out = new byte[17 - 2 * lengthOffset];
            int last = out.length - 1;
            int pos = -1;
            while (true) {
                pos++;
                out[pos] = (byte) value;
                if (pos == last) {
                    // This result is not interned, which is why the callers in success intern it.
                    return new String(out, 0);
                }
                value = value + table[index] - 3;
                index++;
            }
        }
    }

    /**
     * Callback for the enrollment acknowledgement, the last step of the enrollment.
     */
    static final class AcknowledgeCallback implements Callback<Response> {

        final MirovelMobileAuthEnrollmentHandler handler;

        AcknowledgeCallback(final EnrollmentManager enrollmentClient, final MirovelMobileAuthEnrollmentHandler handler) {
            this.handler = handler;
        }

        @Override
        public final void success(final Response result, final Response response) {
            // The only place enrollmentSuccess is called, so success is reported only after all
            // three requests succeeded.
            handler.enrollmentSuccess();
        }

        @Override
        public final void failure(final RetrofitError error) {
            EnrollmentManager.handleEnrollmentFailure(error, handler);
        }
    }

    /**
     * Re-enters the enrollment once the re-authorization succeeded.
     */
    static final class ReauthorizationHandler extends EnrollmentAuthorizationHandler {

        /**
         * Created by handleInitEnrollmentFailure for the error code that triggers
         * re-authorization.
         */
        final EnrollmentManager enrollmentClient;
        final MirovelMobileAuthEnrollmentHandler handler;
        final String pushToken;
        final String[] scopes;
        final AuthorizationInitializer initAuthorizationHandler;

        ReauthorizationHandler(final EnrollmentManager enrollmentClient, final MirovelMobileAuthEnrollmentHandler errorHandler, final String pushToken,
               final String[] scopes, final MirovelMobileAuthEnrollmentHandler handler, final AuthorizationInitializer initAuthorizationHandler) {
            // The superclass receives the same handler that is later passed to enroll.
            super(errorHandler);
            this.enrollmentClient = enrollmentClient;
            this.handler = handler;
            this.pushToken = pushToken;
            this.scopes = scopes;
            this.initAuthorizationHandler = initAuthorizationHandler;
        }

        @Override
        public final void authorizationSuccess() {
            // Restarts the whole enrollment from enroll, with a new init request and a new key
            // pair.
            enrollmentClient.enroll(pushToken, scopes, handler, initAuthorizationHandler);
        }
    }
}
