/*
 * Checks the SDK's security pieces one by one: the key store hash check at client start, the
 * certificate pinning trust manager, SecureKeyStore, the Retrofit string converter and the OCRA
 * generator. Each piece is used directly, outside any network flow; only the hash check starts a
 * client.
 */
package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.mirovel.example.MirovelExample;
import com.mirovel.ocra.Ocra;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import retrofit.converter.ConversionException;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedOutput;
import unnamed.PinningTrustManager;
import unnamed.SecureKeyStore;
import unnamed.StringConverter;

public class SecurityTest extends SdkTestBase {

    private MirovelClient startWithKeyStoreHash(final String hash) throws Exception {
        // Clears the SDK's per-process singletons, so the new client really starts again with the
        // given hash instead of reusing the instances set up for the test.
        resetSdk();
        return new MirovelClient(activity, MirovelExample.config(stub.baseUrl()).setKeyStoreHash(hash));
    }

    @Test
    public void pinnedClientChecksKeyStoreHash() throws Exception {
        // A hash that does not match makes the client constructor throw.
        assertThrows(SecurityException.class, () -> startWithKeyStoreHash("00"));
        // The hash is compared ignoring case.
        startWithKeyStoreHash(MirovelExample.config("x").getKeyStoreHash().toLowerCase());
    }

    // chains.pem: a pinned root, a leaf that expired in 2001 under it, a certificate without CA
    // rights under it, and a leaf that this certificate signed.
    @Test
    public void pinnedCertificateAcceptsNoExpiredChainNorOneSignedByANonCa() throws Exception {
        final X509Certificate[] certs;
        try (InputStream in = getClass().getResourceAsStream("/chains.pem")) {
            // The certificates come back in file order, so indexes 0 to 3 follow the listing
            // above.
            certs = CertificateFactory.getInstance("X.509").generateCertificates(in).toArray(new X509Certificate[0]);
        }
        final KeyStore pinned = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty key store, which then holds only the pinned root.
        pinned.load(null, null);
        pinned.setCertificateEntry("root", certs[0]);
        final PinningTrustManager trustManager = new PinningTrustManager(pinned);
        assertThrows(CertificateException.class,
                () -> trustManager.checkServerTrusted(new X509Certificate[] {certs[1], certs[0]}, "ECDHE_ECDSA"));
        assertThrows(CertificateException.class,
                () -> trustManager.checkServerTrusted(new X509Certificate[] {certs[3], certs[2], certs[0]}, "ECDHE_ECDSA"));
    }

    @Test
    public void secureKeyStoreKeepsKeyUnderItsMasterKey() {
        final SecretKeySpec master = new SecretKeySpec("master-one".getBytes(StandardCharsets.US_ASCII), "AES");
        // Sixteen bytes, the size of an AES-128 key.
        final SecretKeySpec key = new SecretKeySpec(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}, "AES");
        // Each check uses a new SecureKeyStore, so every read goes through what an earlier
        // instance stored.
        assertTrue(new SecureKeyStore(activity).setKey("k", key, master));
        assertArrayEquals(key.getEncoded(), new SecureKeyStore(activity).getKey("k", master).getEncoded());
        final SecretKeySpec other = new SecretKeySpec("master-two".getBytes(StandardCharsets.US_ASCII), "AES");
        // Under a different master key the entry can't be read, and null comes back instead of an
        // exception.
        assertNull(new SecureKeyStore(activity).getKey("k", other));
        // The stored key store does not open under another master key, so nothing is stored.
        assertFalse(new SecureKeyStore(activity).setKey("k", other, other));
        // Delete also fails under the wrong master key and leaves the entry readable under the
        // right one.
        assertFalse(new SecureKeyStore(activity).deleteKey("k", other));
        assertArrayEquals(key.getEncoded(), new SecureKeyStore(activity).getKey("k", master).getEncoded());
        assertTrue(new SecureKeyStore(activity).deleteKey("k", master));
        // Once deleted under the right master key, the entry is gone.
        assertNull(new SecureKeyStore(activity).getKey("k", master));
    }

    @Test
    public void stringConverter() throws Exception {
        final StringConverter converter = new StringConverter();
        // The text has non-ASCII characters, so in a multi-byte charset its byte length differs
        // from its character count, and body.length() must count bytes.
        final String text = "Grüße, 5 €";
        final TypedOutput body = converter.toBody(text);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        body.writeTo(bytes);
        assertEquals(bytes.size(), body.length());
        // fromBody ends every line with the line separator, the last one too.
        assertEquals(text + System.lineSeparator(),
                converter.fromBody(new TypedByteArray(body.mimeType(), bytes.toByteArray()), String.class));
        // The charset that the response declares decodes it; one that is unknown fails the conversion.
        assertEquals("café" + System.lineSeparator(), converter.fromBody(new TypedByteArray(
                "text/plain; charset=ISO-8859-1", "café".getBytes(StandardCharsets.ISO_8859_1)), String.class));
        assertThrows(ConversionException.class, () -> converter.fromBody(
                new TypedByteArray("text/plain; charset=x-unknown", new byte[] {65}), String.class));
        // Only strings can be turned into a body.
        assertThrows(IllegalArgumentException.class, () -> converter.toBody(42));
    }

    // RFC 6287 Appendix C.
    @Test
    public void ocraMatchesRfcVectors() {
        final String key20 = "3132333435363738393031323334353637383930";
        // Each call passes the suite, a hex key and the inputs; inputs the suite doesn't use are
        // passed as empty strings.
        assertEquals("237653", Ocra.generateOCRA("OCRA-1:HOTP-SHA1-6:QN08", key20, "", "00000000", "", "", ""));
        assertEquals("86775851", Ocra.generateOCRA("OCRA-1:HOTP-SHA256-8:C-QN08-PSHA1",
                key20 + "313233343536373839303132", "1", "BC614E", "7110eda4d09e062aa5e4a390b0a572ac0d2c0220", "", ""));
        assertEquals("95209754", Ocra.generateOCRA("OCRA-1:HOTP-SHA512-8:QN08-T1M",
                key20 + key20 + key20 + "31323334", "", "00000000", "", "", "132d0b6"));
    }
}
