/*
 * Builds one OkHttpClient through chained setters and wraps it in a Retrofit OkClient. Timeouts
 * and the cookie handler go straight onto the client. pinnedKeyStore opens a raw resource and
 * hashes it with CryptoHelper. It throws SecurityException unless the hash matches the expected
 * value, then loads the resource as a key store. That store feeds both the key managers and a
 * PinningTrustManager for a new SSLContext, and strict hostname verification is set. build wraps
 * the client as configured so far, so the setters should run first.
 */
package unnamed;

import android.content.res.Resources;

import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

import retrofit.client.OkClient;

public final class HttpClientBuilder {

    /**
     * Empty password, used both to load the key store and to unlock its keys, so the resource must
     * open without a password.
     */
    private static final char[] password = new char[0];

    /**
     * Every setter mutates this single instance, and build wraps it.
     */
    private OkHttpClient client = new OkHttpClient();

    /**
     * Table read by decode; single entries are also passed as decode's arguments.
     */
    private static final byte[] encoded = {57, -32, 69, 104, -7, 8, 10, 9, 21, -2, -68, 68, 3, 14, 3, -10, -2, 4, -5, -1, 20,
            -14, -68, 81, -6, 6, 1, -4, 6, -6, -70, 76, -5, 21, -88, 84, 2, -4, 4, -12, -68, 88, -21, 19, -82, 85, -18,
            13, 4, -10, 14, -12, 0, -53};

    /**
     * Value is taken as milliseconds and passed through unchanged.
     */
    public final HttpClientBuilder connectTimeout(int i) {
        this.client.setConnectTimeout(i, TimeUnit.MILLISECONDS);
        return this;
    }

    public final HttpClientBuilder readTimeout(int i) {
        this.client.setReadTimeout(i, TimeUnit.MILLISECONDS);
        return this;
    }

    public final HttpClientBuilder cookieHandler(CookieHandler cookieHandler) {
        this.client.setCookieHandler(cookieHandler);
        return this;
    }

    private HttpClientBuilder keyStore(InputStream inputStream) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableKeyException, KeyManagementException {
        // The key store type name and, below, the SSLContext protocol name both come from decode.
        KeyStore keyStore = KeyStore.getInstance(decode(encoded[52], encoded[26], encoded[52]).intern());
        keyStore.load(inputStream, password);
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        TrustManager[] trustManager = {new PinningTrustManager(keyStore)};
        // Must run before getKeyManagers below, which needs an initialized factory.
        keyManagerFactory.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance(decode(encoded[26], encoded[36], encoded[52]).intern());
        // A null SecureRandom makes the context use its default source.
        sslContext.init(keyManagerFactory.getKeyManagers(), trustManager, null);
        this.client.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
        this.client.setSslSocketFactory(sslContext.getSocketFactory());
        return this;
    }

    public final HttpClientBuilder pinnedKeyStore(Resources resources, int certificateFile, String certificateHash) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, UnrecoverableKeyException, KeyManagementException {
        InputStream inputStream = resources.openRawResource(certificateFile);
        String keyStoreHash = CryptoHelper.hashStream(inputStream);
        // Hashing consumed the stream, so it is rewound for the key store load; a stream without
        // mark support throws IOException here.
        inputStream.reset();
        // A null or empty hash is rejected outright; the comparison ignores case, so upper- and
        // lower-case hex both match.
        if (keyStoreHash == null || keyStoreHash.equals("") || !keyStoreHash.equalsIgnoreCase(certificateHash)) {
            throw new SecurityException(decode(encoded[26], encoded[52], encoded[26]).intern());
        }
        return keyStore(inputStream);
    }

    public final OkClient build() {
        return new OkClient(this.client);
    }

    // Decodes an obfuscated string from the encoded table.
    private static String decode(int valueKey, int indexKey, int lengthKey) {
        // Start index, output length and first character come from the three arguments; each later
        // byte is the previous one plus the next table byte minus one.
        int index = 7 - 2 * indexKey;
        int length = lengthKey * 44;
        length += 3;
        byte[] data = encoded;
        int value = valueKey * 18;
        value += 66;
        int pos = 0;
        byte[] out = new byte[length];
        // Turns the count into the last index, so the loop returns right after writing it.
        length--;
        while (true) {
            index++;
            out[pos] = (byte) value;
            if (pos == length) {
                // This String constructor sets each char's high byte to 0, so each byte becomes
                // one char with its unsigned value.
                return new String(out, 0);
            }
            byte delta = data[index];
            pos++;
            value = value + delta - 1;
        }
    }
}
