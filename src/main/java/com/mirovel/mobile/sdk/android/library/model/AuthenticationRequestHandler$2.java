package com.mirovel.mobile.sdk.android.library.model;

import android.util.Log;

import com.mirovel.mobile.sdk.android.library.handlers.TokenReadHandler;

/**
 * Receives the outcome of PIN verification. Success sends the PIN answer with the refresh token.
 * Any exception turns into an explicit denial instead of leaving the transaction open.
 */
final class AuthenticationRequestHandler$2
    implements TokenReadHandler
{
  
  final com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest authenticationRequest;
  final AuthenticationRequestHandler owner;
  private static final byte[] ENCODED = {7, 92, -19, 25, 52, -1, -12, -3, 9, 6, -11, -6, -2, 19, -11, 6, -1, -33, 34, -11,
          1, 7, 27, 8, 3, -7, -1, -68, 84, -5, -79, 71, -2, 15, -84, 82, -13, 1, 12, -13, 14, -11, -72, 84, -5, -4,
          -6, 9, -64};
  private static int decodeKey = 253;
  
    AuthenticationRequestHandler$2(AuthenticationRequestHandler authenticationrequesthandler, com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest request)
    {
      owner = authenticationrequesthandler;
      authenticationRequest = request;
    }
    
    @Override
    public final void readSuccess(String refreshToken)
    {
      owner.answerRequestWithPin(authenticationRequest, refreshToken);
    }
    
    @Override
    public final void readException(Exception exception)
    {
      byte tagSeed = ENCODED[20];
      String tag = decode(tagSeed, tagSeed, tagSeed).intern();
      int messageSeed = ENCODED[20] - 1;
      Log.d(tag, decode(messageSeed, messageSeed, messageSeed).intern());
      owner.denyRequest(authenticationRequest);
    }

    // Decodes an obfuscated string from ENCODED.
    private static String decode(int indexSeed, int valueSeed, int lengthSeed)
    {
      byte[] data = ENCODED;
      int value = 70 - 5 * valueSeed;
      int index = 22 - indexSeed * 18;
      int last = 28 - lengthSeed * 9;
      int position = 0;
      byte[] bytes = new byte[last];
      last--;
      int previous = 0;
      int delta = 0;
      int emit;
      if (data == null) {
        previous = value;
        delta = last;
        emit = 0;
      } else {
        emit = 1;
      }
      while (true) {
        if (emit != 0) {
          bytes[position] = (byte) value;
          if (position == last) {
            return new String(bytes, 0);
          }
          previous = value;
          delta = data[index];
          position++;
          emit = 0;
          continue;
        }
        index++;
        value = previous + delta;
        emit = 1;
      }
    }
    
}
