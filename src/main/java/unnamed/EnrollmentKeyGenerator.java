package unnamed;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

/**
 * Generates the enrollment key pair.
 */
public final class EnrollmentKeyGenerator {

    /**
     * Generates a 2048-bit RSA key pair and protects its PKCS#8 private key with the secret.
     *
     * @param keyName Name of the key the caller makes; HybridCrypto takes RSA keys whatever it is.
     * @param secret Secret protecting the private key.
     * @return Key pair with protected private key.
     */
    public static EnrolledKeyPair generateKeyPair(String keyName, char[] secret) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keyPair = generator.generateKeyPair();
            return new EnrolledKeyPair(HybridCrypto.protectKey(keyPair.getPrivate().getEncoded(), secret),
                    keyPair.getPublic().getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
