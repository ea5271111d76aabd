package quatezo.android.app;

import java.io.IOException;

/**
 * Base64 for stored values, on android.util.Base64. Invalid input gives an IOException.
 */
public class Base64 {

    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String s) throws IOException {
        // android.util.Base64 skips characters outside the alphabet instead of refusing them
        if (!s.matches("[A-Za-z0-9+/=\\s]*")) {
            throw new IOException("invalid Base64 character");
        }
        try {
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
    }
}
