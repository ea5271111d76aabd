/*
 * Lua log function that writes its joined text at debug level.
 */
package SelbeBex.common;

public class LogDebugFunction extends LogFunction {
	protected void log (String msg) {
		log.deb (msg);
	}
}
