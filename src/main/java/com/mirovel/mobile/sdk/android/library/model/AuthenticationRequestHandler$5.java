package com.mirovel.mobile.sdk.android.library.model;

import android.util.Log;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Receives the result of posting the PIN answer. Success only logs. Any RetrofitError, whether
 * network or HTTP, is treated as a rejected PIN and re-prompts while tries remain.
 */
final class AuthenticationRequestHandler$5 implements Callback<Response>
{
    final AuthenticationRequestHandler owner;
    final com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest authenticationRequest;
    private static final byte[] ENCODED = {51, 114, 17, 36, -45, -5, -4, 18, -13, 82, -83, 14, -9, 10, 68, -83, -2, 18, 0, -2,
            -14, 0, 13, -15, 9, 0, -13, -52, 1, 12, 3, -9, -6, 11, 6, 2, -19, 11, -6, 1, 33, -34, 11, -1, -7, -25, 13,
            -1, -10, 7, 69, -84, 5, 79, -67, -12, 2, -3, 4, 7, -15, 15, 69, -65, -20, 1, 12, 3, -9, -6, 11, 6, 2, -19,
            11, -6, 1, 78, -87, 14, -11, 12, 72, -80, 7, -5, 66, 12, -77, 12, -23, 88, -65, -11, 0, -3, -8, 18, 1, 68,
            -65, -19, 0, 15, -8, -3, -4, 1, 83, -82, 13, 4, -2, -5, 3, 1, 54};
    private static int decodeKey = 34;

    AuthenticationRequestHandler$5(AuthenticationRequestHandler authenticationRequestHandler, com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest authenticationRequest)
    {
        this.owner = authenticationRequestHandler;
        this.authenticationRequest = authenticationRequest;
    }

    @Override
    public final void success(Response result, Response response)
    {
        String tag = decode(ENCODED[116], ENCODED[18], -ENCODED[90]).intern();
        byte seed = ENCODED[18];
        Log.d(tag, decode(49, seed, seed).intern());
    }

    @Override
    public final void failure(RetrofitError error)
    {
        String transactionId = this.authenticationRequest.getTransactionId();
        int attempts = 0;
        if(this.owner.attemptCounts.containsKey(transactionId))
        {
            attempts = this.owner.attemptCounts.get(transactionId);
        }
        // For example, with a maximum of 3 the count goes 1, 2, 3 across sends, and after the
        // third failure 3 < 3 is false, so the user gets three tries. At the limit only a log is
        // written, and no further answer is sent.
        if (attempts < this.authenticationRequest.getOptions().getMaxAttempts())
        {
            this.owner.processRequest(this.authenticationRequest);
        }
        else
        {
            String tag = decode(ENCODED[116], ENCODED[18], -ENCODED[90]).intern();
            byte lengthSeed = ENCODED[18];
            byte valueSeed = ENCODED[28];
            Log.d(tag, decode(lengthSeed, valueSeed, valueSeed | 0x28).intern());
        }
    }

    // Decodes an obfuscated string from ENCODED.
    private static String decode(int lengthSeed, int valueSeed, int index)
    {
        int value = valueSeed * 20;
        value += 65;
        int position = 0;
        index += 4;
        int last = 73 - lengthSeed;
        byte[] data = ENCODED;
        byte[] bytes = new byte[last];
        last--;
        int previous = 0;
        int delta = 0;
        int emit;
        if (data == null)
        {
            previous = last;
            delta = value;
            emit = 0;
        }
        else
        {
            emit = 1;
        }
        while (true)
        {
            if (emit != 0)
            {
                bytes[position] = (byte) value;
                if (position++ == last)
                {
                    return new String(bytes, 0);
                }
                previous = value;
                delta = data[index];
                emit = 0;
                continue;
            }
            index++;
            value = previous + -delta;
            emit = 1;
        }
    }
}
