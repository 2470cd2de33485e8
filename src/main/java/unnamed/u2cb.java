package unnamed;

/**
 * Raised when hybrid encryption or decryption in {@link unnamed.u2cf} fails.
 */
public final class u2cb extends Exception {

    public u2cb(Throwable cause) {
        super(cause);
    }
}
