/*
 * Lua log function that writes its joined text at error level.
 */
package SelbeBex.common;

public class LogErrorFunction extends LogFunction {
	protected void log (String msg) {
		log.err (msg);
	}
}
