/*
 * Lets Retrofit send and receive raw strings. toBody turns a String into bytes using a charset
 * name from decode. It wraps them in StringBody, whose mime type is another decoded prefix
 * followed by that same charset name. fromBody takes the charset from the response mime type,
 * falling back to the same default. It reads the whole body through fromStream and closes the
 * reader on every path. Each of the two decode routines builds a string by walking a byte table
 * from its own arguments.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.MimeUtil;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

public final class StringConverter implements Converter {

    /**
     * Read by the decode methods; single entries also serve as decode arguments.
     */
    private static final byte[] encoded = {127, 80, 69, -80, 2, -6, 8, 54, -70, 13, -12, 14, -18, 16, -20, 4, -4, 0, 13, 24,
            -12, -45, -7, 8, 7, 67, -79, -2, -6, 83, -69, -2, 1, -13, 10, -2, 68, -84, -2, 1, 8, -6, 6, -21, -2, -11,
            82, -68, -13, 0, -9, 16, -14, -3, 14, -14, 81, -69, -12, 9, -15, 82, -79, -2, -6, 83, -76, -4, -2, -9, 86,
            -73, -8, -9, 86, -85, 4, 78, -73, 6, -14, 9, -9, 6, 68, -68, -10, 10, -19, -1, 82, -80, 8, 69, -85, -6, 8,
            10, 42, 25};

    /**
     * Mutable static, only read here; with 16, seed | 7 is 23 and seed | 0x25 is 53.
     */
    private static int seed = 16;

    /**
     * Holds already-encoded bytes; length reports their count, and writeTo writes them in one
     * call.
     */
    static final class StringBody implements TypedOutput {
        private final byte[] stringBytes;
        private final String mimeType;

        private static final byte[] encoded = {104, 108, 5, -113, -13, 2, 6, 5, 8, 4, -17, 13, -4, 3, 65, -57, -7, 6, 3, 53, 29, -65, -3, 9, -15, 1, 16, -13, 57};

        private static int seed = 38;

        StringBody(byte[] bytes, String charset) {
            this.stringBytes = bytes;
            StringBuilder builder = new StringBuilder();
            // Both the start index and the key are read from this class's own table.
            int index = -encoded[25];
            int key = index + 1;
            // The charset name is appended as given, so the header names the charset the bytes
            // were encoded with.
            this.mimeType = builder.append(decode(index, key, key).intern()).append(charset).toString();
        }

        @Override // retrofit.mime.TypedOutput
        public final String fileName() {
            // No file name, since the body is plain text.
            return null;
        }

        @Override // retrofit.mime.TypedOutput
        public final String mimeType() {
            return this.mimeType;
        }

        @Override // retrofit.mime.TypedOutput
        public final long length() {
            return this.stringBytes.length;
        }

        @Override // retrofit.mime.TypedOutput
        public final void writeTo(OutputStream out) throws IOException {
            out.write(this.stringBytes);
        }

        // Decodes an obfuscated string from the encoded table.
        private static String decode(int index, int lengthKey, int valueKey) {
            int pos = 0;
            // First value is 3*valueKey + 97, length 3*lengthKey + 26, and the index is moved by
            // 4.
            int value = 3 * valueKey;
            value += 97;
            byte[] data = encoded;
            int length = 3 * lengthKey;
            length += 26;
            index += 4;
            byte[] out = new byte[length];
            length--;
            int previous = 0;
            int delta = 0;
            boolean emit;
            if (data == null) {
                previous = index;
                delta = value;
                emit = false;
            } else {
                emit = true;
            }
            while (true) {
                if (emit) {
                    out[pos] = (byte) value;
                    // Compares before incrementing, so it stops right after writing the last
                    // index.
                    if (pos++ == length) {
                        return new String(out, 0);
                    }
                    previous = value;
                    index++;
                    delta = data[index];
                    emit = false;
                    continue;
                }
                // Each later byte is the previous one minus the next table byte plus 2.
                value = previous - delta + 2;
                emit = true;
            }
        }
    }

    @Override // retrofit.converter.Converter
    public final TypedOutput toBody(Object object) {
        if (object instanceof String) {
            try {
                // The same decoded name is used for getBytes and for the mime type, so bytes and
                // header agree.
                return new StringBody(((String) object).getBytes(decode(-encoded[10], seed | 7, encoded[17]).intern()),
                        decode(-encoded[10], seed | 7, encoded[17]).intern());
            } catch (UnsupportedEncodingException e) {
                // Raised only if the platform lacks that charset.
                throw new IllegalArgumentException(decode(seed, encoded[98] - 1, -encoded[12]).intern(), e);
            }
        }
        // Anything but a String is rejected; a null object throws NullPointerException from
        // getClass.
        throw new IllegalArgumentException(new StringBuilder().append(decode(38, encoded[19], seed | 0x25).intern()).append(object.getClass()).toString());
    }

    @Override // retrofit.converter.Converter
    public final Object fromBody(TypedInput body, Type type) throws ConversionException {
        String charset = decode(-encoded[10], seed | 7, encoded[17]).intern();
        if (body.mimeType() != null) {
            // Keeps the default when the mime type names no charset.
            charset = MimeUtil.parseCharset(body.mimeType(), charset);
        }
        InputStreamReader streamReader = null;
        String str = null;
        try {
            // An unknown charset name throws UnsupportedEncodingException, an IOException, so it
            // is caught below.
            streamReader = new InputStreamReader(body.in(), charset);
            str = fromStream(streamReader);
        } catch (IOException e) {
            // An I/O failure or an unknown charset ends in a ConversionException, and close errors
            // are ignored.
            if (streamReader != null) {
                try {
                    streamReader.close();
                } catch (IOException e2) {
                }
            }
            throw new ConversionException(e);
        } catch (Throwable th) {
            if (streamReader != null) {
                try {
                    streamReader.close();
                    throw th;
                } catch (IOException e3) {
                    throw th;
                }
            }
            throw th;
        }
        try {
            // Close after success; a failure here is ignored and the text is still returned.
            streamReader.close();
        } catch (IOException e) {
        }
        return str;
    }

    /**
     * Reads line by line from the reader, which decodes with its own charset. A system property
     * value is appended after every line, including the last. Any mix of \n, \r and \r\n in the
     * input ends up with that same separator.
     */
    public static String fromStream(Reader reader) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(reader);
        StringBuilder results = new StringBuilder();
        // Property name comes from decode; if the property is unset, StringBuilder appends "null"
        // after each line. Empty input returns "".
        String newLine = System.getProperty(decode(encoded[89], encoded[17], encoded[59]).intern());
        while (true) {
            String line = bufferedReader.readLine();
            if (line == null) {
                return results.toString();
            }
            results.append(line).append(newLine);
        }
    }

    // Decodes an obfuscated string from the encoded table.
    private static String decode(int index, int start, int length) {
        // First value is 108 - start and the output length is length + 5; the first table byte
        // read is at index + 5.
        index += 4;
        byte[] data = encoded;
        int value = 108 - start;
        length += 5;
        // Starts at -1 because it is incremented before each write.
        int pos = -1;
        byte[] out = new byte[length];
        length--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if (data == null) {
            previous = index;
            delta = value;
            emit = false;
        } else {
            emit = true;
        }
        while (true) {
            if (emit) {
                pos++;
                out[pos] = (byte) value;
                index++;
                if (pos == length) {
                    return new String(out, 0);
                }
                previous = value;
                delta = data[index];
                emit = false;
                continue;
            }
            // Each later byte is the previous one minus the table byte minus 1.
            value = previous - delta - 1;
            emit = true;
        }
    }
}
