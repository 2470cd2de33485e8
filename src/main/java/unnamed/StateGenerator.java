package unnamed;

/**
 * Source of OAuth state values.
 */
public final class StateGenerator {

    /**
     * @return A fresh random state in hex.
     */
    public final String generate() {
        return CryptoHelper.toHex(CryptoHelper.randomBytes());
    }
}
