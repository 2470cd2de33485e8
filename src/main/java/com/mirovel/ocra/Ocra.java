package com.mirovel.ocra;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import unnamed.CryptoHelper;

/**
 * OCRA, the OATH challenge-response algorithm of RFC 6287.
 * <p>
 * A suite reads "OCRA-1:HOTP-SHA{1,256,512}-{0,4..10}:[C][-QFxx][-PSHA{1,256,512}][-Snnn][-TG]".
 * The HMAC runs over suite || 0x00 || [C] || Q || [P] || [S] || [T].
 */
public final class Ocra {

    private static final int COUNTER_LENGTH = 8;
    private static final int QUESTION_LENGTH = 128;
    private static final int DEFAULT_SESSION_LENGTH = 64;
    private static final int TIMESTAMP_LENGTH = 8;

    /**
     * Computes an OCRA response. All inputs except the suite are hex strings; an empty or null
     * value stands for zero bytes. The counter, password hash, session information and timestamp
     * are right-aligned in their fields; the question is left-aligned in 128 bytes.
     *
     * @param ocraSuite OCRA suite.
     * @param key Shared secret.
     * @param counter Counter (8 bytes), used with C.
     * @param question Challenge question.
     * @param password Password hash, used with P.
     * @param sessionInformation Session information, used with S.
     * @param timeStamp Time steps (8 bytes), used with T.
     * @return The response as decimal digits, or the full HMAC in hex when the suite asks for 0
     *         digits.
     */
    public static String generateOCRA(String ocraSuite, String key, String counter, String question,
                                      String password, String sessionInformation, String timeStamp) {
        String[] parts = ocraSuite.split(":");
        String[] function = parts[1].split("-");
        String hash = function[1];
        int digits = Integer.parseInt(function[2]);

        boolean useCounter = false;
        boolean useTimeStamp = false;
        int passwordLength = 0;
        int sessionLength = 0;
        for (String input : parts[2].split("-")) {
            char type = input.charAt(0);
            if (type == 'C') {
                useCounter = true;
            } else if (type == 'P') {
                passwordLength = hashLength(input.substring(1));
            } else if (type == 'S') {
                sessionLength = input.length() > 1 ? Integer.parseInt(input.substring(1)) : DEFAULT_SESSION_LENGTH;
            } else if (type == 'T') {
                useTimeStamp = true;
            }
        }

        // The question is always part of the data input
        StringBuilder data = new StringBuilder(CryptoHelper.toHex(ocraSuite.getBytes(StandardCharsets.US_ASCII))).append("00");
        if (useCounter) {
            data.append(rightAligned(counter, COUNTER_LENGTH));
        }
        data.append(leftAligned(question, QUESTION_LENGTH));
        if (passwordLength > 0) {
            data.append(rightAligned(password, passwordLength));
        }
        if (sessionLength > 0) {
            data.append(rightAligned(sessionInformation, sessionLength));
        }
        if (useTimeStamp) {
            data.append(rightAligned(timeStamp, TIMESTAMP_LENGTH));
        }

        byte[] hmac = hmac("Hmac" + hash, fromHex(key), fromHex(data.toString()));
        if (digits == 0) {
            return CryptoHelper.toHex(hmac).toLowerCase();
        }
        int offset = hmac[hmac.length - 1] & 0x0F;
        long binary = ((hmac[offset] & 0x7F) << 24) | ((hmac[offset + 1] & 0xFF) << 16)
                | ((hmac[offset + 2] & 0xFF) << 8) | (hmac[offset + 3] & 0xFF);
        StringBuilder result = new StringBuilder(Long.toString(binary % (long) Math.pow(10, digits)));
        while (result.length() < digits) {
            result.insert(0, '0');
        }
        return result.toString();
    }

    private static byte[] hmac(String algorithm, byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Unsupported OCRA crypto function: " + algorithm, e);
        }
    }

    private static int hashLength(String hash) {
        if ("SHA1".equals(hash)) {
            return 20;
        } else if ("SHA256".equals(hash)) {
            return 32;
        } else if ("SHA512".equals(hash)) {
            return 64;
        }
        throw new IllegalArgumentException("Unsupported OCRA password hash: " + hash);
    }

    // Hex of exactly length bytes, zero-padded on the left (the last bytes are kept if too long)
    private static String rightAligned(String hex, int length) {
        StringBuilder out = new StringBuilder(hex == null ? "" : hex);
        while (out.length() < length * 2) {
            out.insert(0, '0');
        }
        return out.substring(out.length() - length * 2);
    }

    // Hex of exactly length bytes, zero-padded on the right (the first bytes are kept if too long)
    private static String leftAligned(String hex, int length) {
        StringBuilder out = new StringBuilder(hex == null ? "" : hex);
        while (out.length() < length * 2) {
            out.append('0');
        }
        return out.substring(0, length * 2);
    }

    // CryptoHelper reads whole bytes: an odd-length value gets a leading zero
    private static byte[] fromHex(String hex) {
        return CryptoHelper.fromHex(hex.length() % 2 == 0 ? hex : "0" + hex);
    }
}
