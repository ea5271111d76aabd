/*
 * PalLog singleton that logs under the tag Http with the shared settings.
 */
package SelbeBex.logging;

public class HttpLog extends PalLog {
	private static final HttpLog instance = new HttpLog();

	private HttpLog () {
		super ("Http");
	}

	public static HttpLog getInstance () {
		return instance;
	}
}
