package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class CryptoHelper
{
    // Random source passed to the cipher initialization
    private final SecureRandom random = new SecureRandom();

///////////////////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////////////////
    private static final String TAG = CryptoHelper.class.getName();
    private static final byte[] BYTES =
    {
            74,70,-110,-96,-1,12,23,-13,14,9,5,18,-7,-5,-3,12,0,-20,1,7,-13,-7,36,-20,-17,-2,9,-7,5,-14,-6,-16,9,5,14,-33,-4,2,5,-6,-16,34,-22,-1,-3,18,-33,-3,-3,13,-5,-2,-7,-7,5,-19,-20,-2,81,-82,6,-12,15,-20,12,67,-85,-4,3,-2,2,1,2,-1,66,-69,0,-15,-2,-3,-7,82,-68,-5,67,-71,-10,-5,-6,-7,86,16,-13,-10,
    };
    private static int seed = 121;

///////////////////////////////////////////////////////////////////////////
// Static initialization
///////////////////////////////////////////////////////////////////////////
    static
    {
        // Register the Spongy Castle provider if it is not available yet
        if (Security.getProvider(decode(BYTES[22]-1, BYTES[81]+1, BYTES[22]-1)) == null)
        {
            Security.addProvider(new BouncyCastleProvider());
        }
    }


///////////////////////////////////////////////////////////////////////////
// Public helpers
///////////////////////////////////////////////////////////////////////////

    /**
     * Convert a byte array into a hexadecimal string.
     *
     * @param bytes Bytes to transform.
     * @return Hex string.
     */
    public static String toHex(byte[] bytes)
    {
        char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] hexChars = new char[bytes.length * 2];

        int c = 0;
        for (int i = 0; i < bytes.length; i++)
        {
            int v = bytes[i] & 0xFF;

            hexChars[c++] = digits[v >>> 4];
            hexChars[c++] = digits[v & 0x0F];
        }

        return new String(hexChars);
    }

    /**
     * Convert a hexadecimal string to a byte array.
     *
     * @param s Hex string.
     * @return Array of bytes.
     */
    public static byte[] fromHex(String s)
    {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2)
        {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

///////////////////////////////////////////////////////////////////////////
// Public encrypt and decrypt
///////////////////////////////////////////////////////////////////////////
    /**
     * Encrypt a byte array. The key has to be a string in hex representation
     * of the bytes.
     *
     * @param key Secret key in hex format.
     * @param data Data to encrypt.
     * @return Data encrypted in bytes.
     * @throws GeneralSecurityException Potential generic exception.
     */
    public final byte[] encrypt(String key, byte[] data) throws GeneralSecurityException
    {
        SecretKeySpec theKey = buildKey(key);
        Cipher theCipher = getCipher();

        byte[] iv = new byte[theCipher.getBlockSize()];
        theCipher.init(Cipher.ENCRYPT_MODE, theKey, new IvParameterSpec(iv), random); // IV of all zeros
        return theCipher.doFinal(data);
    }


    /**
     * Decrypt a byte array. The key has to be a string in hex
     * representation of the bytes.
     *
     * @param key Secret key in hex format.
     * @param data Data to decrypt.
     * @return Data decrypted in bytes.
     * @throws GeneralSecurityException Potential generic exception.
     */
    public final byte[] decrypt(String key, byte[] data) throws GeneralSecurityException
    {
        SecretKeySpec theKey = buildKey(key);
        Cipher theCipher = getCipher();

        byte[] iv = new byte[theCipher.getBlockSize()];
        theCipher.init(Cipher.DECRYPT_MODE, theKey, new IvParameterSpec(iv), random);  // IV of all zeros
        return theCipher.doFinal(data);
    }

///////////////////////////////////////////////////////////////////////////
// Private helpers
///////////////////////////////////////////////////////////////////////////

    /**
     * Builds a key base on the key string in hex contents and returns a specification of secret
     * key.
     *
     * @param key Hex content string.
     * @return Specification of secret key.
     */
    private static SecretKeySpec buildKey(String key)
    {
        if (key == null || key.isEmpty())
		{
		    throw new IllegalArgumentException(decode(BYTES[16], BYTES[22], BYTES[22]-4));
		}

        return new SecretKeySpec(fromHex(key), decode(BYTES[41], 61, -BYTES[24]));
    }

    private static Cipher getCipher() throws GeneralSecurityException
    {
        return Cipher.getInstance(decode(-BYTES[17], -BYTES[17]|32, -BYTES[24]), decode(BYTES[22]-1, BYTES[81]+1, BYTES[22]-1));
    }

///////////////////////////////////////////////////////////////////////////
// Public hash and secure random
///////////////////////////////////////////////////////////////////////////

    /**
     * Hash a stream.
     *
     * @param inputStream Stream to hash.
     * @return String hex of the hash.
     */
    public static String hashStream(InputStream inputStream)
    {
        try
        {
            MessageDigest digester = MessageDigest.getInstance(decode(seed>>>2, BYTES[81], BYTES[22]-1));
            byte[] bytes = new byte[1024];
            int byteCount;
            while ((byteCount = inputStream.read(bytes)) != -1)
            {
                digester.update(bytes, 0, byteCount);
            }
            return toHex(digester.digest());
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e(TAG, e.getMessage());
        }

        catch (IOException e)
        {
            Log.e(TAG, e.getMessage());
        }

        return null;
    }

    /**
     * Hash a byte array with the default hash type.
     *
     * @param array Array to hash.
     * @return Hex of hashed array.
     */
    private static String digestHex(byte[] array)
    {
        return digestHex(array, decode(seed>>>2, BYTES[81], BYTES[22]-1));
    }

    /**
     * Hash a byte array using a specification of the hash type.
     *
     * @param array Array to hash.
     * @param hashType Hash type to use.
     * @return Hex of hashed array.
     */
    private static String digestHex(byte[] array, String hashType)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance(hashType);
            digest.update(array);

            byte[] bytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (final byte b : bytes)
            {
                String s = Integer.toHexString(b & 0xFF);
                while (s.length() < 2)
                {
                    s = new StringBuilder().append(decode(BYTES[22], 25+BYTES[22],BYTES[16])).append(s).toString();
                }
                sb.append(s);
            }

            Arrays.fill(bytes, (byte) 0);

            return sb.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e(TAG, e.getMessage());
            return "";
        }
    }

    /**
     * Derive a secret from the password and a salt kept in the shared preferences.
     *
     * @param hexPassword hex password.
     * @param context Context to access shared preferences.
     * @return Hex of the hashed derived secret.
     */
    public static String deriveSecret(char[] hexPassword, Context context)
    {
        SharedPreferences pref = context.getSharedPreferences(decode(21, 76, BYTES[65]), Context.MODE_PRIVATE);
        String saltString = pref.getString(decode(-BYTES[35], BYTES[16], BYTES[65]), null);
        // Create and save a salt the first time
        if (saltString == null)
		{
		    byte[] salt = randomBytes();

		    // Transform the byte array into a Base64 string
		    // [2] is the android.util.Base64.NO_WRAP;
		    saltString = new String(
		            Base64.encode(salt, 2),
		            Charset.forName(decode(seed&160, BYTES[90]+1, BYTES[22]+1)));

		    SharedPreferences.Editor editor = pref.edit();
		    editor.putString(decode(-BYTES[35], BYTES[16], BYTES[65]), saltString);
		    editor.commit();

		    Arrays.fill(salt, (byte) 0);
		}

        char[] salt = saltString.toCharArray();

        byte[] passBytes = new byte[hexPassword.length + salt.length];

        // copy char into byte array
        for (int i = 0; i < hexPassword.length; ++i)
		{
		    passBytes[i] = (byte) hexPassword[i];
		}

        // Append the salt
        for (int i = 0; i < salt.length; ++i)
		{
		    passBytes[i+hexPassword.length] = (byte) salt[i];
		}

        // Hash password and salt
        String hashedPasswordHex = digestHex(passBytes);

        Arrays.fill(passBytes, (byte) 0);

        return hashedPasswordHex;
    }



///////////////////////////////////////////////////////////////////////////
// Public clearing methods
///////////////////////////////////////////////////////////////////////////

    /**
     * Clears the password chars.
     *
     * @param hexPassword Password in hex chars.
     */
    public static void clear(char[] hexPassword)
    {
        Arrays.fill(hexPassword, '\0');
    }

///////////////////////////////////////////////////////////////////////////
// Public random methods
///////////////////////////////////////////////////////////////////////////
    /**
     * Give a random of 20 bytes.
     *
     * @return Random of 20 bytes array.
     */
    public static byte[] randomBytes()
    {
        byte[] r = new byte[20];
        try
        {
            SecureRandom sr = SecureRandom.getInstance(decode(29, 59, 35));
            sr.nextBytes(r);
            return r;
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e(TAG, e.getMessage());
        }

        return new byte[0];
    }


    // Rebuilds a string from the encoded table
    private static String decode(int lengthSeed, int offsetSeed, int value) {
        int length = 37 - lengthSeed, offset = 90 - offsetSeed;
        byte[] data = BYTES;
        value += 48;
        int index = 0, last = length - 1;
        byte[] out = new byte[length];
        do{
            out[index] = (byte) value;
            offset++;
            if ((index++) == last) return new String(out, 0).intern();
            value = value - data[offset] - 2;
        }while(true);
    }



}
