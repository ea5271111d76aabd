/*
 * Queued work that, on the association thread, parses the parameters XML into a table named
 * parameters and then runs the method's Lua function.
 */
package SelbeBex.common;

/** Runs the method as pal.<method>(association, transaction, parameters). */
public class TransactionInvokeBuffer extends TransportBuffer {
	private String method;
	private String params;

	public TransactionInvokeBuffer (Association association, Transaction transaction, String method, String params) {
		super (association, transaction);
		this.method = method;
		this.params = params;
	}

	@Override
	public void processBuffer (Association association, Transaction transaction) {
		LuaXmlTable parameters = new LuaXmlTable();
		parameters.setName ("parameters");
		// Malformed XML is only logged by decodeXml, and the script still runs with whatever
		// content was parsed.
		parameters.decodeXml (params);
		transaction.script ("pal", method, parameters, true);
	}
}
