package com.mirovel.mobile.sdk.android.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.mirovel.example.MirovelExample;
import com.mirovel.ocra.Ocra;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedOutput;
import unnamed.SecureKeyStore;
import unnamed.u2c8;

public class SecurityTest extends SdkTestBase {

    private MirovelClient startWithKeyStoreHash(final String hash) throws Exception {
        resetSdk();
        return new MirovelClient(activity, MirovelExample.config(stub.baseUrl()).setKeyStoreHash(hash));
    }

    @Test
    public void pinnedClientChecksKeyStoreHash() throws Exception {
        assertThrows(SecurityException.class, () -> startWithKeyStoreHash("00"));
        // The hash is compared ignoring case.
        startWithKeyStoreHash(MirovelExample.config("x").getKeyStoreHash().toLowerCase());
    }

    @Test
    public void secureKeyStoreKeepsKeyUnderItsMasterKey() {
        final SecretKeySpec master = new SecretKeySpec("master-one".getBytes(StandardCharsets.US_ASCII), "AES");
        final SecretKeySpec key = new SecretKeySpec(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}, "AES");
        new SecureKeyStore(activity).setKey("k", key, master);
        assertArrayEquals(key.getEncoded(), new SecureKeyStore(activity).getKey("k", master).getEncoded());
        final SecretKeySpec other = new SecretKeySpec("master-two".getBytes(StandardCharsets.US_ASCII), "AES");
        assertNull(new SecureKeyStore(activity).getKey("k", other));
        new SecureKeyStore(activity).deleteKey("k", master);
        assertNull(new SecureKeyStore(activity).getKey("k", master));
    }

    @Test
    public void stringConverter() throws Exception {
        final u2c8 converter = new u2c8();
        final String text = "Grüße, 5 €";
        final TypedOutput body = converter.toBody(text);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        body.writeTo(bytes);
        assertEquals(bytes.size(), body.length());
        // fromBody ends every line with the line separator, the last one too.
        assertEquals(text + System.lineSeparator(),
                converter.fromBody(new TypedByteArray(body.mimeType(), bytes.toByteArray()), String.class));
        assertThrows(IllegalArgumentException.class, () -> converter.toBody(42));
    }

    // RFC 6287 Appendix C.
    @Test
    public void ocraMatchesRfcVectors() {
        final String key20 = "3132333435363738393031323334353637383930";
        assertEquals("237653", Ocra.generateOCRA("OCRA-1:HOTP-SHA1-6:QN08", key20, "", "00000000", "", "", ""));
        assertEquals("86775851", Ocra.generateOCRA("OCRA-1:HOTP-SHA256-8:C-QN08-PSHA1",
                key20 + "313233343536373839303132", "1", "BC614E", "7110eda4d09e062aa5e4a390b0a572ac0d2c0220", "", ""));
        assertEquals("95209754", Ocra.generateOCRA("OCRA-1:HOTP-SHA512-8:QN08-T1M",
                key20 + key20 + key20 + "31323334", "", "00000000", "", "", "132d0b6"));
    }
}
