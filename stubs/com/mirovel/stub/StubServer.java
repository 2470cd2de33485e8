// Stand-in for the SDK's OAuth and push-authentication server, for the tests and the example only (see README).
package com.mirovel.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mirovel.mobile.sdk.android.library.model.entity.AuthenticationRequest;
import com.mirovel.mobile.sdk.android.library.model.entity.HandshakeResponse;
import com.mirovel.mobile.sdk.android.library.model.entity.OAuthError;
import com.mirovel.mobile.sdk.android.library.model.entity.RegistrationChallenge;
import com.mirovel.mobile.sdk.android.library.model.entity.RegistrationResponse;
import com.mirovel.mobile.sdk.android.library.model.entity.TokenResponse;
import com.mirovel.stub.MiniHttps.Reply;
import com.mirovel.stub.MiniHttps.Request;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import unnamed.CryptoHelper;
import unnamed.OcraGenerator;

/**
 * Stand-in for the SDK's OAuth and push-authentication server, for the tests and the example app.
 * Not a real server: all state is in memory, there are no users or consent pages, and it trusts
 * whoever holds the test certificate.
 * <p>
 * It does run the protocol for real: OCRA-checked client registration, one-time authorization
 * codes, rotating refresh tokens, RS256 id tokens, enrollment with a hybrid-RSA key exchange and
 * encrypted push transactions. Tokens are upper-case hex and compared case-insensitively.
 * HTTPS comes from {@link MiniHttps} (127.0.0.1, certificate stubs/server.p12).
 */
public final class StubServer {

    private static final File KEY_STORE = new File("stubs/server.p12");
    private static final char[] KEY_STORE_PASSWORD = "stubpass".toCharArray();
    /**
     * Tokens are announced as living this many seconds, but nothing here removes them when that
     * time runs out. They stay valid until expireAccessTokens, a revoke or, for refresh tokens, a
     * rotation. An OAuth server stops accepting a token once its expires_in has passed.
     */
    private static final long EXPIRES_IN = 3600L;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern JWKS_PATH = Pattern.compile("GET /oauth/jwk/([^/]+)\\.jwks");
    private static final Pattern DATA_PATH = Pattern.compile("GET /oauth/authenticate/transaction/([^/]+)/data");
    private static final Pattern ANSWER_PATH = Pattern.compile("POST /oauth/authenticate/transaction/([^/]+)/answer");
    /** Routes that need the client's Basic credentials. */
    private static final Set<String> CLIENT_ROUTES = Set.of("POST /oauth/validation/client", "POST /oauth/token",
            "POST /oauth/revoke", "POST /oauth/revoke/client", "POST /oauth/enrollment/init",
            "POST /oauth/enrollment/publickey", "POST /oauth/enrollment/acknowledge");

    private final String appSecret;
    private final MiniHttps http;
    private final SSLContext browserTls;
    private final String baseUrl;

    /** The server's enrollment key pair; its private key is protected with serverSecret. */
    private final char[] serverSecret = hex(32).toCharArray();
    private final unnamed.EnrolledKeyPair serverKeys = unnamed.EnrollmentKeyGenerator.generateKeyPair("stub-server-key", serverSecret);

    private final Map<String, RegistrationChallenge> challenges = new ConcurrentHashMap<>();
    private final Map<String, Client> clients = new ConcurrentHashMap<>();
    private final Map<String, Code> codes = new ConcurrentHashMap<>();
    private final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Handshake> handshakes = new ConcurrentHashMap<>();
    private final Map<String, Device> devices = new ConcurrentHashMap<>(); // by push token
    private final Map<String, Transaction> transactions = new ConcurrentHashMap<>();
    private final Map<String, String> results = new ConcurrentHashMap<>(); // by transaction id
    private final Map<String, Integer> refusedAnswers = new ConcurrentHashMap<>(); // by transaction id
    private final Map<String, Queue<Failure>> failures = new ConcurrentHashMap<>();
    private final Object enrollmentLock = new Object();
    private volatile String authorizeError;

    private StubServer(String appSecret) throws Exception {
        if (appSecret == null) {
            throw new IllegalArgumentException("appSecret");
        }
        this.appSecret = appSecret;
        KeyStore store = MiniHttps.loadKeyStore(KEY_STORE, KEY_STORE_PASSWORD);
        browserTls = MiniHttps.clientContext(store);
        http = new MiniHttps(MiniHttps.serverContext(store, KEY_STORE_PASSWORD),
                Integer.getInteger("mirovel.stub.port", 0), this::handle);
        baseUrl = "https://localhost:" + http.port();
    }

    /** Starts a server on 127.0.0.1 (port: system property mirovel.stub.port, default any). */
    public static StubServer start(String appSecret) throws Exception {
        return new StubServer(appSecret);
    }

    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop();
    }

    /** The browser: GETs the authorize URL (no redirects followed) and returns the 302's Location. */
    public String browse(String authorizeUrl) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(authorizeUrl).openConnection();
        connection.setSSLSocketFactory(browserTls.getSocketFactory());
        connection.setInstanceFollowRedirects(false);
        try {
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (status != 302 || location == null) {
                throw new IOException("authorize page answered " + status + " without a redirect");
            }
            return location;
        } finally {
            connection.disconnect();
        }
    }

    /** Null: the authorize page approves; otherwise it redirects back with this error. */
    public void setAuthorizeError(String error) {
        authorizeError = error;
    }

    /** The next request to exactly this path answers status with {"error": error}. */
    public void failNext(String path, int status, String error) {
        failures.computeIfAbsent(path, p -> new ConcurrentLinkedQueue<>()).add(new Failure(status, error));
    }

    /** Gives every client a new id-token signing key (new kid). */
    public void rotateSigningKey() {
        for (Client client : clients.values()) {
            client.key = new SigningKey();
        }
    }

    /** Forgets all access tokens, user and client ones. */
    public void expireAccessTokens() {
        accessTokens.clear();
    }

    /** Forgets all registered clients. */
    public void forgetClients() {
        clients.clear();
    }

    /** Whether this access or refresh token is currently valid. */
    public boolean isActive(String token) {
        String key = upper(token);
        return key != null && (accessTokens.containsKey(key) || refreshTokens.containsKey(key));
    }

    /**
     * The push service: opens a transaction for the device enrolled with pushToken and returns
     * the push data {"message", "transaction_id"}.
     */
    public Map<String, String> newTransaction(String pushToken, String message, boolean pinRequired, int maxAttempts,
            String details) {
        Device device = pushToken == null ? null : devices.get(pushToken);
        if (device == null) {
            throw new IllegalArgumentException("no device enrolled with push token " + pushToken);
        }
        Transaction transaction = new Transaction(hex(16), hex(32), device, message, pinRequired, maxAttempts, details);
        transactions.put(transaction.id, transaction);
        Map<String, String> push = new LinkedHashMap<>();
        push.put("message", message);
        push.put("transaction_id", transaction.id);
        return push;
    }

    /** Null until answered, then "accepted" or "denied". */
    public String transactionResult(String transactionId) {
        return results.get(transactionId);
    }

    /** How many answers to this transaction were refused. */
    public int failedAnswers(String transactionId) {
        return refusedAnswers.getOrDefault(transactionId, 0);
    }

    private Reply handle(Request request) throws Exception {
        Queue<Failure> queue = failures.get(request.path());
        Failure failure = queue == null ? null : queue.poll();
        if (failure != null) {
            return error(failure.status, failure.error);
        }
        String route = request.method() + " " + request.path();
        Client client = null;
        if (CLIENT_ROUTES.contains(route) && (client = authenticate(request)) == null) {
            return error(401, "invalid_client");
        }
        Map<String, String> form = request.form();
        switch (route) {
            case "GET /oauth/client/challenge": return challenge();
            case "POST /oauth/client/response": return register(form);
            case "POST /oauth/validation/client": return ok();
            case "GET /oauth/authorize": return authorize(request.query());
            case "POST /oauth/token": return token(client, form);
            case "POST /oauth/revoke": return revoke(client, upper(form.get("token")));
            case "POST /oauth/revoke/client": return revokeClient(client);
            case "POST /oauth/enrollment/init": return enrollmentInit(client, form);
            case "POST /oauth/enrollment/publickey": return enrollmentPublicKey(client, form);
            case "POST /oauth/enrollment/acknowledge": return enrollmentAcknowledge(client, form);
            case "GET /api/greeting": return greeting(request);
            default: break;
        }
        Matcher match = JWKS_PATH.matcher(route);
        if (match.matches()) {
            Client owner = clients.get(match.group(1));
            return owner == null ? error(404, "not_found") : new Reply(200, owner.key.publicJwks);
        }
        if ((match = DATA_PATH.matcher(route)).matches()) {
            return transactionData(match.group(1), request.query().get("client_id"));
        }
        if ((match = ANSWER_PATH.matcher(route)).matches()) {
            return transactionAnswer(match.group(1), form);
        }
        return error(404, "not_found");
    }

    // Registration: an OCRA challenge answered with the app secret earns client credentials.

    private Reply challenge() {
        RegistrationChallenge challenge = new RegistrationChallenge(hex(16), hex(8), RANDOM.nextLong() & Long.MAX_VALUE);
        challenges.put(challenge.getIdentifier(), challenge);
        return json(200, challenge);
    }

    private Reply register(Map<String, String> form) {
        String identifier = form.get("identifier");
        RegistrationChallenge challenge = identifier == null ? null : challenges.remove(identifier);
        String response = form.get("response");
        if (challenge == null || response == null || !response.equals(OcraGenerator.generate(appSecret, challenge))) {
            return error(400, "invalid_request");
        }
        Client client = new Client();
        clients.put(client.id, client);
        return json(200, new RegistrationResponse(client.id, client.secret, client.key.publicJwks));
    }

    /** The client named by the Basic header, if its secret matches. */
    private Client authenticate(Request request) {
        String header = request.header("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String credentials;
        try {
            credentials = new String(Base64.getUrlDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = credentials.indexOf(':');
        Client client = colon < 0 ? null : clients.get(credentials.substring(0, colon));
        boolean match = client != null && MessageDigest.isEqual(client.secret.getBytes(StandardCharsets.UTF_8),
                credentials.substring(colon + 1).getBytes(StandardCharsets.UTF_8));
        return match ? client : null;
    }

    // Authorization: the code flow, refresh with rotation, client credentials and revocation.

    private Reply authorize(Map<String, String> query) {
        String clientId = query.get("client_id");
        Client client = clientId == null ? null : clients.get(clientId);
        String redirectUri = query.get("redirect_uri");
        if (client == null || redirectUri == null || redirectUri.isEmpty()) {
            return error(400, client == null ? "invalid_client" : "invalid_request");
        }
        String error = authorizeError;
        if (error == null && !"code".equals(query.get("response_type"))) {
            error = "unsupported_response_type";
        }
        Map<String, String> params = new LinkedHashMap<>();
        if (error != null) {
            params.put("error", error);
        } else {
            String code = hex(16);
            // No login is asked for: each approved authorize request makes up a new random user.
            // Two sign-ins therefore never share a user or its enrollment. A real provider gives
            // the same person the same subject each time.
            codes.put(code, new Code(client.id, redirectUri, query.getOrDefault("scope", ""), "user-" + hex(8)));
            params.put("code", code);
        }
        if (query.get("state") != null) {
            params.put("state", query.get("state"));
        }
        StringBuilder location = new StringBuilder(redirectUri);
        char separator = redirectUri.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> param : params.entrySet()) {
            location.append(separator).append(encode(param.getKey())).append('=').append(encode(param.getValue()));
            separator = '&';
        }
        return new Reply(302, null).header("Location", location.toString());
    }

    private Reply token(Client client, Map<String, String> form) throws JOSEException {
        String grantType = form.get("grant_type");
        if (grantType == null) {
            return error(400, "invalid_request");
        }
        switch (grantType) {
            case "authorization_code": {
                String value = form.get("code");
                Code code = value == null ? null : codes.remove(value); // one use, even when refused
                if (code == null || !code.clientId.equals(client.id) || !code.redirectUri.equals(form.get("redirect_uri"))) {
                    return error(400, "invalid_grant");
                }
                boolean openId = Arrays.asList(code.scope.split(" ")).contains("openid");
                return userTokens(client, code.user, openId ? idToken(client, code.user) : null);
            }
            case "refresh_token": {
                String key = upper(form.get("refresh_token"));
                Grant grant = key == null ? null : refreshTokens.get(key);
                // rotation: the used refresh token is gone once this succeeds
                if (grant == null || !grant.clientId.equals(client.id) || !refreshTokens.remove(key, grant)) {
                    return error(400, "invalid_grant");
                }
                return userTokens(client, grant.user, null);
            }
            case "client_credentials": {
                String access = hex(32);
                accessTokens.put(access, new Grant(client.id, null));
                return json(200, new TokenResponse("Bearer", access, null, EXPIRES_IN, null));
            }
            default:
                return error(400, "unsupported_grant_type");
        }
    }

    private Reply userTokens(Client client, String user, String idToken) {
        String access = hex(32);
        String refresh = hex(32);
        accessTokens.put(access, new Grant(client.id, user));
        refreshTokens.put(refresh, new Grant(client.id, user));
        return json(200, new TokenResponse("Bearer", access, refresh, EXPIRES_IN, idToken));
    }

    /** An RS256 id token signed with the client's current key. */
    private String idToken(Client client, String user) throws JOSEException {
        SigningKey key = client.key;
        Date now = new Date();
        // Only iss, sub, aud, iat and exp are set. A nonce sent to the authorize endpoint is never
        // stored or copied into this token. An OpenID Connect provider must return that nonce in
        // the id token when the request carried one.
        JWTClaimsSet claims = new JWTClaimsSet();
        claims.setIssuer(baseUrl);
        claims.setSubject(user);
        claims.setAudience(client.id);
        claims.setIssueTime(now);
        claims.setExpirationTime(new Date(now.getTime() + EXPIRES_IN * 1000));
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.kid).build(), claims);
        jwt.sign(new RSASSASigner((RSAPrivateKey) key.pair.getPrivate()));
        return jwt.serialize();
    }

    /** Forgets one of the client's tokens; unknown tokens still answer 200 (RFC 7009). */
    private Reply revoke(Client client, String token) {
        if (token != null) {
            accessTokens.computeIfPresent(token, (key, grant) -> grant.clientId.equals(client.id) ? null : grant);
            refreshTokens.computeIfPresent(token, (key, grant) -> grant.clientId.equals(client.id) ? null : grant);
        }
        return ok();
    }

    private Reply revokeClient(Client client) {
        accessTokens.values().removeIf(grant -> grant.clientId.equals(client.id));
        refreshTokens.values().removeIf(grant -> grant.clientId.equals(client.id));
        return ok();
    }

    private Reply greeting(Request request) {
        String header = request.header("Authorization");
        String token = header != null && header.regionMatches(true, 0, "Bearer ", 0, 7) ? upper(header.substring(7).trim()) : null;
        if (token == null || !accessTokens.containsKey(token)) {
            return error(401, "invalid_token").header("WWW-Authenticate", "Bearer error=\"invalid_token\"");
        }
        String name = request.query().get("name");
        if (name == null || name.isEmpty()) {
            return error(400, "invalid_request");
        }
        return json(200, Map.of("greeting", "Hello, " + name));
    }

    // Enrollment: init (user's access token + push token), public key exchange, acknowledge.

    private Reply enrollmentInit(Client client, Map<String, String> form) {
        String accessToken = upper(form.get("access_token"));
        Grant grant = accessToken == null ? null : accessTokens.get(accessToken);
        if (grant == null || grant.user == null || !grant.clientId.equals(client.id)) {
            return error(400, "invalid_token");
        }
        String pushToken = form.get("push_token");
        if (pushToken == null || pushToken.isEmpty()) {
            return error(400, "invalid_request");
        }
        synchronized (enrollmentLock) {
            String conflict = enrollmentConflict(pushToken, grant.user);
            if (conflict != null) {
                return error(400, conflict);
            }
            Handshake handshake = new Handshake(client.id, grant.user, pushToken);
            handshakes.put(handshake.id, handshake);
            return json(200, new HandshakeResponse(handshake.id, null));
        }
    }

    private Reply enrollmentPublicKey(Client client, Map<String, String> form) {
        Handshake handshake = handshakeOf(client, form.get("identifier"));
        String encodedKey = form.get("app_public_key");
        if (handshake == null || encodedKey == null) {
            return error(400, "invalid_request");
        }
        try {
            byte[] key = Base64.getUrlDecoder().decode(encodedKey);
            KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)); // must be an RSA key
            handshake.appPublicKey = key;
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return error(400, "invalid_request");
        }
        return json(200, new HandshakeResponse(handshake.id, Base64.getUrlEncoder().encodeToString(serverKeys.getPublicKey())));
    }

    private Reply enrollmentAcknowledge(Client client, Map<String, String> form) {
        Handshake handshake = handshakeOf(client, form.get("identifier"));
        if (handshake == null || handshake.appPublicKey == null) {
            return error(400, "invalid_request");
        }
        synchronized (enrollmentLock) {
            String conflict = enrollmentConflict(handshake.pushToken, handshake.user);
            if (conflict != null) {
                return error(400, conflict);
            }
            handshakes.remove(handshake.id);
            devices.put(handshake.pushToken, new Device(client.id, handshake.user, handshake.appPublicKey));
        }
        return ok();
    }

    private Handshake handshakeOf(Client client, String identifier) {
        Handshake handshake = identifier == null ? null : handshakes.get(identifier);
        return handshake != null && handshake.clientId.equals(client.id) ? handshake : null;
    }

    private String enrollmentConflict(String pushToken, String user) {
        if (devices.containsKey(pushToken)) {
            return "device_already_enrolled";
        }
        boolean userEnrolled = devices.values().stream().anyMatch(device -> device.user.equals(user));
        return userEnrolled ? "user_already_enrolled" : null;
    }

    // Push transactions: the request goes out encrypted to the device, answers come back
    // encrypted to the server.

    private Reply transactionData(String id, String clientId) throws unnamed.HybridCryptoException {
        Transaction transaction = transactions.get(id);
        if (transaction == null || !transaction.device.clientId.equals(clientId)) {
            return error(404, "not_found");
        }
        String request = GSON.toJson(new AuthenticationRequest(transaction.id, transaction.message, transaction.token,
                new AuthenticationRequest.Options(transaction.pinRequired, transaction.maxAttempts, transaction.details)));
        byte[] encrypted = unnamed.HybridCrypto.encrypt(request.getBytes(StandardCharsets.UTF_8), transaction.device.publicKey);
        return json(200, Map.of("data", Base64.getEncoder().encodeToString(encrypted)));
    }

    private Reply transactionAnswer(String id, Map<String, String> form) {
        Transaction transaction = transactions.get(id);
        if (transaction == null) {
            return error(404, "not_found");
        }
        synchronized (transaction) {
            if (results.containsKey(id)) {
                return error(400, "invalid_grant"); // already answered; not counted
            }
            String token = decryptToHex(form.get("token"));
            boolean accepted = token != null && token.equalsIgnoreCase(transaction.token);
            if (accepted && form.containsKey("refreshToken")) {
                String refresh = decryptToHex(form.get("refreshToken"));
                Grant grant = refresh == null ? null : refreshTokens.get(refresh);
                accepted = grant != null && transaction.device.user.equals(grant.user);
            }
            if (!accepted) {
                refusedAnswers.merge(id, 1, Integer::sum);
                return error(400, "invalid_grant");
            }
            results.put(id, "true".equals(form.get("authenticated")) ? "accepted" : "denied");
        }
        return ok();
    }

    /** URL-safe Base64 ciphertext to the plain bytes as upper-case hex; null if it does not decrypt. */
    private String decryptToHex(String encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            byte[] plain = unnamed.HybridCrypto.decrypt(Base64.getUrlDecoder().decode(encoded), serverKeys.getProtectedPrivateKey(), serverSecret);
            return CryptoHelper.toHex(plain);
        } catch (unnamed.HybridCryptoException | IllegalArgumentException e) {
            return null;
        }
    }

    private static Reply json(int status, Object body) {
        return new Reply(status, GSON.toJson(body));
    }

    private static Reply error(int status, String error) {
        return json(status, new OAuthError(error));
    }

    private static Reply ok() {
        return new Reply(200, "{}");
    }

    /** Upper-case hex of n random bytes. */
    private static String hex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        return CryptoHelper.toHex(random);
    }

    private static String upper(String token) {
        return token == null ? null : token.toUpperCase(Locale.ROOT);
    }

    /** URL-encodes with %20 for spaces, which every query parser reads the same way. */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** A registered client and its id-token signing key. */
    private static final class Client {
        final String id = hex(16);
        final String secret = hex(32);
        volatile SigningKey key = new SigningKey();
    }

    /** An RSA 2048 signing key and its public JWK set (use sig, alg RS256, kid). */
    private static final class SigningKey {
        final String kid = hex(8);
        final KeyPair pair;
        final String publicJwks;

        SigningKey() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                pair = generator.generateKeyPair();
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            RSAKey jwk = new RSAKey.Builder((RSAPublicKey) pair.getPublic()).keyUse(KeyUse.SIGNATURE)
                    .algorithm(JWSAlgorithm.RS256).keyID(kid).build();
            publicJwks = new JWKSet(jwk).toString();
        }
    }

    /** An authorization code: who asked, where to, for what, and the user who approved. */
    private record Code(String clientId, String redirectUri, String scope, String user) { }

    /** What a token stands for: the client and, for user tokens, the user (null for client tokens). */
    private record Grant(String clientId, String user) { }

    /** An enrolled device. */
    private record Device(String clientId, String user, byte[] publicKey) { }

    /** A pending test failure. */
    private record Failure(int status, String error) { }

    /** An enrollment between init and acknowledge. */
    private static final class Handshake {
        final String id = hex(16);
        final String clientId;
        final String user;
        final String pushToken;
        volatile byte[] appPublicKey;

        Handshake(String clientId, String user, String pushToken) {
            this.clientId = clientId;
            this.user = user;
            this.pushToken = pushToken;
        }
    }

    /** A push transaction and the one-time token the device must send back. Answers lock it. */
    private record Transaction(String id, String token, Device device, String message, boolean pinRequired,
            int maxAttempts, String details) { }
}
