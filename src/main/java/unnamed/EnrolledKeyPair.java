package unnamed;

/**
 * Enrolled key pair as stored with Gson: the password-protected private key and the X.509
 * encoded public key.
 */
public final class EnrolledKeyPair {

    private byte[] privateKey;
    private byte[] publicKey;

    public EnrolledKeyPair(byte[] protectedPrivateKey, byte[] publicKey) {
        this.privateKey = protectedPrivateKey;
        this.publicKey = publicKey;
    }

    /**
     * @return Protected private key (see {@link unnamed.HybridCrypto}).
     */
    public final byte[] getProtectedPrivateKey() {
        return privateKey;
    }

    /**
     * @return X.509 encoded public key.
     */
    public final byte[] getPublicKey() {
        return publicKey;
    }
}
