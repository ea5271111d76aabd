/*
 * Wraps the Android Base64 codec: decoding uses the default format, and encoding yields a single
 * unwrapped line.
 */
package SelbeBex.TelesC5;

public class Base64 {
	public static byte[] decode (byte[] buf) {
		return android.util.Base64.decode (buf, android.util.Base64.DEFAULT);
	}

	public static String encode (byte[] buf) {
		return android.util.Base64.encodeToString (buf, android.util.Base64.NO_WRAP);
	}
}
