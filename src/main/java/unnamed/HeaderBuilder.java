/*
 * Collects a client id, client secret and access token through chained setters, then turns them
 * into header value strings. build joins id and secret around a decoded separator, Base64-encodes
 * the result URL-safe without line breaks and prefixes a decoded string; buildWithAccessToken
 * prefixes another decoded string to the token.
 */
package unnamed;

import android.util.Base64;

/**
 * Class used to build header values.
 */
public final class HeaderBuilder
{
///////////////////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////////////////
    private static final byte[] DATA = {66,25,50,-124,-58,-19,-40,-10,-36,59,-54,-41,-13,-17,44,};
    /**
     * Only the lowest bit is read; with 15 that bit is 1.
     */
    private static int seed = 15;

    private String clientId;
    private String clientSecret;
    private String accessToken;

///////////////////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////////////////
    /**
     * Constructor.
     */
    public HeaderBuilder()
    {

    }

///////////////////////////////////////////////////////////////////////////
// Setters
///////////////////////////////////////////////////////////////////////////
    /**
     * Set client id.
     *
     * @param clientId Client id.
     * @return This.
     */
    public final HeaderBuilder setClientId(String clientId)
    {
        this.clientId = clientId;
        return this;
    }


    /**
     * Set client secret.
     *
     * @param clientSecret Client secret.
     * @return This.
     */
    public final HeaderBuilder setClientSecret(String clientSecret)
    {
        this.clientSecret = clientSecret;
        return this;
    }

    /**
     * Set access token.
     *
     * @param accessToken Access token.
     * @return This.
     */
    public final HeaderBuilder setAccessToken(String accessToken)
    {
        this.accessToken = accessToken;
        return this;
    }


///////////////////////////////////////////////////////////////////////////
// Build
///////////////////////////////////////////////////////////////////////////

    public final String build()
    {
        // Concatenation turns an unset clientId or clientSecret into the text null; decode(0,0,6)
        // has length 1, so it reads no table entry.
        String toHashStr = clientId+decode(0,0,6).intern()+clientSecret;
        String base64 = Base64.encodeToString(toHashStr.getBytes(), Base64.URL_SAFE|Base64.NO_WRAP);
        // With seed & 1 equal to 1 this is decode(1, 5, 1): length 6, start value 66, table
        // indexes 10 to 14.
        return new StringBuilder().append(decode(seed & 1, (seed & 1) + 4, seed & 1).intern()).append(base64).toString();
    }


    public final String buildWithAccessToken()
    {
        // decode(1, 11, 0): length 7, start value 66, table indexes 4 to 9.
        return new StringBuilder().append(decode(seed & 1, (seed & 1) | 10, 0).intern()).append(accessToken).toString();
    }

    // Rebuilds a string from the encoded table
    private static String decode(int shift, int offset, int lengthSeed) {
        int length = 7 - lengthSeed;
        int value = (shift << 3) + 58;
        int index = 15 - offset;
        byte[] data = DATA;
        int position = 0;
        byte[] out = new byte[length];
        do{
            out[position] = (byte) value;
            // new String(bytes, 0) gives each byte a zero high byte, one char per byte.
            if (++position == length) return new String(out, 0);
            // Each next value is the previous minus the table entry and 23.
            value = value - data[index++] - 23;
        }while(true);
    }

}
