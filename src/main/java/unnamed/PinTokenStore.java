package unnamed;

import android.content.Context;

import java.security.GeneralSecurityException;

/**
 * Stores the refresh token encrypted under a secret derived from the user PIN. There is no
 * integrity check: a wrong PIN decrypts to a wrong token rather than failing.
 */
public final class PinTokenStore {

    private static final String STORAGE_NAME = "mirovel_token_store";
    private static final String TOKEN_KEY = "refresh_token";

    private final Context context;
    private final StringStorage storage;

    public PinTokenStore(Context context) {
        this.context = context;
        this.storage = new StringStorage(context, STORAGE_NAME);
    }

    /**
     * Encrypts and stores the token, a hex string of whole 16-byte blocks.
     */
    public final void store(char[] pin, String token) throws GeneralSecurityException {
        String key = CryptoHelper.deriveSecret(pin, context);
        byte[] encrypted = new CryptoHelper().encrypt(key, CryptoHelper.fromHex(token));
        storage.put(TOKEN_KEY, CryptoHelper.toHex(encrypted));
    }

    /**
     * Decrypts the stored token with the given PIN; the result is upper-case hex.
     */
    public final String read(char[] pin) throws GeneralSecurityException {
        String stored = storage.get(TOKEN_KEY, (String) null);
        if (stored == null) {
            throw new GeneralSecurityException("No refresh token stored");
        }
        String key = CryptoHelper.deriveSecret(pin, context);
        return CryptoHelper.toHex(new CryptoHelper().decrypt(key, CryptoHelper.fromHex(stored)));
    }

    public final boolean hasToken() {
        return storage.contains(TOKEN_KEY);
    }

    public final void clear() {
        storage.remove(TOKEN_KEY);
    }
}
