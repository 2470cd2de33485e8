package unnamed;

/**
 * Raised when hybrid encryption or decryption in {@link unnamed.HybridCrypto} fails.
 */
public final class HybridCryptoException extends Exception {

    public HybridCryptoException(Throwable cause) {
        super(cause);
    }
}
