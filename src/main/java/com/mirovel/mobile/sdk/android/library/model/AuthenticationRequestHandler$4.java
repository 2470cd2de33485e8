package com.mirovel.mobile.sdk.android.library.model;

import android.util.Log;

import com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.DialogProvider;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Receives the fetched transaction data. A null parse result logs an error and stops. If isPinRequired() is
 * true, the PIN flow starts; otherwise a plain confirmation dialog is shown and answered through
 * $3. A fetch failure only logs a warning containing the transaction id, and the user sees
 * nothing.
 */
final class AuthenticationRequestHandler$4 implements Callback<Response> {

  final String                   transactionId;
  final AuthenticationRequestHandler owner;
  private static final byte[] ENCODED = {97, 106, 29, 95, -53, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -78, 7, -15,
          -1, 17, -7, 1, 68, -84, -3, 17, -1, -3, -15, -1, 12, -16, 8, -1, -14, 88, -71, 0, -16, 16, -6, 2, 0, 55, 11,
          -53, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 32, -35, 10, -2, -8, 25, -34, 1, -16, -8, 8, -5, 10, -6,
          6, 70, -85, 11, 2, 68, -75, -10, 3, 0, 77, -83, 12, -15, 2, 0, 0, -6, 13, 68, -69, -6, 4, 67, -79, -2, -6,
          83, -83, 12, -15, -3, 8, -9, 83, -74, -6, 77, -66, 64, -87, 20, -12, 2, 4, 67, -78, -3, 12, -8, -4, 6, 68,
          -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -83, 12, -13, -5, 15, -15, -2, 71, 11, -74, 1,
          -8, -2, -4, 8, -6, 6, 70, -85, 11, 2, 68, -81, -6, 1, 10, 71, -78, 7, -15, -1, 17, -7, 1, -28, -9, -4, 6, 0,
          67, -85, 4, 78, -71, 0, -16, 16, -6, 71, -66, -21, 0, 11, 2, -10, -7, 10, 5, 1, -20, 10, -7, 0, 77, -78, 7,
          -15, -1, 17, -7, 1, 56, 11};
  private static int decodeKey = 16;

  AuthenticationRequestHandler$4(final AuthenticationRequestHandler owner, final String s) {
    this.owner = owner;
    transactionId = s;
  }

  @Override
  public final void success(final Response result, final Response response) {
    final String tag = decode(ENCODED[11], 43, ENCODED[22]);
    final byte valueSeed = ENCODED[11];
    final byte indexSeed = ENCODED[21];
    Log.d(tag, decode(valueSeed, indexSeed, indexSeed & 0x2b) + transactionId);
    final AuthenticationRequest authenticationRequest;
    if ((authenticationRequest = owner.parseResponse(response.getBody())) == null) {
      final String errorTag = decode(ENCODED[11], 43, ENCODED[22]);
      final byte errorSeed = ENCODED[7];
      Log.e(errorTag, decode(errorSeed, errorSeed | 0x3c, 109));
      return;
    }

    if (authenticationRequest.getOptions().isPinRequired()) {
      // The count resets to 0 each time this transaction's data is fetched, so a repeated push
      // gets a fresh count, and $5 limits re-prompts against it.
      owner.attemptCounts.put(authenticationRequest.getTransactionId(), 0);
      owner.processRequest(authenticationRequest);
    } else {
      DialogProvider.getInstance().getConfirmationDialog().showDialog(authenticationRequest.getMessage(), authenticationRequest.getOptions().getDetails(),
          new AuthenticationRequestHandler$3(owner, authenticationRequest));
    }
  }

  @Override
  public final void failure(final RetrofitError error) {
    final String tag = decode(ENCODED[11], 43, ENCODED[22]);
    final byte prefixSeed = ENCODED[5];
    final byte suffixSeed = ENCODED[33];
    Log.w(tag, decode(prefixSeed, prefixSeed | 0xac, 38) + transactionId
        + decode(suffixSeed, suffixSeed | 0x31, ENCODED[5]) + error.getMessage());
  }

  // Decodes an obfuscated string from ENCODED.
  private static String decode(final int valueSeed, int index, int length) {
    int position = 0;
    int value = 70 - valueSeed;
    final byte[] data = ENCODED;
    length += 2;
    index += 4;
    final byte[] bytes = new byte[length];
    int previous = 0;
    int delta = 0;
    int emit;
    if (data == null) {
      previous = value;
      delta = length;
      emit = 0;
    } else {
      emit = 1;
    }
    while (true) {
      if (emit != 0) {
        bytes[position] = (byte) value;
        if (++position == length) {
          return new String(bytes, 0).intern();
        }
        previous = value;
        index++;
        delta = data[index];
        emit = 0;
        continue;
      }
      value = previous - delta - 1;
      emit = 1;
    }
  }
}
