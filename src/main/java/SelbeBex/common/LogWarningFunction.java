/*
 * Lua log function that writes its joined text at warning level.
 */
package SelbeBex.common;

public class LogWarningFunction extends LogFunction {
	protected void log (String msg) {
		log.warn (msg);
	}
}
