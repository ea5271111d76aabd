/*
 * PalLog singleton that logs under the tag PalApi. Its two-argument info puts the detail on a
 * separate line.
 */
package SelbeBex.logging;

public class PalApiLog extends PalLog {
	private static final PalApiLog instance = new PalApiLog();

	private PalApiLog () {
		super ("PalApi");
	}

	public static PalApiLog getInstance () {
		return instance;
	}

	public void info (String msg, String detail) {
		info (msg + "\n" + detail);
	}
}
