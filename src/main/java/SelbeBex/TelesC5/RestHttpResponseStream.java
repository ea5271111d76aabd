package SelbeBex.TelesC5;

import SelbeBex.common.Association;
import SelbeBex.common.Transaction;
import SelbeBex.common.TransportBuffer;
import SelbeBex.logging.HttpLog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

/**
 * Collects the response of one request of a transaction: status, headers and body, or the error
 * text. Completed by close() or by an error, whichever comes first, it queues the response on the
 * association, whose thread then calls callback(association, transaction, status, headers, body,
 * error). Until then the response is the transaction's response template.
 */
public class RestHttpResponseStream extends OutputStream {
	private HttpLog log = HttpLog.getInstance();
	private ByteArrayOutputStream body = new ByteArrayOutputStream();
	private LuaTable headers = new LuaTable();
	private int status = 0;
	private String error = null;
	private boolean done = false;
	private TransportBuffer response;

	public RestHttpResponseStream (Transaction transaction, final LuaValue callback) {
		response = new TransportBuffer(transaction.getAssociation(), transaction) {
			@Override
			public void processBuffer (Association association, Transaction trans) {
				if (trans.getResponseTemplate() == this) {
					trans.setResponseTemplate (null);
				}
				try {
					callback.invoke (new LuaValue[] { association.getLuaTable(), trans, LuaValue.valueOf(status),
						headers, LuaString.valueOf(body.toByteArray()), (error == null)? LuaValue.NIL : LuaValue.valueOf(error) });
				} catch (Exception e) {
					log.err ("response callback of transaction " + trans.getTransactionId(), e);
				}
			}
		};
		transaction.setResponseTemplate (response);
	}

	/** key null: the status line. Header names are kept in lower case; repeated ones are joined. */
	public synchronized void writeHeader (String key, String value) {
		if (key == null) {
			String[] s = value.split(" ");
			try {
				status = Integer.parseInt(s[1]);
			} catch (Exception e) {
				status = 0;
			}
		} else {
			String k = key.toLowerCase();
			LuaValue old = headers.get(k);
			headers.set (k, old.isnil()? value : old.tojstring() + ", " + value);
		}
	}

	@Override
	public synchronized void write (int b) {
		body.write (b);
	}

	@Override
	public synchronized void write (byte[] b, int off, int len) {
		body.write (b, off, len);
	}

	@Override
	public synchronized void close () {
		complete ();
	}

	/**
	 * message: "HTTP/1.0 <status> <text>" or another first line, "Name: value" lines, and
	 * after an empty line the error body.
	 */
	public synchronized void propogateRuntimeError (String message) {
		if (done) {
			log.warn ("response already complete, error dropped: " + message);
			return;
		}
		int i = message.indexOf("\r\n\r\n");
		String[] lines = ((i < 0)? message : message.substring(0, i)).split("\r\n");
		error = lines[0];
		writeHeader (null, error);
		for (int j = 1; j < lines.length; j++) {
			int c = lines[j].indexOf(':');
			if (c > 0) {
				writeHeader (lines[j].substring(0, c), lines[j].substring(c + 1).trim());
			}
		}
		body.reset ();
		if (i >= 0) {
			byte[] b = message.substring(i + 4).getBytes(StandardCharsets.UTF_8);
			body.write (b, 0, b.length);
		}
		complete ();
	}

	private void complete () {
		if (!done) {
			done = true;
			response.enqueue ();
		}
	}
}
