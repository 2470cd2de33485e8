/*
 * Keeps this app's client credentials for the server and checks them. The constructor builds a
 * Retrofit service and restores a client id and secret from storage. registerClient runs a
 * two-step challenge and response, stores the issued credentials, and passes the registration to
 * the JwtHandler. validateClient sends the credentials in an Authorization header, limits how many
 * times in a row it can be tried, and clears the credentials when the server rejects them. The
 * credentials field is shared state: the constructor, storeCredentials and clearCredentials write
 * it, and needsRegistration, getCredentials and validateClient read it.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;
import android.util.Log;

import com.mirovel.mobile.sdk.android.library.handlers.ClientRegistrationHandler;
import com.mirovel.mobile.sdk.android.library.handlers.ClientValidationHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ChallengeResponse;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientCredentials;
import com.mirovel.mobile.sdk.android.library.model.entity.HandshakeResponse;
import com.mirovel.mobile.sdk.android.library.model.entity.RegistrationChallenge;
import com.mirovel.mobile.sdk.android.library.model.entity.RegistrationResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.POST;

import unnamed.DeviceInfo;
import unnamed.HeaderBuilder;
import unnamed.HttpClientProvider;
import unnamed.OcraGenerator;
import unnamed.ServiceContainer;
import unnamed.StringStorage;

public final class ClientManager {

  private final ClientApi clientService;

  final JwtHandler jwtHandler;

  final StringStorage storage;

  /**
   * Null means the client must register. It is package-private and not final, so code elsewhere in
   * the package can also replace it.
   */
  ClientCredentials credentials;

  private final MirovelClientConfigModel configModel;

  private final DeviceInfo deviceInfo;

  /**
   * Table read by decode: each string it builds is a running value adjusted by consecutive
   * entries, starting at an offset derived from the call's arguments.
   */
  static final byte[] encodedStrings = { 72, 24, -76, 70, 2, 10, -1, -1, -4, 6,
    39, -40, 4, 5, -8, -5, 50, -46, 14, 2, 0, -8, -5, 12, 9, -10, -6, -34, 1, 0, 81,
    -67, 0, -14, 16, 3, -16, 16, 2, 69, -72, -4, 79,
    -85, 22, -10, 4, 6, 4, -18, 12, -5, 2, 79, -78, 10, 71, -66, -8, 4, 5, -8, -5,
    85, -66, -14, 14, 2, 0, -8, -5, 12, 9, -10, -6, 84, -67, -16, 17, 70, -83, 6, 80,
    -66, -11, 2, -5, 12, -4, -6, 17, -13, 84, -69, 6, -7, -2, -8, 4, 14,
    2, 10, -1, -1, -4, 6, 39, -40, 4,
    5, -8, -5, 50, -46, 14, 2, 0, -8, -5, 12, 9, -10, -6, 49, -40, 4, 5,
    -8, -5, 34, -17, 3, -14, 14, -14, 2, -14, 6, -33, 12, 0, -6, 2, 10,
    -1, -1, -4, 6, 39, -40, 4,
    5, -8, -5, 50, -46, 14, 2, 0, -8, -5, 12, 9, -10, -6, 49, -40, 4, 5,
    -8, -5, 44, -26};
  static int seed = 79;

  public ClientManager(final JwtHandler jwtHandler, final MirovelClientConfigModel configModel, final Context context) {
    this.jwtHandler = jwtHandler;
    this.configModel = configModel;
    // Every request from this service uses the shared HTTP client and the settings from the config
    // model.
    clientService = ServiceContainer.createRestAdapter(configModel, HttpClientProvider.getClient()).create(ClientApi.class);
    storage = new StringStorage(context, decode(encodedStrings[1] + 1, encodedStrings[171] - 1, 138));
    // The key expressions here and on the next line also appear in removeStoredCredentials and
    // storeCredentials. All three must stay identical, or stored values will be written and read
    // under different keys.
    final String clientId = storage.get(decode(encodedStrings[44] - 1, encodedStrings[171] - 1, encodedStrings[20]), (String) null);
    final String clientSecret = storage.get(decode(seed >>> 2, encodedStrings[171] - 1, encodedStrings[171] - 1 - 1), (String) null);
    final boolean clientIdEmpty = clientId == null || "".equals(clientId);
    final boolean clientSecretEmpty = clientSecret == null || "".equals(clientSecret);
    // Credentials exist only when both values are non-empty. If either one is missing, the result
    // is null and needsRegistration returns true.
    credentials = !clientIdEmpty && !clientSecretEmpty ? new ClientCredentials(clientId, clientSecret) : null;

    deviceInfo = new DeviceInfo(context);
  }

  public final boolean needsRegistration() {
    return credentials == null;
  }

  public final ClientCredentials getCredentials() {
    return credentials;
  }

  /**
   * Clearing first means a failed registration still leaves needsRegistration true. Both requests
   * are asynchronous, and each path through the callbacks ends in exactly one call to
   * registrationSuccess or registrationError.
   */
  public final void registerClient(final ClientRegistrationHandler clientRegistrationHandler) {
    clearCredentials();

    clientService.registerClient(new Callback<RegistrationChallenge>() {

      @Override
      public void success(final RegistrationChallenge challenge, final Response response) {
        final String challengeResponse = OcraGenerator.generate(configModel.getAppSecret(), challenge);
        ChallengeResponse clientResponse = new ChallengeResponse(challenge.getIdentifier(), challengeResponse, configModel.getDeviceName(), deviceInfo.getDeviceId());
        clientService.sendResponse(clientResponse.getIdentifier(), clientResponse.getResponse(), clientResponse.getDeviceName(), clientResponse.getDeviceId(), new Callback<RegistrationResponse>() {

          @Override
          public void success(final RegistrationResponse registration, final Response response) {
            // Credentials are stored before the handler is told of success, so getCredentials is
            // already non-null inside registrationSuccess.
            storeCredentials(registration);
            jwtHandler.saveRegistration(registration);
            clientRegistrationHandler.registrationSuccess();
          }

          @Override
          public void failure(final RetrofitError error) {
            clientRegistrationHandler.registrationError();
          }
        });

      }

      @Override
      public void failure(final RetrofitError error) {
        clientRegistrationHandler.registrationError();
      }
    });
  }

  private void clearCredentials() {
    try {
      removeStoredCredentials();
    } catch (final Exception e) {
      Log.e(decode(-encodedStrings[138], encodedStrings[20], -encodedStrings[95]), e.getMessage(), e);
    } finally {
      // The finally block nulls the field even when storage removal throws, so memory never keeps
      // credentials that may be half-removed.
      credentials = null;
    }
  }

  /**
   * Counts the validation requests sent since the last success. Failures do not reset it.
   */
  private int validationAttempts = 0;

  /**
   * Requires non-null credentials; otherwise the next line throws before the attempt check. The
   * check runs before the increment, so calls made while the counter is 0, 1, 2 and 3 send
   * requests. A fifth call in a row without a success reports a loop and sends nothing.
   */
  public final void validateClient(final ClientValidationHandler mirovelValidateClientHandler) {
    final String encodedCredentials = new HeaderBuilder().setClientId(credentials.getClientId()).setClientSecret(credentials.getClientSecret()).build();

    if (validationAttempts > 3) {
      Log.e(decode(-encodedStrings[138], encodedStrings[20], -encodedStrings[95]), decode(encodedStrings[20], -encodedStrings[14], 115));
      mirovelValidateClientHandler.validationLoopDetected();
      return;
    }

    validationAttempts++;
    clientService.validateCredentials(encodedCredentials, new Callback<HandshakeResponse>() {

      @Override
      public void success(final HandshakeResponse clientValidationResponse, final Response response) {
        validationAttempts = 0; // reset counter
        mirovelValidateClientHandler.validationSuccess();
      }

      @Override
      public void failure(final RetrofitError error) {
        // Clearing here makes needsRegistration true, so the caller's next step is registration.
        clearCredentials();
        mirovelValidateClientHandler.validationError();
      }
    });
  }

  private void removeStoredCredentials() {
    storage.remove(decode(encodedStrings[44] - 1, encodedStrings[171] - 1, encodedStrings[20]));
    storage.remove(decode(seed >>> 2, encodedStrings[171] - 1, encodedStrings[171] - 1 - 1));
  }

  private void storeCredentials(final RegistrationResponse registration) {
    storage.put(decode(encodedStrings[44] - 1, encodedStrings[171] - 1, encodedStrings[20]), registration.getClientId());
    storage.put(decode(seed >>> 2, encodedStrings[171] - 1, encodedStrings[171] - 1 - 1), registration.getClientSecret());
    // The registration is assigned directly, so RegistrationResponse must be assignable to
    // ClientCredentials.
    credentials = registration;
  }

  /**
   * Retrofit interface: every method returns void and takes a Callback, so each call runs
   * asynchronously and reports through that callback.
   */
  static interface ClientApi {

    @GET("/oauth/client/challenge")
    void registerClient(Callback<RegistrationChallenge> responseCallback);

    @FormUrlEncoded
    @POST("/oauth/client/response")
    void sendResponse(@Field("identifier") String identifier, @Field("response") String response, @Field("device_name") String deviceName,
      @Field("device_id") String deviceId, Callback<RegistrationResponse> responseCallback);

    /**
     * The header value is the string built by HeaderBuilder from the client id and secret.
     */
    @Headers("Content-Type: application/x-www-form-urlencoded; charset=UTF-8")
    @POST("/oauth/validation/client")
    void validateCredentials(@Header("Authorization") String authorizationHeader, Callback<HandshakeResponse> responseCallback);
  }

  // Decodes an obfuscated string from the class table.
  static String decode(final int lengthSeed, final int keySeed, final int offsetSeed) {
    final byte[] fromDecode = encodedStrings;

    // The output length is 74 minus twice lengthSeed, so a lengthSeed of 30 gives 14 bytes. A
    // lengthSeed of 37 gives an empty array, and the first write to it throws. Anything larger
    // throws NegativeArraySizeException.
    final int length = 74 - 2 * lengthSeed;
    final byte[] toDecode = new byte[length];

    int offset = 142 - offsetSeed;
    int key = keySeed + 68;
    int decodeIndex = 0;

    while (true) {
      // The first byte is the starting key. Each later byte is the previous one minus the current
      // table entry plus one; for example, key 80 and entry 5 give 76. In total, length minus one
      // entries are read, starting at offset.
      toDecode[decodeIndex] = (byte) (key);
      if (decodeIndex == length - 1)
        break;
      key = (key - fromDecode[offset]) + 1;
      offset++;
      decodeIndex++;
    }
    // The high-byte String constructor maps each byte to a char from 0 to 255. intern returns the
    // shared instance of that string.
    return new String(toDecode, 0).intern();
  }

}
