package com.mirovel.mobile.sdk.android.library.model;

import com.google.gson.Gson;
import com.mirovel.mobile.sdk.android.library.handlers.MirovelMobileAuthEnrollmentHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import unnamed.HeaderBuilder;
import unnamed.StringStorage;

/**
 * Callback for the public-key request. On success it stores the returned identifier and the key
 * pair, then acknowledges. Failures are reported once through the shared parse and dispatch, with
 * no retry.
 */
final class u2ce$3 implements Callback<com.mirovel.mobile.sdk.android.library.model.entity.HandshakeResponse> {

    // Encoded table from which decode() rebuilds the string constants.
    private static final byte[] ENCODED_STRINGS = {106, -24, 75, 46, 12, 0, -1, 12, 9, -18, 15, -3, 23, -23, 20, -12,
            11, 12, -11, 16, 7, -14, 16, -16, 20, 8, -16, 13, 0, -3, -1, 15, -3, 23};
    private static int seed = 71;

    final MirovelMobileAuthEnrollmentHandler handler;
    final com.mirovel.mobile.sdk.android.library.model.entity.HandshakeResponse handshake;
    final EnrollmentManager enrollmentClient;
    final unnamed.EnrolledKeyPair keyPair;

    u2ce$3(final EnrollmentManager enrollmentClient, final unnamed.EnrolledKeyPair keyPair,
           final com.mirovel.mobile.sdk.android.library.model.entity.HandshakeResponse handshake,
           final MirovelMobileAuthEnrollmentHandler handler) {
        this.enrollmentClient = enrollmentClient;
        this.keyPair = keyPair;
        this.handshake = handshake;
        this.handler = handler;
    }

    @Override
    public final void success(final com.mirovel.mobile.sdk.android.library.model.entity.HandshakeResponse identifierResp,
                              final Response response) {
        // Same storage name as EnrollmentManager.openStorage, because the decode arguments are identical.
        final StringStorage store = new StringStorage(enrollmentClient.context, EnrollmentManager.decode(EnrollmentManager.ENCODED_STRINGS[31], 37, 61));

        store.put(decode(ENCODED_STRINGS[5], ENCODED_STRINGS[5], ENCODED_STRINGS[5]).intern(),
                identifierResp.getServerPublicKey());

        // Both writes happen before acknowledgeEnrollment is sent.
        store.put(decode(-ENCODED_STRINGS[6], -ENCODED_STRINGS[6], -ENCODED_STRINGS[6]).intern(),
                new Gson().toJson(keyPair));

        final ClientCredentials authToken = enrollmentClient.session.getCredentials();
        final String basicAuthHeader = new HeaderBuilder().setFirst(authToken.getClientId())
                                                 .setSecond(authToken.getClientSecret())
                                                 .build();

        // Acknowledges with the handshake identifier sent in requestPublicKey, not with the value
        // from identifierResp.
        enrollmentClient.api.acknowledgeEnrollment(basicAuthHeader, handshake.getIdentifier(), new u2ce$4(enrollmentClient,
                handler));
    }

    @Override
    public final void failure(final RetrofitError error) {
        final com.mirovel.mobile.sdk.android.library.model.entity.EnrollmentError errorEntity = EnrollmentManager.parseError(error, handler);

        if (errorEntity != null) {
            EnrollmentManager.dispatchError(handler, errorEntity);
        }
    }

    // Rebuilds a string constant from ENCODED_STRINGS.
    private static String decode(int lengthOffset, int indexOffset, int start) {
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
                return new String(out, 0);
            }
            value = value + table[index] - 3;
            index++;
        }
    }
}
