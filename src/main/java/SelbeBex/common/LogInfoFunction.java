/*
 * Lua log function that writes its joined text at info level.
 */
package SelbeBex.common;

public class LogInfoFunction extends LogFunction {
	protected void log (String msg) {
		log.info (msg);
	}
}
