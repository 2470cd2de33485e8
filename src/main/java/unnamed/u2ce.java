package unnamed;

/**
 * Enrolled key pair as stored with Gson: the password-protected private key and the X.509
 * encoded public key.
 */
public final class u2ce {

    private byte[] privateKey;
    private byte[] publicKey;

    public u2ce(byte[] protectedPrivateKey, byte[] publicKey) {
        this.privateKey = protectedPrivateKey;
        this.publicKey = publicKey;
    }

    /**
     * @return Protected private key (see {@link unnamed.u2cf}).
     */
    public final byte[] ˊ() {
        return privateKey;
    }

    /**
     * @return X.509 encoded public key.
     */
    public final byte[] ˋ() {
        return publicKey;
    }
}
