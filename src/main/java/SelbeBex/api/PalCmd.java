/*
 * Builds the transaction document that wraps a method name and a parameters fragment; both are
 * inserted as given, with no escaping.
 */
package SelbeBex.api;

public class PalCmd {
	public static String transaction (String method) {
		// With no parameters, the parameters element is left empty.
		return transaction (method, "");
	}

	public static String transaction (String method, String params) {
		return "<transaction><method>" + method + "</method><parameters>" + params + "</parameters></transaction>";
	}
}
