package unnamed;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hybrid RSA encryption and password protection of the private key.
 * <p>
 * Ciphertext: RSA-OAEP(SHA-256) wrapped AES-256 key (modulus length) || IV (12) || AES-GCM data
 * with 16-byte tag. Protected private key: PBKDF2 salt (16) || IV (12) || AES-GCM PKCS#8 key
 * with 16-byte tag.
 */
public final class HybridCrypto {

    private static final String RSA_TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    private static final OAEPParameterSpec OAEP = new OAEPParameterSpec("SHA-256", "MGF1",
            MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);
    private static final String AES_TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int AES_KEY_LENGTH = 32;
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final int SALT_LENGTH = 16;
    private static final int PBKDF2_ITERATIONS = 10000;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Encrypts data to an X.509 encoded RSA public key.
     *
     * @param data Data to encrypt.
     * @param publicKey X.509 encoded RSA public key.
     * @return Wrapped key || IV || AES-GCM ciphertext.
     * @throws HybridCryptoException If encryption fails.
     */
    public static byte[] encrypt(byte[] data, byte[] publicKey) throws HybridCryptoException {
        try {
            PublicKey rsaKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey));
            byte[] aesKey = randomBytes(AES_KEY_LENGTH);
            Cipher rsa = Cipher.getInstance(RSA_TRANSFORMATION);
            rsa.init(Cipher.ENCRYPT_MODE, rsaKey, OAEP);
            byte[] wrappedKey = rsa.doFinal(aesKey);
            byte[] iv = randomBytes(IV_LENGTH);
            byte[] body = aesGcm(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), iv, data, 0, data.length);
            return concat(wrappedKey, iv, body);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new HybridCryptoException(e);
        }
    }

    /**
     * Decrypts data with a protected RSA private key.
     *
     * @param data Wrapped key || IV || AES-GCM ciphertext.
     * @param protectedPrivateKey Private key protected as by {@link unnamed.EnrollmentKeyGenerator}.
     * @param secret Secret protecting the private key.
     * @return Decrypted data.
     * @throws HybridCryptoException If the key cannot be unprotected or decryption fails.
     */
    public static byte[] decrypt(byte[] data, byte[] protectedPrivateKey, char[] secret) throws HybridCryptoException {
        try {
            PrivateKey rsaKey = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(unprotectKey(protectedPrivateKey, secret)));
            int wrappedLength = (((RSAKey) rsaKey).getModulus().bitLength() + 7) / 8;
            Cipher rsa = Cipher.getInstance(RSA_TRANSFORMATION);
            rsa.init(Cipher.DECRYPT_MODE, rsaKey, OAEP);
            byte[] aesKey = rsa.doFinal(data, 0, wrappedLength);
            int bodyOffset = wrappedLength + IV_LENGTH;
            byte[] iv = Arrays.copyOfRange(data, wrappedLength, bodyOffset);
            return aesGcm(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), iv,
                    data, bodyOffset, data.length - bodyOffset);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new HybridCryptoException(e);
        }
    }

    /**
     * Protects key bytes with a secret: salt || IV || AES-GCM ciphertext, keyed by PBKDF2.
     */
    static byte[] protectKey(byte[] keyBytes, char[] secret) throws GeneralSecurityException {
        byte[] salt = randomBytes(SALT_LENGTH);
        byte[] iv = randomBytes(IV_LENGTH);
        byte[] body = aesGcm(Cipher.ENCRYPT_MODE, deriveKey(secret, salt), iv, keyBytes, 0, keyBytes.length);
        return concat(salt, iv, body);
    }

    /**
     * Inverse of {@link #protectKey(byte[], char[])}.
     */
    static byte[] unprotectKey(byte[] protectedKey, char[] secret) throws GeneralSecurityException {
        byte[] salt = Arrays.copyOfRange(protectedKey, 0, SALT_LENGTH);
        int bodyOffset = SALT_LENGTH + IV_LENGTH;
        byte[] iv = Arrays.copyOfRange(protectedKey, SALT_LENGTH, bodyOffset);
        return aesGcm(Cipher.DECRYPT_MODE, deriveKey(secret, salt), iv,
                protectedKey, bodyOffset, protectedKey.length - bodyOffset);
    }

    private static Key deriveKey(char[] secret, byte[] salt) throws GeneralSecurityException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        byte[] keyBytes = factory.generateSecret(
                new PBEKeySpec(secret, salt, PBKDF2_ITERATIONS, AES_KEY_LENGTH * 8)).getEncoded();
        return new SecretKeySpec(keyBytes, "AES");
    }

    private static byte[] aesGcm(int mode, Key key, byte[] iv, byte[] input, int offset, int length)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
        cipher.init(mode, key, new GCMParameterSpec(TAG_BITS, iv));
        return cipher.doFinal(input, offset, length);
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static byte[] concat(byte[] first, byte[] second, byte[] third) {
        byte[] out = new byte[first.length + second.length + third.length];
        System.arraycopy(first, 0, out, 0, first.length);
        System.arraycopy(second, 0, out, first.length, second.length);
        System.arraycopy(third, 0, out, first.length + second.length, third.length);
        return out;
    }
}
