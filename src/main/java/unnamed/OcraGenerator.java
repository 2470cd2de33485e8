/*
 * Computes an OCRA value for a registration challenge by handing Ocra.generateOCRA two
 * decoded-string-based arguments, the hex of the secret, the challenge question and an 8-byte hex
 * counter. The counter comes from the challenge or, when it has none, from the current five-minute
 * time step.
 */
package unnamed;

import com.mirovel.mobile.sdk.android.library.model.entity.RegistrationChallenge;
import com.mirovel.ocra.Ocra;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public final class OcraGenerator
{
    private static final byte[] DATA = {50,-51,-52,-13,-11,-24,-35,1,-22,5,-27,-30,-6,-1,4,-3,-5,-14,-45,28,-21,-17,-25,-7,-9,-19,1,-8,13,-26,-21,-12,-17,29,-41,46,};

    public static String generate(String secret, RegistrationChallenge challenge)
    {
        if (challenge.getCounter() == null)
        {
            // At 600000 ms since the epoch the counter is 600000 / 300000 = 2.
            return generate(secret, challenge.getQuestion(), System.currentTimeMillis() / 300000L);
        }

        return generate(secret, challenge.getQuestion(), challenge.getCounter());
    }

    private static String generate(String secret, String challenge, long counter)
    {
        // ByteBuffer is big-endian, so counter 2 becomes 0000000000000002.
        String counterBytes = toHex(ByteBuffer.allocate(8).putLong(counter).array());
        //make the method call to generate the ocra
        return Ocra.generateOCRA(
                decode(DATA[7],DATA[7]-1, DATA[7]-1).intern(),
                toHex(secret.getBytes(Charset.forName(decode(DATA[7]-1, DATA[7], DATA[7]).intern()))),
                "",
                challenge,
                "",
                "",
                counterBytes);
    }

    private static String toHex(byte [] d){
        StringBuilder out = new StringBuilder(d.length);

        String s;
        for (byte i: d){
            s = Integer.toHexString(i & 0xFF);

            if (s.length() < 2){
                // Pads one-digit values so each byte gives two uppercase hex chars, e.g. 10 gives
                // 0A.
                out.append(0);
            }

            out.append(s.toUpperCase());
        }

        return out.toString();
    }

    // Rebuilds a string from the encoded table
    private static String decode(int lengthSeed, int valueSeed, int offsetSeed) {
        // DATA[7] is 1, so decode(1,0,0) makes 29 chars from value 79 at index 8 and decode(0,1,1)
        // makes 5 chars from value 85 at index 4.
        int index = 8 - offsetSeed * 4;
        int length = lengthSeed * 24 + 5;
        int value = valueSeed * 6 + 79;
        byte[] data = DATA;
        int position = 0, last = length - 1;
        byte[] out = new byte[length];
        do{
            out[position] = (byte) value;
            if ((position++) == last) return new String(out, 0);
            // Each next value adds the table entry plus 10.
            value = value + data[index++] + 10;
        }while(true);
    }



}
