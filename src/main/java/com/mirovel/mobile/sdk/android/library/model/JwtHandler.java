/*
 * Stores the registered client's data, including its JSON Web Key Set, and checks signed JWTs
 * against it using the Nimbus JOSE library. parseJwt parses the input and routes the result
 * through a handler: plain and encrypted objects are rejected, and a signed object is checked
 * against the stored key whose id matches its header. If that check fails, a fresh key set is
 * fetched for the client id held by ServiceContainer's ClientManager, saved into the client data,
 * and used for a second check. The listener is told the outcome. cachedData keeps the client
 * record after its first load or save, and saveJwt and loadJwt keep a serialized token under a
 * separate storage key.
 */
package com.mirovel.mobile.sdk.android.library.model;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.mirovel.mobile.sdk.android.library.handlers.IdTokenCheckHandler;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientData;
import com.mirovel.mobile.sdk.android.library.model.entity.ClientDataFactory;
import com.mirovel.mobile.sdk.android.library.model.entity.RegistrationResponse;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObject;
import com.nimbusds.jose.JOSEObjectHandler;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.PlainObject;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;

import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.text.ParseException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Path;

import unnamed.HttpClientProvider;
import unnamed.ServiceContainer;
import unnamed.StringConverter;
import unnamed.StringStorage;

public final class JwtHandler {

  private final StringStorage storage;

  private final MirovelClientConfigModel configModel;

  private final Context context;

  private JwksApi jwksService;

  private JWK lastJwk;

  public JwtHandler(final MirovelClientConfigModel configModel, final Context context) {
    this.storage = new StringStorage(context, decode(170, encodedStrings[22], encodedStrings[84]));
    this.configModel = configModel;
    this.context = context;
    // The StringConverter makes the key set arrive as a raw String body, which is then parsed with
    // JWKSet.parse.
    this.jwksService = ServiceContainer.createRestAdapter(configModel, HttpClientProvider.getClient(), new StringConverter()).create(JwksApi.class);
  }

  public final void saveRegistration(final RegistrationResponse registration) {
    new ClientDataFactory();
    // Replaces any stored client record with one built from the registration, so the new record
    // carries only what fromRegistration puts into it.
    saveClient(ClientDataFactory.fromRegistration(registration));
  }

  private void saveClient(final ClientData client) {
    // The record is stored as Gson JSON. The cache is updated as well, so loadClient will not read
    // storage again.
    storage.put(decode(keyOffset | 0x62, encodedStrings[157] + 1, encodedStrings[84]), new Gson().toJson(client));
    cachedData = client;
  }

  /**
   * Null until the first load or save. While it is null, loadClient asks storage again on every
   * call, so a missing record is looked up each time.
   */
  private ClientData cachedData;

  final private static byte[] encodedStrings = { 78, 14, -75, 124, 28, 9, 4, -6, 0, -67, 85, -4, -78, 81, -14, 18, 2, -13, -68, 74, -4, -4, 22, -4, -3, -5, 10, -77, 80, -12, 9, -4, -1, 18, -83, 71, 13, -2, -1, -76, 77, 4, -11, -1, 12, -75, 84, 2, -4, 4, -16, 7, -1, -56, -11, 28, 9, 4, -6, 0, -67, 85, -4, -78, 81, -14, 18, 2, -13, -68, 75, 14, -11, 9, -82, 13, -11, 0, -8, 3, 3, 6, -4, -37, 42, -2, -3, 10, 7, -48, 48, -12, 0, 2, 10, 7, -10, -7, 12, 8, -1, 28, 9, 4, -6, 0, -67, 85, -4, -78, 87, -16, 14, -8, -2, 20, -88, 74, -4, -4, 22, -4, -3, -5, 10, -77, 84, -9, -1, 8, -12, 20, 2, -2, -12, -56, -11, 0, -8, 3, 3, 6, -4, -25, 34, -10, 10, -36, 28, -32, 45, 0, 1, -8, -1, 18, -38, 25, 16, -18, 4, -2, 20, -18, 0, -8, 3, 3, 6, -4, -25, 34, -10, 10, -36, 28, -32, 45, 0, 1, -8, -1, 18, -42, 28, -15, 28, -3, -5, 10, 2, -17, 28, 9, 4, -6, 0, -67, 85, -4, -78, 72, -1, 10, -8, 14, -16, 20, -14, -68, 74, -4, -4, 22, -4, -3, -5, 10, -77, 84, -9, -1, 8, -12, 20, 2, -2, -12, -68, 87, -16, 14, -8, -2, 4, -5, -1, 20, -10, 7, 0, -77, 76, -5, 21, -76, -11, 34, -10, 10, -36, 28, -32, 45, 0, 1, -8, -1, 18, -38, 35, -10, 2, 8 };
  /**
   * keyOffset | 0x62 is 12 | 98, which is 110. That value is the position seed for the
   * client-record key.
   */
  private static int keyOffset = 12;

  final ClientData loadClient() {
    if (cachedData == null)
      cachedData = storage.get(decode(keyOffset | 0x62, encodedStrings[157] + 1, encodedStrings[84]), ClientData.class);
    return cachedData;
  }

  /**
   * The returned object is not proof of verification. On the fetch path the listener is called
   * later from a network callback, after this method has already returned. A parse error calls
   * onFailure and returns null.
   */
  public final JOSEObject parseJwt(final String input, final Listener jwtParserHandler) {
    try {
      final JOSEObjectHandler<JOSEObject> jwtParserJOSEObjectHandler = new JOSEObjectHandler<JOSEObject>() {

        private final byte[] encoded = { 41, 63, 14, -36, 44, -8, 18, 10, -6, 7, -12, 2, -65, 76, -2, -2, 24, -2, -1, -3, 12, 8, -80, 70, 21, 0, 3, -10, 12, 9, -5, 16, -86, 81, 4, 8, -81, 86, 5, -2, 3, 2, 6, 5, -12, 2, -51, 36, -8, 12, -34, 30, -30, 47, 2, 3, -6, 1, 20, -36, 37, -8, 4, 10 };

        @Override
        public JOSEObject onPlainObject(final PlainObject plainObject) {
          // Unsigned tokens always count as a failure.
          jwtParserHandler.onFailure();
          return null;
        }

        @Override
        public JOSEObject onJWSObject(final JWSObject jwsObject) {
          // A null key id in the header makes findSignatureKey accept the first signing key in the
          // set.
          final JWK key = findSignatureKey(jwsObject.getHeader().getKeyID());
          if (verifySignature(jwsObject, key)) {
            jwtParserHandler.onSuccess();
          }
          else {
            // the stored key set could not verify the signature, so fetch a fresh one and retry
            jwksService.requestJwks(ServiceContainer.getClientManager().getCredentials().getClientId(), new Callback<String>() {

              private final byte[] encoded = { 83, 16, 78, -15, -27, -8, -3, 7, 1, 68, -84, 5, 79, -80, 15, -17, -1, 14, 69, -74, -13, 12, -8, 83, -79, 13, -8, 5, 2, -17, 72, 12, -33, 11, -9, 37, -27, 33, -44, 1, 0, 9, 2, -17, 39, -34, 11, -1, -7, -27, -8, -3, 7, 1, 68, -84, 5, 79, -82, 13, -15, 2, 9, 4, -17, 17, 69, -74, -13, 12, -8, 71, 12 };

              @Override
              public void success(final String jwk, final Response response) {
                try {
                  // The whole response body must be a key set; a ParseException ends in onFailure.
                  final JWKSet jwks = JWKSet.parse(jwk);
                  final ClientData client = loadClient();
                  // With no stored client record, the fetched keys are not saved. The lookup below
                  // then returns null, verifySignature returns false, and the listener gets
                  // onFailure.
                  if (client != null) {
                    new ClientDataFactory();
                    saveClient(ClientDataFactory.withJwks(client, jwks));
                  }

                  // This second attempt is the last one: each token causes at most one key fetch.
                  final JWK key = findSignatureKey(jwsObject.getHeader().getKeyID());
                  if (verifySignature(jwsObject, key)) {
                    jwtParserHandler.onSuccess();
                  }
                  else {
                    jwtParserHandler.onFailure();
                  }
                } catch (final ParseException e) {
                  Log.d(decode(encoded[8], encoded[40], encoded[65]).intern(), decode(encoded[40], encoded[33], 45).intern(), e);
                  jwtParserHandler.onFailure();
                }
              }

              @Override
              public void failure(final RetrofitError retrofitError) {
                // A network or HTTP failure while fetching keys is logged and reported as a
                // failure.
                Log.d(decode(encoded[8], encoded[40], encoded[65]).intern(), decode(encoded[40], encoded[7], encoded[40]).intern(), retrofitError);
                jwtParserHandler.onFailure();
              }

              // Decodes an obfuscated string from the table of this callback.
              private String decode(final int valueSeed, int length, final int positionSeed) {
                int index = -1;
                // Builds length plus 18 bytes. The first byte is valueSeed times 9 plus 70; for
                // example, 2 gives 88. Each later byte subtracts the table entry at a position
                // that starts at 49 minus positionSeed.
                length += 18;
                int value = valueSeed * 9 + 70;
                int position = 49 - positionSeed;
                final byte[] result = new byte[length];
                length--;
                while (true) {
                  index++;
                  result[index] = (byte) value;
                  if (index == length)
                    return new String(result, 0);
                  value = value - encoded[position];
                  position++;
                }
              }

            });
          }
          // The signed object is returned whether or not it was verified; only the listener
          // reports the outcome.
          return jwsObject;
        }

        @Override
        public JOSEObject onJWEObject(final JWEObject jweObject) {
          // Encrypted tokens are logged and rejected without any attempt to decrypt them.
          Log.d(decode(encoded[25], encoded[57], encoded[25]).intern(), decode(encoded[57], encoded[25], encoded[57]).intern());
          jwtParserHandler.onFailure();
          return null;
        }

        // Decodes an obfuscated string from the table of this handler.
        private String decode(final int positionSeed, final int lengthSeed, final int valueSeed) {
          // The length is 44 minus 26 times lengthSeed, so a lengthSeed of 1 gives 18 bytes.
          // position is incremented before each table read, so the first entry read is at 47 minus
          // 43 times positionSeed. Each later byte is the previous one plus that entry minus 3.
          int value = 79 - valueSeed * 10;
          int index = 0;
          int position = 46 - positionSeed * 43;
          int last = 44 - lengthSeed * 26;
          final byte[] result = new byte[last];
          last--;
          while (true) {
            position++;
            result[index] = (byte) value;
            if (index == last)
              return new String(result, 0);
            index++;
            value = value + encoded[position] - 3;
          }
        }

      };
      return JWSObject.parse(input, jwtParserJOSEObjectHandler);
    } catch (final ParseException e) {
      jwtParserHandler.onFailure();
      return null;
    }
  }

  private boolean verifySignature(final JWSObject jwsObject, final JWK key) {
    // lastJwk is recorded even when the key is null.
    lastJwk = key;
    if (key == null)
      return false;
    final String keyType = key.getKeyType().getValue();
    int verifierType = -1;
    // The hash check narrows the key type, and equals then confirms it against the decoded name,
    // because different strings can share a hash code. Type 0 leads to the RSA verifier and type 1
    // to the EC verifier.
    switch (keyType.hashCode()) {
      case 2206:
        if (keyType.equals(decode(147, encodedStrings[8], encodedStrings[8])))
          verifierType = 1;
        break;
      case 81440:
        if (keyType.equals(decode(57, encodedStrings[152], encodedStrings[36])))
          verifierType = 0;
        break;
      default:
        break;
    }
    final JWSVerifier verifier;
    switch (verifierType) {
      case 0:
        verifier = createRsaVerifier((RSAKey) key);
        break;
      case 1:
        verifier = createEcVerifier((ECKey) key);
        break;
      default:
        verifier = null;
    }
    // An unknown key type, or a key that could not be converted, gives no verifier, and that
    // counts as an unverified signature.
    if (verifier == null)
      return false;

    try {
      jwsObject.verify(verifier);
      // Success requires the object's state to be VERIFIED after verify. A JOSEException is logged
      // and also returns false.
      if (!JWSObject.State.VERIFIED.equals(jwsObject.getState()))
        return false;
      return true;
    } catch (final JOSEException e) {
      Log.d(decode(encodedStrings[8], encodedStrings[158], encodedStrings[26]), decode(146, encodedStrings[260], encodedStrings[152]), e);
      return false;
    }
  }

  private static JWSVerifier createRsaVerifier(final RSAKey key) {
    try {
      final RSAPublicKey pubKey = key.toRSAPublicKey();
      // If the key cannot be converted to a Java public key, the error is logged and null is
      // returned, which verifySignature treats as a failure.
      return new RSASSAVerifier(pubKey);
    } catch (final NoSuchAlgorithmException | InvalidKeySpecException e) {
      Log.d(decode(encodedStrings[8], encodedStrings[158], encodedStrings[26]), decode(55, 54, encodedStrings[152]), e);
      return null;
    }
  }

  private static JWSVerifier createEcVerifier(final ECKey key) {
    try {
      final ECPublicKey pubKey = key.toECPublicKey();
      // The verifier is built from the affine X and Y coordinates of the public point.
      return new ECDSAVerifier(pubKey.getW().getAffineX(), pubKey.getW().getAffineY());
    } catch (final NoSuchAlgorithmException | InvalidKeySpecException e) {
      Log.d(decode(encodedStrings[8], encodedStrings[158], encodedStrings[26]), decode(55, 54, encodedStrings[152]), e);
      return null;
    }
  }

  // The signing key with the given key id, or the first signing key when the id is null.
  final JWK findSignatureKey(final String keyId) {
    // A missing client record, a missing key set, or a key set that does not parse all give null.
    final ClientData client = loadClient();
    if (client == null)
      return null;
    final String jwkString = client.getJwks();
    if (jwkString == null)
      return null;
    final JWKSet jwks;
    try {
      jwks = JWKSet.parse(jwkString);
    } catch (final ParseException e) {
      Log.d(decode(encodedStrings[8], encodedStrings[158], encodedStrings[26]), decode(192, encodedStrings[244], encodedStrings[152]), e);
      return null;
    }

    // Returns the first match in the set's order. A key with no declared use is skipped, because
    // SIGNATURE.equals(null) is false.
    for (final JWK key : jwks.getKeys())
      if (KeyUse.SIGNATURE.equals(key.getKeyUse()) && (keyId == null || keyId.equals(key.getKeyID())))
        return key;

    return null;
  }

  public final void saveJwt(final JOSEObject jwtObject) {
    if (jwtObject == null) {
      // A null token is stored as a null value under the same key that loadJwt reads.
      storage.put(decode(-encodedStrings[34], encodedStrings[157], encodedStrings[84]), (String) null);
    }
    else
      storage.put(decode(-encodedStrings[34], encodedStrings[157], encodedStrings[84]), jwtObject.serialize());
  }

  public final JOSEObject loadJwt() {
    final String stroage = this.storage.get(decode(-encodedStrings[34], encodedStrings[157], encodedStrings[84]), (String) null);
    if (stroage == null)
      return null;

    try {
      // JOSEObject.parse returns whichever JOSE type the string encodes, without checking any
      // signature; a loaded token is not verified again here.
      final JOSEObject jwt = JOSEObject.parse(stroage);
      return jwt;
    } catch (final ParseException e) {
      Log.d(decode(encodedStrings[8], encodedStrings[158], encodedStrings[26]), decode(243, 50, encodedStrings[152]), e);
      return null;
    }
  }

  // Decodes an obfuscated string from the class table.
  private static String decode(final int positionSeed, int length, int value) {
    int index = 0;
    // Reading starts at 247 minus positionSeed. The first byte is value plus 69, and the output is
    // length plus 2 bytes, so a length argument of 3 gives 5 bytes. Each later byte is the
    // previous one plus the current entry minus 1.
    int position = 247 - positionSeed;
    final byte[] source = encodedStrings;
    value += 69;
    length += 2;
    final byte[] result = new byte[length];
    length--;
    while (true) {
      result[index] = (byte) value;
      if (index == length)
        return new String(result, 0).intern();
      index++;
      final byte delta = source[position];
      position++;
      value = value + delta - 1;
    }
  }

  /**
   * Told once the id token was checked: a failed check passes the exception.
   */
  public abstract static class Listener implements IdTokenCheckHandler {

    /**
     * onSuccess and onFailure both pass a null object here; a null exception means the token was
     * verified.
     */
    public abstract void decoded(JOSEObject joseObject, Exception errorException);

    @Override
    public final void onSuccess() {
      decoded(null, null);
    }

    @Override
    public final void onFailure() {
      decoded(null, new JOSEException("The id token could not be verified"));
    }
  }

  /**
   * The client id fills the path segment, and the key set body comes back as a String.
   */
  private static interface JwksApi {

    @GET("/oauth/jwk/{client_id}.jwks")
    void requestJwks(@Path("client_id") String clientId, Callback<String> callback);
  }

}
