package unnamed;

/**
 * Source of OAuth state values.
 */
public final class u2ca {

    /**
     * @return A fresh random state in hex.
     */
    public final String ˊ() {
        return CryptoHelper.toHex(CryptoHelper.randomBytes());
    }
}
