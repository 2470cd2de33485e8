/*
 * Handles a push-started authentication transaction from the incoming bundle to the server's
 * answer. handleAuthenticationBundle checks the bundle, the enrolled key pair and the client
 * credentials, then fetches the encrypted transaction data asynchronously. FetchMessageCallback
 * decrypts that data through parseResponse and sends it either to a plain confirmation dialog or
 * into the PIN flow. The PIN flow runs processRequest, PinConfirmationCallback, verifyPin,
 * PinVerificationHandler, answerRequestWithPin and PinAnswerCallback, which calls processRequest
 * again after a failed answer while attempts remain. attemptCounts is the per-transaction state
 * these callbacks share, and every log text is rebuilt at run time from a byte table.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.mirovel.mobile.sdk.android.library.handlers.TokenReadHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;
import com.mirovel.mobile.sdk.android.library.model.entity.PushMessage;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationDialog;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.ConfirmationWithPinDialogBase;
import com.mirovel.mobile.sdk.android.library.utils.dialogs.DialogProvider;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedInput;

import unnamed.CryptoHelper;
import unnamed.EnrolledKeyPair;
import unnamed.HttpClientProvider;
import unnamed.HybridCrypto;
import unnamed.HybridCryptoException;

/**
 * Owns the REST service and the collaborators that every step reads from again; no step caches
 * keys or credentials between the push and the asynchronous callbacks.
 */
public final class AuthenticationRequestHandler {

  /**
   * Created once in the constructor; every network call goes through it and reports back only
   * through the Callback passed in.
   */
  final AuthenticationService              service;
  /**
   * Decides whether the PIN flow can run at all (hasUserTokenOrStoredData) and reads the refresh
   * token with the entered PIN.
   */
  final AuthenticationHelper pinVerifier;
  /**
   * Supplies the protected private key used to decrypt fetched data and the key bytes used to
   * encrypt outgoing tokens; it is called again on each use.
   */
  final EnrollmentManager keyProvider;
  private final ClientManager clientProvider;
  /**
   * Keyed by transaction id. FetchMessageCallback sets the count to 0 for PIN requests,
   * answerRequestWithPin adds one before each send, and PinAnswerCallback and the dialog compare it
   * with the request's maximum. It is a plain HashMap with no synchronization.
   */
  final        HashMap<String, Integer>                           attemptCounts;
  /**
   * Source table for decodeString: each call reads a run of consecutive deltas starting four
   * entries past its index argument. Entries are also read directly as seed arguments, so changing
   * one value can alter both a text and the arguments of other decodes.
   */
  static final byte[] STRING_DATA = {41, 125, 106, 10, 13, 0, 7, -14, 10, 7, 34, -78, 68, 10, -2, -3, 10, 7, -83, 84, -13, -1,
          16, -12, 16, -83, 66, 22, -20, 9, 4, -10, 2, 11, -6, -56, -11, 68, -1, 14, -77, 79, 2, 6, -83, 73, -6, 14,
          -9, 9, -6, -68, 81, 6, -1, -10, -71, 78, -7, 15, 1, -17, 7, -1, -54, 28, 9, 4, -6, 0, -67, 85, -4, -78, 69,
          2, -1, 16, 8, -8, 5, -83, 81, 6, -1, -10, -71, 79, 2, 6, -10, -2, 4, -5, -1, 20, -10, 7, 0, -77, 88, -13,
          12, -11, -71, 70, 20, -20, 3, 12, 5, -10, 7, 0, -77, 28, 9, 4, -6, 0, -67, 85, -4, -78, 69, 2, -1, 16, 8,
          -8, 5, -83, 66, 21, 0, -11, -2, 10, 7, -10, -5, -1, 20, -10, 7, 0, -77, 78, -7, 15, 1, -17, 7, -1, -68, 69,
          18, -15, -68, 85, -4, -78, 70, 20, -20, 3, 12, 5, -10, 7, 0, -77, 28, 9, 4, -6, 0, -67, 85, -4, -78, 84,
          -13, 10, -9, -67, 66, 21, 0, -11, -2, 10, 7, -10, -5, -1, 20, -10, 7, 0, -77, 83, -12, 15, -2, 0, 0, 6, -13,
          -68, 69, 18, -15, -68, 85, -4, -78, 70, 10, -10, 16, 8, -8, 5, -10, 7, 0, -77, 70, 14, 1, -2, 4, -2, 20,
          -18, 34, 6, -83, 66, -64, 87, -20, 12, -2, -4, -67, 78, 3, -12, 8, 4, -6, -68, 66, 21, 0, -11, -2, 10, 7,
          -10, -5, -1, 20, -10, 7, 0, -77, 83, -12, 13, 5, -15, 15, 2, -71, -11, 79, 2, 6, -83, 73, -6, 14, -9, 9, -2,
          6, -6, -70, 83, -12, 13, 5, -15, 15, 2, -69, 53, 0, -11, -2, 10, 7, -10, -5, -1, 20, -10, 7, 0, -32, 35,
          -10, 2, 8, 34, -78, 49, -8, 10, -47, 76, -5, 21, -88, 66, 22, -20, 9, 4, -10, 2, 11, -6, -68, 85, -4, -78,
          73, -6, 14, -9, 9, -6, -68, 81, 6, -1, -10, -57, 28, 9, 4, -6, 0, -67, 85, -4, -78, 81, -14, 18, 2, -13,
          -68, 69, 2, -1, 16, 8, -8, 5, -14, 0, -67, 81, 6, -1, -10, -71, 78, -7, 15, 1, -17, 7, -1, -68, 85, -4, -78,
          78, 3, -12, 8, 4, -6, -68, 66, 21, 0, -11, -2, 10, 7, -10, -5, -1, 20, -10, 7, 0, -77, 83, -12, 13, 5, -15,
          15, 2, -83, 88, -13, 12, -11, -71, 70, 20, -20, 3, 12, 5, -10, 7, 0, -77, 34, -78, 83, -12, 2, 13, -12, 15,
          -10, -71, 85, -4, -3, -5, 10, -77, 66, 22, -20, 9, 4, -10, 2, 11, -6, -56, -11, 68, -1, 14, -77, 79, 2, 6,
          -83, 83, -12, 15, -2, 0, 0, -9, -67, 81, -6, 6, -77, 83, -12, 13, 5, -11, 10, -12, 0, -67, 66, 21, 0, -11,
          -2, 10, 7, -10, -5, -1, 20, -10, 7, 0, -77, 83, -12, 13, 5, -15, 15, 2, -69, 46, 1, -2, 4, -81, 80, -11, 1,
          19, -2, 1, -12, 0, -67, 69, 18, -2, -8, 6, -6, -70, 66, 21, 0, -11, -2, 10, 7, -10, -5, -1, 20, -10, 7, 0,
          -77, 78, -7, 15, 1, -17, 7, -1, -68, 81, -14, 18, 2, -9, 6, -6, -58, -11};
  /**
   * Non-final static base for several length arguments to decodeString; those strings come out 87
   * minus the argument long, so with 27 a string is 60 bytes and stringKey - 4 gives 64.
   */
  static int stringKey = 27;

  /**
   * Builds a Retrofit 1 adapter on the shared OkClient with the configured base URL; LogLevel.NONE
   * keeps Retrofit from logging requests, which carry encrypted tokens.
   */
  public AuthenticationRequestHandler(final MirovelClientConfigModel mirovelClientConfigModel, final AuthenticationHelper pinHandler,
                                      final ClientManager clientConfigProvider, final EnrollmentManager keyStore) {
    final OkClient client = HttpClientProvider.getClient();
    // The base URL is read only here, so a configuration change after construction does not affect
    // this handler.
    final RestAdapter adapter = new RestAdapter.Builder().setClient(client).setEndpoint(mirovelClientConfigModel.getBaseUrl())
            .setLogLevel(RestAdapter.LogLevel.NONE).build();
    service = adapter.create(AuthenticationService.class);
    pinVerifier = pinHandler;
    keyProvider = keyStore;
    clientProvider = clientConfigProvider;
    // Starts empty; nothing in this class removes entries, so one entry remains per PIN
    // transaction that has been fetched.
    attemptCounts = new HashMap<>();
  }

  /**
   * The guards run in a fixed order: bundle key, transaction id, key pair, credentials. Each
   * failure logs at debug level and returns before any network call, so a rejected push leaves no
   * state behind.
   */
  public final void handleAuthenticationBundle(final Bundle bundle) {
    // The key name is rebuilt at run time; PushMessage is built only after the bundle is known to
    // contain it.
    if (!bundle.containsKey(decodeString(STRING_DATA[522], STRING_DATA[5], STRING_DATA[10]))) {
      Log.d(decodeString(STRING_DATA[12], 295, STRING_DATA[5]), decodeString(stringKey - 4, 232, STRING_DATA[4]));
      return;
    }

    final PushMessage pushMessage = new PushMessage(bundle);

    // An empty transaction id is handled like a missing key, with the same log message.
    if (pushMessage.getTransactionId() == null || pushMessage.getTransactionId().isEmpty()) {
      Log.d(decodeString(STRING_DATA[12], 295, STRING_DATA[5]), decodeString(stringKey - 4, 232, STRING_DATA[4]));
      return;
    }

    // Both the pair and its protected private key must exist, because parseResponse passes that
    // key to the decryption of the fetched data.
    final EnrolledKeyPair keys = keyProvider.loadKeyPair();
    if (keys == null || keys.getProtectedPrivateKey() == null) {
      Log.d(decodeString(STRING_DATA[12], 295, STRING_DATA[5]), decodeString(51, 313, STRING_DATA[4]));
      return;
    }

    // The client secret is the second decryption input, so the fetch is skipped when decryption
    // could not succeed anyway.
    final ClientCredentials clientConfig = clientProvider.getCredentials();
    if (clientConfig == null || clientConfig.getClientSecret() == null) {
      Log.d(decodeString(STRING_DATA[12], 295, STRING_DATA[5]), decodeString(stringKey + 4, STRING_DATA[43], STRING_DATA[4]));
      return;
    }

    final String transactionId = pushMessage.getTransactionId();
    // The client id comes from a second getCredentials() call rather than from clientConfig.
    final String clientId = clientProvider.getCredentials().getClientId();

    // The call is asynchronous, and the flow continues in FetchMessageCallback.success.
    service.fetchAuthenticationMessage(transactionId, clientId, new FetchMessageCallback(this, transactionId));
  }

  /**
   * Returns null if the body cannot be read or decrypted, and FetchMessageCallback treats null as
   * failure. The cast requires the body stream to be a ByteArrayInputStream; any other type throws
   * a ClassCastException, which is not caught here.
   */
  final AuthenticationRequest parseResponse(final TypedInput body) {
    // Stays null when body.in() throws an IOException, so that failure reaches the caller as a
    // null result.
    AuthenticationRequest authenticationRequest = null;
    try {
      final ByteArrayInputStream in = (ByteArrayInputStream) body.in();
      final EnrolledKeyPair keys = keyProvider.loadKeyPair();
      final ClientCredentials clientConfig = clientProvider.getCredentials();
      // Keys and credentials are loaded again at parse time because this runs in a later callback.
      // A missing pair or missing credentials becomes a null argument, not an exception here.
      authenticationRequest = decryptRequest(in, keys == null ? null : keys.getProtectedPrivateKey(),
              clientConfig == null ? null : clientConfig.getClientSecret());
    } catch (final IOException e) {
      Log.d(decodeString(STRING_DATA[12], 295, STRING_DATA[5]), decodeString(STRING_DATA[10] - 1, 513, STRING_DATA[30]), e);
    }
    return authenticationRequest;
  }

  /**
   * Expects a JSON object with one string field holding Base64 ciphertext. The ciphertext is
   * decrypted with the key bytes and the client secret characters, and the plaintext JSON is
   * mapped onto AuthenticationRequest. Each step that fails logs and returns null.
   */
  private static AuthenticationRequest decryptRequest(final ByteArrayInputStream in, final byte[] keyArray, final String clientSecret) {
    // readText concatenates lines without separators. JSON tolerates this because a raw line break
    // can only be whitespace between tokens.
    final String jsonRequestString = readText(in);
    final JSONObject jsonObject;
    try {
      jsonObject = new JSONObject(jsonRequestString);
    } catch (final JSONException e) {
      Log.d(decodeString(STRING_DATA[12], 295, STRING_DATA[5]), decodeString(stringKey + 2, 111, STRING_DATA[80]) + e.getMessage());
      return null;
    }
    final String encryptedData;
    try {
      // The field name is rebuilt at run time; a missing or non-string field raises JSONException
      // and takes the null return.
      encryptedData = jsonObject.getString(decodeString(STRING_DATA[201], 229, STRING_DATA[313]));
    } catch (final JSONException e) {
      Log.d(decodeString(STRING_DATA[12], 295, STRING_DATA[5]), decodeString(stringKey + 2, 111, STRING_DATA[80]) + e.getMessage());
      return null;
    }
    // Base64.DEFAULT accepts padding and embedded line breaks; Android's decoder throws
    // IllegalArgumentException on bad input, which this method does not catch.
    final byte[] encryptedDataBytes = Base64.decode(encryptedData, Base64.DEFAULT);
    byte[] requestJsonBytes;
    try {
      // The private key bytes and the client secret characters are the two decryption inputs; any
      // HybridCryptoException ends parsing with null.
      requestJsonBytes = HybridCrypto.decrypt(encryptedDataBytes, keyArray, clientSecret.toCharArray());
    } catch (final HybridCryptoException e) {
      // The message length and index are both derived from one table entry; OR-ing with 0x19 sets
      // bits 0, 3 and 4 of the index.
      final int lengthSeed = STRING_DATA[313] + 1;
      Log.d(decodeString(STRING_DATA[12], 295, STRING_DATA[5]),
              decodeString(lengthSeed, lengthSeed | 0x19, STRING_DATA[80]) + e.getMessage());
      return null;
    }

    // The plaintext is decoded with the platform default charset, which is UTF-8 on Android.
    final String requestJson = new String(requestJsonBytes);
    final Gson gson = new Gson();
    try {
      // Gson binds JSON fields to AuthenticationRequest by field name; a syntax error surfaces as
      // JsonSyntaxException, a subclass of the caught JsonParseException.
      return gson.fromJson(requestJson, AuthenticationRequest.class);
    } catch (final JsonParseException e) {
      final byte lengthSeed = STRING_DATA[5];
      Log.d(decodeString(STRING_DATA[12], 295, STRING_DATA[5]),
              decodeString(lengthSeed, lengthSeed | 0x15c, STRING_DATA[80]) + e.getMessage());
      return null;
    }
  }

  /**
   * Reads the whole stream with the default charset and drops line terminators; an IOException
   * prints a stack trace and yields null instead of partial text.
   */
  private static String readText(final ByteArrayInputStream in) {
    final StringBuilder sb = new StringBuilder();
    String line;
    try {
      final BufferedReader br = new BufferedReader(new InputStreamReader(in));
      while ((line = br.readLine()) != null) {
        sb.append(line);
      }
    } catch (final IOException e) {
      e.printStackTrace();
      return null;
    }
    return sb.toString();
  }

  /**
   * If hasUserTokenOrStoredData() is false, the request is denied without showing a dialog.
   * Otherwise the dialog shows the attempts used so far, with 0 when none are recorded, against the
   * request's maximum.
   */
  void processRequest(final AuthenticationRequest authenticationRequest) {
    // Without a stored user token the PIN cannot be checked, so the server is told the
    // authentication failed and no dialog appears.
    if (!pinVerifier.hasUserTokenOrStoredData()) {
      Log.d(decodeString(STRING_DATA[12], 295, STRING_DATA[5]), decodeString(STRING_DATA[6], 434, STRING_DATA[4]));
      answerRequest(authenticationRequest.getTransactionId(), authenticationRequest.getToken(), false);
    } else {
      final ConfirmationWithPinDialogBase dialog = DialogProvider.getInstance().getConfirmationWithPinDialog();
      final String message = authenticationRequest.getMessage();
      final String transactionId = authenticationRequest.getTransactionId();
      // A transaction with no entry counts as 0 attempts, the same value FetchMessageCallback
      // stores for a new PIN request.
      final int attempts = attemptCounts.containsKey(transactionId) ? attemptCounts.get(transactionId) : 0;
      final int maxAttempts = authenticationRequest.getOptions().getMaxAttempts();
      // The callback routes an entered PIN to verifyPin and a cancel to denyRequest.
      dialog.showDialog(message, attempts, maxAttempts, new PinConfirmationCallback(this, authenticationRequest));
    }
  }

  /**
   * Converts the hex token to bytes, encrypts it with the enrolled key bytes and posts it with the
   * success flag. If encryption fails, the error is logged and nothing is sent, so the server
   * receives no answer for this transaction.
   */
  void answerRequest(final String transactionId, final String tokenTemp, final boolean isAuthenticationSuccess) {

    String token;
    try {
      // The request token arrives as hex text and must be turned into raw bytes before encryption.
      final byte[] tokenBytes = CryptoHelper.fromHex(tokenTemp);
      final byte[] key = keyProvider.loadKeyBytes();
      final byte[] encryptedToken = HybridCrypto.encrypt(tokenBytes, key);
      // URL_SAFE uses '-' and '_' instead of '+' and '/', and NO_WRAP omits line breaks, so the
      // value fits in a form field. For example, bytes 0xFB 0xFF encode as "-_8=" instead of
      // "+/8=".
      token = Base64.encodeToString(encryptedToken, Base64.NO_WRAP | Base64.URL_SAFE);
    } catch (final HybridCryptoException e) {
      Log.e(decodeString(STRING_DATA[12], 295, STRING_DATA[5]), decodeString(stringKey - 2, 168, STRING_DATA[80]) + e.getMessage());
      return;
    }

    // The server's reply is only logged; neither outcome starts any further step.
    service.answerAuthenticationRequest(transactionId, token, isAuthenticationSuccess, new Callback<Response>() {
      // Delta table read only by this callback's decode.
      private final byte[] encoded = {99, -53, 28, 113, 45, 5, 4, -18, 13, -82, 38, 27, 8, 3, -7, -1, -42, -26,
              52, -1, -12, -3, 9, 6, -11, -6, -2, 19, -11, 6, -1, -33, 34, -11, 1, 7, 45, 5, 4, -18, 13, -82, 51,
              34, -18, 0, 2, 14, 0, -71, -12, 83, -14, 9, -10, -68};
      private int decodeKey = 33;

      @Override
      public void success(final Response result, final Response response) {
        // The tag and message are rebuilt from seeds taken from the table; the success flag is
        // appended to the message.
        Log.d(decode(encoded[46], encoded[35], encoded[45]).intern(),
                decode(encoded[13], decodeKey >>> 1, encoded[45]).intern() + isAuthenticationSuccess);
      }

      @Override
      public void failure(final RetrofitError error) {
        final String tag = decode(encoded[46], encoded[35], encoded[45]).intern();
        final byte seed = encoded[45];
        // One table entry serves as all three seeds for the failure message.
        Log.e(tag, decode(seed, seed, seed).intern() + error.getMessage());
      }

      // Decodes an obfuscated string from this callback's table.
      private String decode(final int lengthSeed, final int indexSeed, final int valueSeed) {
        // The start index is 2 * indexSeed + 4, the first byte is 65 - 3 * valueSeed, and the
        // length is 2 * lengthSeed + 15 (15 bytes for a seed of 0). Each later byte is the
        // previous one plus the next table delta.
        int index = 2 * indexSeed;
        index += 4;
        int value = 65 - 3 * valueSeed;
        int last = 2 * lengthSeed;
        last += 15;
        int position = 0;
        final byte[] data = encoded;
        final byte[] bytes = new byte[last];
        last--;
        int previous = 0;
        int delta = 0;
        int emit;
        // encoded is assigned a literal, so the else branch runs and the first byte written is the
        // start value.
        if (data == null) {
          previous = value;
          delta = index;
          emit = 0;
        } else {
          emit = 1;
        }
        // The loop alternates between two passes: write a byte and fetch the next delta, then
        // advance the index and add that delta.
        while (true) {
          if (emit != 0) {
            bytes[position] = (byte) value;
            if (position == last) {
              // The hibyte constructor maps each byte to a char in 0 to 255 with no charset, so
              // the negative bytes that deltas can produce keep a fixed meaning.
              return new String(bytes, 0);
            }
            previous = value;
            position++;
            delta = data[index];
            emit = 0;
            continue;
          }
          index++;
          value = previous + delta;
          emit = 1;
        }
      }
    });
  }

  /**
   * The outcome arrives in PinVerificationHandler, which answers with the refresh token on success
   * and denies the request on an exception.
   */
  void verifyPin(final char[] pin, final AuthenticationRequest authenticationRequest) {
    // The token read is asynchronous; the PIN array is passed through unchanged.
    pinVerifier.readToken(pin, new PinVerificationHandler(this, authenticationRequest));
  }

  void denyRequest(final AuthenticationRequest authenticationRequest) {
    // The request's own token is encrypted and sent with authenticated set to false.
    answerRequest(authenticationRequest.getTransactionId(), authenticationRequest.getToken(), false);
  }

  /**
   * The attempt is counted before encryption, so a failed encryption still uses up one try. Each
   * token is encrypted with a separate keyProvider.loadKeyBytes() call.
   */
  void answerRequestWithPin(final AuthenticationRequest authenticationRequest, final String refreshToken) {
    // Counting before the answer is sent is what PinAnswerCallback relies on: its comparison
    // already includes the attempt that just failed.
    final String currentTransactionId = authenticationRequest.getTransactionId();
    final int attemptsCounter = attemptCounts.containsKey(currentTransactionId) ? attemptCounts.get(currentTransactionId) : 0;
    attemptCounts.put(currentTransactionId, attemptsCounter + 1);
    final String tokenEncrypted;
    final String refreshTokenEncrypted;
    try {
      final String tokenTemp = authenticationRequest.getToken();
      final byte[] tokenKey = keyProvider.loadKeyBytes();
      // Both tokens go through the same steps: hex to bytes, encrypt, then URL-safe Base64 without
      // line wrapping, as in answerRequest.
      tokenEncrypted = Base64.encodeToString(HybridCrypto.encrypt(CryptoHelper.fromHex(tokenTemp), tokenKey), Base64.NO_WRAP | Base64.URL_SAFE);
      final byte[] refreshTokenKey = keyProvider.loadKeyBytes();
      refreshTokenEncrypted = Base64.encodeToString(HybridCrypto.encrypt(CryptoHelper.fromHex(refreshToken), refreshTokenKey),
              Base64.NO_WRAP | Base64.URL_SAFE);
    } catch (final HybridCryptoException e) {
      Log.e(decodeString(STRING_DATA[12], 295, STRING_DATA[5]), decodeString(stringKey - 2, 168, STRING_DATA[80]) + e.getMessage());
      return;
    }
    // On failure, PinAnswerCallback re-prompts through processRequest while attempts remain.
    service.answerAuthenticationRequestWithPin(authenticationRequest.getTransactionId(), tokenEncrypted, refreshTokenEncrypted, true,
            new PinAnswerCallback(this, authenticationRequest));
  }

  void acceptRequest(final String transactionId, final String token) {
    // Used only by the plain confirmation path; it sends the request's token with authenticated
    // set to true.
    answerRequest(transactionId, token, true);
  }

  // Decodes an obfuscated string from STRING_DATA.
  private static String decodeString(final int lengthSeed, int index, int value) {
    // The output length is 87 - lengthSeed, so lengthSeed must be below 87. The first byte is
    // value + 65, reading starts at index + 4, and each later byte is the previous byte plus the
    // next delta minus one.
    index += 4;
    final byte[] data = STRING_DATA;
    int position = 0;
    value += 65;
    int last;
    final byte[] bytes = new byte[last = 87 - lengthSeed];
    last--;
    while (true) {
      bytes[position] = (byte) value;
      // Post-increment compares the position just written with the last index before moving on, so
      // exactly 87 - lengthSeed bytes are written.
      if (position++ == last) {
        // Interning lets repeated decodes of the same text share one String instance.
        return new String(bytes, 0).intern();
      }
      final byte delta = data[index];
      index++;
      value = value + delta - 1;
    }
  }

  /**
   * Each method is void and takes a Retrofit 1 Callback, which makes it asynchronous; on Android,
   * Retrofit 1 delivers callbacks on the main thread by default.
   */
  interface AuthenticationService {
    /**
     * The transaction id goes into the path and the client id into the query string.
     */
    @GET("/oauth/authenticate/transaction/{transaction_id}/data")
    void fetchAuthenticationMessage(@Path("transaction_id") final String transaction_id, @Query("client_id") final String client_id,
                                    final Callback<Response> callback);

    /**
     * Sends a form-encoded body with token and authenticated; the path is the same one
     * answerAuthenticationRequestWithPin posts to.
     */
    @POST("/oauth/authenticate/transaction/{transactionId}/answer")
    @FormUrlEncoded
    void answerAuthenticationRequest(@Path("transactionId") final String transactionId, @Field("token") final String token,
                                     @Field("authenticated") final boolean isAuthenticationSuccess, final Callback<Response> callback);

    /**
     * Same endpoint as the plain answer, plus the refreshToken field produced by a successful PIN
     * read.
     */
    @POST("/oauth/authenticate/transaction/{transactionId}/answer")
    @FormUrlEncoded
    void answerAuthenticationRequestWithPin(@Path("transactionId") final String transactionId, @Field("token") final String token,
                                            @Field("refreshToken") final String refreshToken, @Field("authenticated") final boolean isAuthenticationSuccess,
                                            final Callback<Response> callback);
  }

  /**
   * Receives the PIN confirmation of a transaction. A cancelled dialog denies the request.
   */
  static final class PinConfirmationCallback implements ConfirmationWithPinDialogBase.Callback {

    final AuthenticationRequestHandler owner;
    final AuthenticationRequest authenticationRequest;

    /**
     * Holds the handler and the request so the dialog result can be routed back to the right
     * transaction.
     */
    PinConfirmationCallback(final AuthenticationRequestHandler owner, final AuthenticationRequest authenticationRequest) {
      this.owner = owner;
      this.authenticationRequest = authenticationRequest;
    }

    @Override
    public final void pinEntered(final char[] pin) {
      owner.verifyPin(pin, authenticationRequest);
    }

    @Override
    public final void cancelled() {
      owner.denyRequest(authenticationRequest);
    }
  }

  /**
   * Connects the asynchronous PIN token read back to the handler: a token sends the PIN answer,
   * and an exception denies the transaction.
   */
  static final class PinVerificationHandler
      implements TokenReadHandler
  {

    final AuthenticationRequest authenticationRequest;
    final AuthenticationRequestHandler owner;
    /**
     * Delta table read only by this class's decode.
     */
    private static final byte[] ENCODED = {7, 92, -19, 25, 52, -1, -12, -3, 9, 6, -11, -6, -2, 19, -11, 6, -1, -33, 34, -11,
            1, 7, 27, 8, 3, -7, -1, -68, 84, -5, -79, 71, -2, 15, -84, 82, -13, 1, 12, -13, 14, -11, -72, 84, -5, -4,
            -6, 9, -64};
    private static int decodeKey = 253;

      PinVerificationHandler(AuthenticationRequestHandler owner, AuthenticationRequest request)
      {
        this.owner = owner;
        authenticationRequest = request;
      }

      @Override
      public final void readSuccess(String refreshToken)
      {
        // The refresh token returned for the correct PIN becomes the second encrypted field of the
        // answer.
        owner.answerRequestWithPin(authenticationRequest, refreshToken);
      }

      @Override
      public final void readException(Exception exception)
      {
        // The tag decode passes the same table entry as all three seeds; the message decode passes
        // that entry minus one.
        byte tagSeed = ENCODED[20];
        String tag = decode(tagSeed, tagSeed, tagSeed).intern();
        int messageSeed = ENCODED[20] - 1;
        Log.d(tag, decode(messageSeed, messageSeed, messageSeed).intern());
        // Any read failure, a wrong PIN included, denies the transaction without counting an
        // attempt.
        owner.denyRequest(authenticationRequest);
      }

      // Decodes an obfuscated string from ENCODED.
      private static String decode(int indexSeed, int valueSeed, int lengthSeed)
      {
        // The start value is 70 - 5 * valueSeed, the start index is 22 - 18 * indexSeed and the
        // length is 28 - 9 * lengthSeed. For example, a seed of 1 gives 19 bytes starting at index
        // 4 with first byte 65.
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
        // ENCODED is a non-null literal, so the else branch runs and the first byte is written
        // before any delta is read.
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
            // The delta is read at the current index before it advances, so the first delta comes
            // from the start index itself.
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

  /**
   * Receives the plain confirmation of a transaction.
   */
  static final class ConfirmationCallback implements ConfirmationDialog.Callback {

    final AuthenticationRequestHandler owner;
    final AuthenticationRequest authenticationRequest;

    /**
     * Holds the handler and the request for the two-button dialog that PIN-free transactions use.
     */
    ConfirmationCallback(final AuthenticationRequestHandler owner, final AuthenticationRequest authenticationRequest) {
      this.owner = owner;
      this.authenticationRequest = authenticationRequest;
    }

    @Override
    public final void confirmed() {
      // Confirming sends the request's token with authenticated set to true through acceptRequest.
      owner.acceptRequest(authenticationRequest.getTransactionId(), authenticationRequest.getToken());
    }

    @Override
    public final void denied() {
      owner.denyRequest(authenticationRequest);
    }
  }

  /**
   * Receives the fetched transaction data. A null parse result logs an error and stops. If
   * isPinRequired() is true, the PIN flow starts; otherwise a plain confirmation dialog is shown and
   * answered through ConfirmationCallback. A fetch failure only logs a warning containing the
   * transaction id, and the user sees nothing.
   */
  static final class FetchMessageCallback implements Callback<Response> {

    /**
     * Kept for log messages, including the warning logged when the fetch fails.
     */
    final String                   transactionId;
    final AuthenticationRequestHandler owner;
    /**
     * Delta table read only by this class's decode.
     */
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

    FetchMessageCallback(final AuthenticationRequestHandler owner, final String transactionId) {
      this.owner = owner;
      this.transactionId = transactionId;
    }

    @Override
    public final void success(final Response result, final Response response) {
      // Every log in this class uses the same tag seeds, so all of them share one tag.
      final String tag = decode(ENCODED[11], 43, ENCODED[22]);
      final byte valueSeed = ENCODED[11];
      final byte indexSeed = ENCODED[21];
      Log.d(tag, decode(valueSeed, indexSeed, indexSeed & 0x2b) + transactionId);
      final AuthenticationRequest authenticationRequest;
      // The response body is decrypted and parsed; a null result means reading, JSON, decryption
      // or mapping failed.
      if ((authenticationRequest = owner.parseResponse(response.getBody())) == null) {
        final String errorTag = decode(ENCODED[11], 43, ENCODED[22]);
        final byte errorSeed = ENCODED[7];
        Log.e(errorTag, decode(errorSeed, errorSeed | 0x3c, 109));
        return;
      }

      if (authenticationRequest.getOptions().isPinRequired()) {
        // The count resets to 0 each time this transaction's data is fetched, so a repeated push
        // gets a fresh count, and PinAnswerCallback limits re-prompts against it.
        owner.attemptCounts.put(authenticationRequest.getTransactionId(), 0);
        owner.processRequest(authenticationRequest);
      } else {
        // PIN-free requests show the message and its details, and the choice is answered through
        // ConfirmationCallback.
        DialogProvider.getInstance().getConfirmationDialog().showDialog(authenticationRequest.getMessage(), authenticationRequest.getOptions().getDetails(),
            new ConfirmationCallback(owner, authenticationRequest));
      }
    }

    @Override
    public final void failure(final RetrofitError error) {
      final String tag = decode(ENCODED[11], 43, ENCODED[22]);
      final byte prefixSeed = ENCODED[5];
      final byte suffixSeed = ENCODED[33];
      // The warning is assembled as decoded prefix, transaction id, decoded suffix and the
      // Retrofit error message.
      Log.w(tag, decode(prefixSeed, prefixSeed | 0xac, 38) + transactionId
          + decode(suffixSeed, suffixSeed | 0x31, ENCODED[5]) + error.getMessage());
    }

    // Decodes an obfuscated string from ENCODED.
    private static String decode(final int valueSeed, int index, int length) {
      // The length is length + 2 and the first byte is 70 - valueSeed. The index starts at index +
      // 4 but is advanced before each read, so the first delta comes from index + 5; each later
      // byte is the previous byte minus the delta minus one.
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
          // Pre-increment counts the byte just written, so exactly length + 2 bytes are produced.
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

  /**
   * Handles the server's reply to a PIN answer: success is only logged, and failure either asks
   * for the PIN again or stops.
   */
  static final class PinAnswerCallback implements Callback<Response>
  {
      final AuthenticationRequestHandler owner;
      final AuthenticationRequest authenticationRequest;
      /**
       * Delta table read only by this class's decode.
       */
      private static final byte[] ENCODED = {51, 114, 17, 36, -45, -5, -4, 18, -13, 82, -83, 14, -9, 10, 68, -83, -2, 18, 0, -2,
              -14, 0, 13, -15, 9, 0, -13, -52, 1, 12, 3, -9, -6, 11, 6, 2, -19, 11, -6, 1, 33, -34, 11, -1, -7, -25, 13,
              -1, -10, 7, 69, -84, 5, 79, -67, -12, 2, -3, 4, 7, -15, 15, 69, -65, -20, 1, 12, 3, -9, -6, 11, 6, 2, -19,
              11, -6, 1, 78, -87, 14, -11, 12, 72, -80, 7, -5, 66, 12, -77, 12, -23, 88, -65, -11, 0, -3, -8, 18, 1, 68,
              -65, -19, 0, 15, -8, -3, -4, 1, 83, -82, 13, 4, -2, -5, 3, 1, 54};
      private static int decodeKey = 34;

      PinAnswerCallback(AuthenticationRequestHandler authenticationRequestHandler, AuthenticationRequest authenticationRequest)
      {
          this.owner = authenticationRequestHandler;
          this.authenticationRequest = authenticationRequest;
      }

      @Override
      public final void success(Response result, Response response)
      {
          // A negated table entry serves as the index seed for the tag.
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
          // With a maximum of 3: the first answer makes the count 1 and a failure re-prompts, the
          // second makes it 2 and re-prompts, and the third makes it 3, where 3 < 3 is false. In
          // that case only a log line follows, and no deny is sent.
          if (attempts < this.authenticationRequest.getOptions().getMaxAttempts())
          {
              // processRequest checks hasUserTokenOrStoredData again and shows the dialog with the
              // updated count.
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
          // The first byte is 20 * valueSeed + 65 and the length is 73 - lengthSeed, so lengthSeed
          // must be below 73. Reading starts at index + 4, and each later byte is the previous
          // byte minus the delta.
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
          // ENCODED is a non-null literal, so the else branch runs and writing starts with the
          // computed first byte.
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
                  // Post-increment tests the position just written against the last index, so the
                  // loop ends after exactly 73 - lengthSeed bytes.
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
}
