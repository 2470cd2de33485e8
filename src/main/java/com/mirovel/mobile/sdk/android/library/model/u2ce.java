package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;
import android.util.Base64;

import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.handlers.u2bc;
import com.mirovel.mobile.sdk.android.library.handlers.u2ca;
import com.mirovel.mobile.sdk.android.library.model.entity.u2bb;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Header;
import retrofit.http.POST;

import unnamed.HeaderBuilder;
import unnamed.StringStorage;
import unnamed.u2cd;

/**
 * Enrollment client for the three form-encoded endpoints in EnrollmentService. Each request
 * authenticates with a Basic header rebuilt from the current session token.
 */
public final class u2ce {

    // Encoded table from which decode() rebuilds the string constants.
    static final byte[] ENCODED_STRINGS =
            {77, 83, -4, 22, 7, -5, -6, 7, 4, -23, 10, -8, 18, -28, 15, -17, 6, 7, 11, -12, 12, -5, -8,
                    -7, -16, 11, 2, -19, 11, -21, 15, 3, -21, 8, -5, -8, -6, 10, -8, 18, -4, -2, 2, -4, -2, 3, -3, -11, 0, 0, 3,
                    -7, -27, -11, 7, -7, 24, 18, -8, -4, -2, 0, -4, -2, 1, -1, -20, 28, -22, -8, 18, 4, -24, -7, -1, 7, 4, -13,
                    9, 3, -4, -2, -1, -4, -2, -2};
    final EnrollmentService api;
    final u2cf authorizer;
    final ClientManager session;
    final Context context;

    private final AuthenticationHelper deviceInfo;

    public u2ce(final MirovelClientConfigModel configModel, final ClientManager session, final AuthenticationHelper deviceInfo,
                final u2cf authorizer, final Context context) {
        this.session = session;
        this.deviceInfo = deviceInfo;
        this.authorizer = authorizer;
        this.context = context;

        final OkClient client = u2cd.getClient();

        // With LogLevel.NONE Retrofit logs nothing, so the Authorization header and the token
        // fields never reach the log.
        final RestAdapter restAdapter = new RestAdapter.Builder().setClient(client)
                .setEndpoint(configModel.getBaseUrl())
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();

        api = restAdapter.create(EnrollmentService.class);
    }

    public final void enroll(final String pushToken, final String[] scopes, final
    MirovelMobileAuthEnrollmentHandler enrollmentHandler,
                             final u2bc initAuthorizationHandler) {
        // If this check fails, authorization with the same scopes runs first. Its success
        // re-enters enroll with unchanged arguments, so the check is made again before any request
        // is sent.
        if (authorizer.hasPin()) {
            final String accessToken = deviceInfo.getAccessToken();

            final u2bb authToken = session.getCredentials();
            // This header chain is repeated in sendPublicKey, acknowledge and u2ce$3.success. Keep
            // all copies built from the same two token values.
            final String basicAuthHeader = new HeaderBuilder().setFirst(authToken.ʻ())
                    .setSecond(authToken.ʼ())
                    .build();

            api.initEnrollment(basicAuthHeader, accessToken, pushToken, decode(ENCODED_STRINGS[10], 65, ENCODED_STRINGS[14])
                    , new u2ce$2(this, enrollmentHandler, scopes, pushToken, initAuthorizationHandler));
        } else {
            authorizer.authorize(scopes, new u2ca(enrollmentHandler) {
                @Override
                public final void authorizationSuccess() {
                    enroll(pushToken, scopes, enrollmentHandler, initAuthorizationHandler);
                }
            }, initAuthorizationHandler);
        }
    }

    /**
     * Returns null only after it has already reported enrollmentError, so callers must dispatch
     * only a non-null result. No response or a status above 409 counts as a generic failure. Only
     * statuses up to 409 have their body parsed.
     */
    static com.mirovel.mobile.sdk.android.library.model.entity.u2cf parseError(final RetrofitError error,
            final MirovelMobileAuthEnrollmentHandler enrollmentHandler) {
        if (error.getResponse() == null || error.getResponse().getStatus() > 409) {
            enrollmentHandler.enrollmentError();
        } else {
            try {
                return (com.mirovel.mobile.sdk.android.library.model.entity.u2cf) error.getBodyAs(
                        com.mirovel.mobile.sdk.android.library.model.entity.u2cf.class);
            } catch (final RuntimeException parseEx) {
                enrollmentHandler.enrollmentError();
            }
        }

        return null;
    }

    /**
     * Exactly one handler callback fires per call. A null or unknown error code falls through to
     * enrollmentError, the same callback as the first code. errorEntity itself must not be null.
     */
    static void dispatchError(final MirovelMobileAuthEnrollmentHandler enrollmentHandler,
            final com.mirovel.mobile.sdk.android.library.model.entity.u2cf errorEntity) {
        if (decode(-ENCODED_STRINGS[77], ENCODED_STRINGS[48], ENCODED_STRINGS[48]).equals(errorEntity.ˊ())) {
            enrollmentHandler.enrollmentError();
        } else if (decode(-ENCODED_STRINGS[77], ENCODED_STRINGS[31], ENCODED_STRINGS[48]).equals(errorEntity.ˊ())) {
            enrollmentHandler.enrollmentInvalidRequest();
        } else if (decode(-ENCODED_STRINGS[77], -ENCODED_STRINGS[29], ENCODED_STRINGS[48]).equals(errorEntity.ˊ())) {
            enrollmentHandler.enrollmentInvalidClientCredentials();
        } else if (decode(-ENCODED_STRINGS[77], 40, ENCODED_STRINGS[48]).equals(errorEntity.ˊ())) {
            enrollmentHandler.enrollmentDeviceAlreadyEnrolled();
        } else if (decode(-ENCODED_STRINGS[77], 43, ENCODED_STRINGS[48]).equals(errorEntity.ˊ())) {
            enrollmentHandler.enrollmentUserAlreadyEnrolled();
        } else {
            enrollmentHandler.enrollmentError();
        }
    }

    public final unnamed.u2ce loadKeyPair() {
        // Same decode arguments as openStorage and u2ce$3.success, so all three open the same
        // storage.
        final StringStorage store = new StringStorage(context, decode(ENCODED_STRINGS[31], 37, 61));
        return store.get(decode(ENCODED_STRINGS[26], ENCODED_STRINGS[26] | 77, 49), unnamed.u2ce.class);
    }

    public final byte[] loadKeyBytes() {
        final StringStorage store = new StringStorage(context, decode(ENCODED_STRINGS[31], 37, 61));
        final String keyBase64Enc = store.get(decode(ENCODED_STRINGS[48], ENCODED_STRINGS[48] | 59, 65), (String) null);
        // Decoding flags must match those used to encode app_public_key in sendPublicKey.
        return Base64.decode(keyBase64Enc, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    static void sendPublicKey(final u2ce client,
                              final com.mirovel.mobile.sdk.android.library.model.entity.u2cb handshake,
                              final MirovelMobileAuthEnrollmentHandler enrollmentHandler) {
        final u2bb authToken = client.session.getCredentials();
        final String basicAuthHeader = new HeaderBuilder().setFirst(authToken.ʻ())
                .setSecond(authToken.ʼ())
                .build();
        // The second token value is handed over as a char array.
        final unnamed.u2ce keyPair = unnamed.aux.ˊ(decode(ENCODED_STRINGS[64], ENCODED_STRINGS[12], 32),
                authToken.ʼ().toCharArray());
        // URL-safe and unwrapped so the key travels in one form field with no '+', '/' or line
        // breaks.
        final String appPublicKey = Base64.encodeToString(keyPair.ˋ(), Base64.URL_SAFE | Base64.NO_WRAP);
        client.api.requestPublicKey(basicAuthHeader, handshake.ˋ(), appPublicKey,
                new u2ce$3(client, keyPair, handshake, enrollmentHandler));
    }

    static void handleInitEnrollmentFailure(final u2ce client, final RetrofitError error,
                                            final MirovelMobileAuthEnrollmentHandler enrollmentHandler,
                                            final String[] scopes, final String pushToken,
                                            final u2bc initAuthorizationHandler) {
        final com.mirovel.mobile.sdk.android.library.model.entity.u2cf errorEntity =
                parseError(error, enrollmentHandler);

        if (errorEntity != null) {
            // This one error code triggers re-authorization and a retry through u2ce$5 instead of
            // a report. The return keeps dispatchError from firing a second callback.
            if (decode(-ENCODED_STRINGS[77], ENCODED_STRINGS[56], ENCODED_STRINGS[48]).equals(errorEntity.ˊ())) {
                client.authorizer.authorize(scopes, new u2ce$5(client, enrollmentHandler, pushToken, scopes,
                        enrollmentHandler, initAuthorizationHandler), initAuthorizationHandler);
                return;
            }
            dispatchError(enrollmentHandler, errorEntity);
        }
    }

    static StringStorage openStorage(final u2ce client) {
        return new StringStorage(client.context, decode(ENCODED_STRINGS[31], 37, 61));
    }

    static void acknowledge(final u2ce client, final String identifier,
                            final MirovelMobileAuthEnrollmentHandler enrollmentHandler) {
        final u2bb authToken = client.session.getCredentials();
        final String basicAuthHeader = new HeaderBuilder().setFirst(authToken.ʻ())
                .setSecond(authToken.ʼ())
                .build();
        client.api.acknowledgeEnrollment(basicAuthHeader, identifier, new u2ce$4(client, enrollmentHandler));
    }

    static void handleEnrollmentFailure(final RetrofitError error,
                                        final MirovelMobileAuthEnrollmentHandler enrollmentHandler) {
        final com.mirovel.mobile.sdk.android.library.model.entity.u2cf errorEntity =
                parseError(error, enrollmentHandler);

        if (errorEntity != null) {
            dispatchError(enrollmentHandler, errorEntity);
        }
    }

    // Rebuilds a string constant from ENCODED_STRINGS.
    static String decode(int lengthOffset, int indexOffset, int start) {
        int index = 83 - indexOffset;
        int value = start + 50;
        byte[] table = u2ce.ENCODED_STRINGS;
        byte[] out = new byte[17 - lengthOffset];
        int last = out.length - 1;
        int pos = -1;
        while (true) {
            pos++;
            out[pos] = (byte) value;
            if (pos == last) {
                return new String(out, 0).intern();
            }
            value = value + table[index] + 2;
            index++;
        }
    }

    /**
     * Every method returns void and takes a Callback, so Retrofit runs it asynchronously and
     * reports only through the callback.
     */
    interface EnrollmentService {
        @POST("/oauth/enrollment/init")
        @FormUrlEncoded
        void initEnrollment(@Header("Authorization") String basicAuthHeader,
                            @Field("access_token") String accessToken,
                            @Field("push_token") String pushToken,
                            @Field("platform") String platform,
                            Callback<com.mirovel.mobile.sdk.android.library.model.entity.u2cb> response);

        @POST("/oauth/enrollment/publickey")
        @FormUrlEncoded
        void requestPublicKey(@Header("Authorization") String basicAuthHeader,
                              @Field("identifier") String identifier,
                              @Field("app_public_key") String appPublicKey,
                              Callback<com.mirovel.mobile.sdk.android.library.model.entity.u2cb> response);

        @POST("/oauth/enrollment/acknowledge")
        @FormUrlEncoded
        void acknowledgeEnrollment(@Header("Authorization") String basicAuthHeader,
                                   @Field("identifier") String identifier,
                                   Callback<Response> response);
    }
}
