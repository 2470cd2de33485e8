package unnamed;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility class to secure data within the keystore. Information is stored in the keystore and
 * saved through the class {@link unnamed.StringStorage}.
 */
public final class SecureKeyStore
{
///////////////////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////////////////
    private static final byte[] DATA = {114,-1,-4,7,-1,-9,2,2,5,-5,-22,18,-2,15,-13,15,-33,33,-5,3,-13,9,8,18,-2,15,-13,15,-33,33,-5,3,-13,};
    private static int seed = 55;

    // Instance of the storage
    private final StringStorage storage;

    // Instance of the keystore
    private KeyStore keyStore;

    // Whether the key store has already been loaded from the storage
    private boolean initialized = false;


///////////////////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////////////////
    /**
     * Constructor.
     *
     * @param context This context.
     */
    public SecureKeyStore(Context context)
    {
        storage = new StringStorage(context, decode(DATA[13], 45, seed & 91).intern());

        try
        {
            keyStore = KeyStore.getInstance(decode(DATA[1]+1, DATA[1]+1, DATA[6]).intern());
        }
        catch (KeyStoreException e)
        {
            Log.w(decode(DATA[22], seed & 89, DATA[1]+1).intern(), e.getMessage());
        }
    }


///////////////////////////////////////////////////////////////////////////
// Private methods
///////////////////////////////////////////////////////////////////////////

    /**
     * Loads the key store.
     *
     * @return True if it goes ok.
     */
    private boolean loadKeyStore()
    {
        try
        {
            keyStore.load(null, null);
            return true;
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.w(decode(DATA[22], seed & 89, DATA[1]+1).intern(), e.getMessage());
        }
        catch (CertificateException e)
        {
            Log.w(decode(DATA[22], seed & 89, DATA[1]+1).intern(), e.getMessage());
        }
        catch (IOException e)
        {
            Log.w(decode(DATA[22], seed & 89, DATA[1]+1).intern(), e.getMessage());
        }
        return false;
    }


    /**
     * Saves back the key store into the storage (store it as base64 string).
     *
     * @param id Id to associate.
     * @param masterKey Master password.
     * @return True if it goes ok.
     */
    private boolean saveKeyStore(String id, SecretKeySpec masterKey)
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            keyStore.store(baos, new String(masterKey.getEncoded()).toCharArray());
            baos.close();

            storage.put(id, Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));
            return true;
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.w(decode(DATA[22], seed & 89, DATA[1]+1).intern(), e.getMessage());
        }
        catch (CertificateException e)
        {
            Log.w(decode(DATA[22], seed & 89, DATA[1]+1).intern(), e.getMessage());
        }
        catch (IOException e)
        {
            Log.w(decode(DATA[22], seed & 89, DATA[1]+1).intern(), e.getMessage());
        }
        catch (KeyStoreException e)
        {
            Log.w(decode(DATA[22], seed & 89, DATA[1]+1).intern(), e.getMessage());
        }
        return false;
    }

///////////////////////////////////////////////////////////////////////////
// Public methods
///////////////////////////////////////////////////////////////////////////
    /**
     * Retrieves a key from the key store.
     *
     * @param id Id to retrieve.
     * @param masterKey Master password.
     * @return Retrieved key.
     */
    public final SecretKey getKey(String id, SecretKeySpec masterKey)
    {
        initKeyStore(id, masterKey);
        try
        {
            // Get the key
            KeyStore.SecretKeyEntry keyEntry =
                    (KeyStore.SecretKeyEntry) keyStore.getEntry(id,
                            new KeyStore.PasswordProtection(new String(masterKey.getEncoded()).toCharArray())
                    );

            if (keyEntry == null)
            {
                return null;
            }

            return keyEntry.getSecretKey();
        }
        catch (Exception e)
        {
            Log.w(decode(DATA[22], seed & 89, DATA[1]+1).intern(), e.getMessage());
        }

        return null;
    }


    /**
     * Stores a key in the key store of the device.
     *
     * @param id Id to store.
     * @param key Key to store.
     * @param masterKey Master password.
     * @return True if the key was stored and saved; false if the stored key store could not be
     * loaded, for example under another master key.
     */
    public final boolean setKey(String id, SecretKeySpec key, SecretKeySpec masterKey)
    {
        initKeyStore(id, masterKey);
        KeyStore.SecretKeyEntry keyEntry = new KeyStore.SecretKeyEntry(key);

        try
        {
            keyStore.setEntry(
                    id,
                    keyEntry,
                    new KeyStore.PasswordProtection(new String(masterKey.getEncoded()).toCharArray())
            );

            return saveKeyStore(id, masterKey);
        }
        catch (KeyStoreException e)
        {
            Log.w(decode(DATA[22], seed & 89, DATA[1]+1).intern(), e.getMessage());
        }
        return false;
    }


    /**
     * Deletes an entry from the keystore.
     *
     * @param id Id to delete.
     * @param masterKey Master password.
     * @return True if the entry is gone and the key store saved; false if the stored key store
     * could not be loaded.
     */
    public final boolean deleteKey(String id, SecretKeySpec masterKey)
    {
        initKeyStore(id, masterKey);
        try
        {
            keyStore.deleteEntry(id);
            return saveKeyStore(id, masterKey);
        }
        catch (KeyStoreException e)
        {
            Log.w(decode(DATA[22], seed & 89, DATA[1]+1).intern(), e.getMessage());
        }
        return false;
    }

///////////////////////////////////////////////////////////////////////////
// Init
///////////////////////////////////////////////////////////////////////////

    /**
     * Initializes the key store from the storage.
     *
     * @param id Id to handle.
     * @param masterKey Master password.
     * @return True if it goes ok.
     */
    private boolean initKeyStore(String id, SecretKeySpec masterKey)
    {
        // Avoid reinitialize
        if (initialized)
        {
            return true;
        }

        // Initialize the key store if no value is stored in the storage
        if(!storage.contains(id))
        {
            loadKeyStore();
            saveKeyStore(id, masterKey);
        }

        try
        {
            byte[] keyStoreBytes = Base64.decode(storage.get(id, ""), Base64.DEFAULT);
            InputStream is = new ByteArrayInputStream(keyStoreBytes);

            keyStore = KeyStore.getInstance(decode(DATA[1]+1, DATA[1]+1, DATA[6]).intern());

            keyStore.load(is, new String(masterKey.getEncoded()).toCharArray());
            is.close();

            initialized = true;
            return true;
        }
        catch (KeyStoreException e)
        {
            Log.w(decode(DATA[22], seed & 89, DATA[1]+1).intern(), e.getMessage());
        }
        catch (CertificateException e)
        {
            Log.w(decode(DATA[22], seed & 89, DATA[1]+1).intern(), e.getMessage());
        }
        catch (IOException e)
        {
            Log.w(decode(DATA[22], seed & 89, DATA[1]+1).intern(), e.getMessage());
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.w(decode(DATA[22], seed & 89, DATA[1]+1).intern(), e.getMessage());
        }

        return false;
    }

    // Rebuilds a string from the encoded table
    private static String decode(int length, int value, int offset) {
        int index = 22 - offset;
        length += 3;
        value += 66;
        byte[] data = DATA;
        int position = 0;
        byte[] out = new byte[length];
        do{
            index++;
            out[position++] = (byte) value;
            if (position == length) return new String(out, 0);
            value = value + data[index];
        }while(true);
    }
}
