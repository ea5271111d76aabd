/*
 * Represents one request of a user association as a Lua table that the association's pal script
 * receives. start wraps the method and parameters in an invoke buffer for the association's queue.
 * script calls a named function in the association's Lua globals, and propagateResult forwards
 * text to the PalResult callback, letting only one final result through. Pending response or event
 * templates and a protected timer keep isDone false; pollTimer queues a timer buffer whenever the
 * deadline has passed.
 */
package SelbeBex.common;

import SelbeBex.api.PalKeepAwakeListener;
import SelbeBex.api.PalResult;
import SelbeBex.logging.PalLog;

import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;

public class Transaction extends LuaXmlTable {
	/**
	 * Returned negated by script and placed in the errorCode of the error result it may send.
	 */
	public static final int EFAULT = 14;
	public static final int ENOSYS = 38;

	public static final String ATTACH_METHOD = "attach";
	public static final long ATTACH_TRANSID = 0;
	public static final long DETACH_TRANSID = 1;
	
	public static final String TRANSACTION_PTR = "_TRANSACTION_DATA_";
	
	private static final String CRLF = "\r\n";
	
	public static int CSTA_RESPONSE = 0x0384;
	public static int CSTA_INFO = 1000;
	
	private Association association;
	public PalLog log;
	
	private long transid;
	private String method;
	private String params;
	private PalResult callback;
	/**
	 * Set by the first final result so a second one is dropped.
	 */
	private boolean reported;
	
	private long timeout;
	private boolean timer_protected;
	
	private TransportBuffer response_template = null;
	private TransportBuffer event_template = null;
	
	private Object jnibuf = null;
	private PalKeepAwakeListener keep_awake_listener = null;
	
	public Transaction (Association association, long id, String method, String params, PalResult callback) {
		this.association = association;
		this.log = association.log;
		transid = id;
		this.method = new String(method);
		this.params = new String(params);
		this.callback = callback;
		reported = false;
		// The initial deadline is 315360000000 ms, ten 365-day years ahead, so the timer does not
		// fire until restartTimer sets a real one.
		timeout = System.currentTimeMillis() + 315360000000L;
		// The Lua side sees the id as a string, the method name, this transaction under
		// TRANSACTION_PTR and the association as userdata.
		this.set(LuaValue.valueOf("ID"), LuaValue.valueOf(transid+""));
		this.set(LuaValue.valueOf("method"), LuaValue.valueOf(this.method));
		this.set(LuaValue.valueOf(TRANSACTION_PTR), this);
		this.set(LuaValue.valueOf(Association.ASSOCIATION_PTR), LuaValue.userdataOf(association));
		association.addTransaction(this);
	}
	
	public int getUserId () {
		return association.getUserId();
	}

	public long getTransactionId () {
		return transid;
	}

	public String getMethod () {
		return this.method;
	}

	public LuaTable getLuaGlobals() {
		return association.getLuaGlobals();
	}
	
	public Association getAssociation () {
		return this.association;
	}
	
	public void setResponseTemplate (TransportBuffer tb) {
		log.deb("Transaction:setResponseTemplate: " + ((tb == null)? "(null)" : tb.toString()));
		response_template = tb;
	}
	
	public TransportBuffer getResponseTemplate () {
		if (response_template != null) {
			log.deb("Transaction:getResponseTemplate: " + response_template.toString());
		} else {
			log.deb("Transaction:getResponseTemplate: (null)");
		}
		return response_template;
	}
	
	public void setEventTemplate (TransportBuffer tb) {
		log.deb("Transaction:setEventTemplate: " + ((tb == null)? "(null)" : tb.toString()));
		event_template = tb;
	}
	
	public TransportBuffer getEventTemplate () {
		if (event_template != null) {
			log.deb("Transaction:getEventTemplate: " + event_template.toString());
		} else {
			log.deb("Transaction:getEventTemplate: (null)");
		}
		return event_template;
	}
	
	public Object getJniBuf () {
		return jnibuf;
	}
	
	public void setJniBuf (Object object) {
		jnibuf = object;
	}
	
	public void restartTimer (long msec) {
		timeout = System.currentTimeMillis() + msec;
		log.deb("Transaction:restartTimer(trans " + transid + "): " + msec + "ms");
	}

	public void restartTimer (long msec, boolean protect) {
		timeout = System.currentTimeMillis() + msec;
		timer_protected = protect;
		log.deb("Transaction:restartTimer(trans " + transid + "): " + msec + "ms, protection " + protect);
	}

	/**
	 * Without a live worker, the association is started after the buffer is queued; for a
	 * detached, stopped association the buffer is dropped. The return value is always 0.
	 */
	public int start () {
		Association assoc = association;
		TransportBuffer tib = new TransactionInvokeBuffer (assoc, this, method, params);
		
		if (assoc.isAlive()) {
			tib.enqueue();
		} else if (! assoc.isDetached()) {
			tib.enqueue();
			assoc.start();
		}
		return 0;
	}
	
	private String errmsg (int err, String diag) {
		return "<transactionResult trans=\"" + transid + "\" user=\"" + association.getUserId() + "\">" + CRLF + "\t" +
			"<method>" + method + "</method>" + CRLF + "\t" +
			"<result>PALERROR</result>" + CRLF + "\t" +
			"<errorCode>" + err + "</errorCode>" + CRLF + "\t" +
			"<diagnostics>" + diag + "</diagnostics>" + CRLF +
			"</transactionResult>" + CRLF;
	}
	
	/**
	 * Looks up globals[lib][func], which must be a table holding a function, and calls it with the
	 * association's Lua table, this transaction and the parameters. A missing function gives
	 * -ENOSYS and a Lua error gives -EFAULT; with callback set, either failure also sends a
	 * PALERROR transactionResult.
	 */
	public int script (String lib, String func, LuaTable parameters, boolean callback) {
		LuaXmlTable table = association.getLuaTable();
		LuaValue fval;
		String errm;
		try {
			fval = getLuaGlobals().get(LuaValue.valueOf(lib)).checktable().get(LuaValue.valueOf(func)).checkfunction();
		} catch (Exception e) {
			errm = "no method " + lib + "." + func;
			log.warn("script: " + errm + ": " + e.toString());
			if (callback)
				propagateResult (errmsg (ENOSYS, errm));
			return -ENOSYS;
		}
		log.deb("invoking script:  " + lib + "." + func);
		try {
			fval.invoke (table, this, parameters);
		} catch (Exception e) {
			log.err("Lua invoke exception", e);
			if (callback)
				propagateResult (errmsg (EFAULT, e.toString()));
			return -EFAULT;
		}
		return 0;
	}
	
	public void on_cancel (boolean callback) {
		response_template = null;
		event_template = null;
		LuaXmlTable table = new LuaXmlTable();
		table.setName("parameters");
		script ("pal", "on_cancel", table, callback);
	}
	
	/**
	 * Letters of which are handled in order: 'c' runs pal.on_cancel, 'R' drops the response
	 * template and 'F' the event template. Other letters are ignored, and null means "c". For
	 * example, "RFc" clears both templates before the script runs.
	 */
	public void on_cancel (boolean callback, String which) {
		String w;
		if (which != null) {
			w = which;
		} else {
			w = "c";
		}
		for (int i = 0; i < w.length(); i++) {			
			switch (w.charAt (i)) {
			case 'c':
				LuaXmlTable table = new LuaXmlTable();
				table.setName("parameters");
				script ("pal", "on_cancel", table, callback);
				break;
			case 'R':
				response_template = null;
				break;
			case 'F':
				event_template = null;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Returns the milliseconds left until the deadline. Once it has passed, the deadline moves
	 * 1800000 ms (30 minutes) ahead before a timer buffer is queued, so each expiry queues one
	 * buffer.
	 */
	public long pollTimer (long now) {
		long t = timeout - now;
		if (t > 0) {
			return t;
		} else {
			timeout = now + 1800000L;
			TransportBuffer tb = new TransactionTimerBuffer (association, this);
			tb.enqueue();
			return 1800000;
		}
	}
	
	public void on_timer (boolean callback) {
		LuaXmlTable table = new LuaXmlTable();
		table.setName("parameters");
		script ("pal", "on_timer", table, callback);
	}

	public boolean isDone () {
		if (response_template != null) {
			log.deb("Transaction:isDone? " + transid + ": waiting for RESPONSES.");
			return false;
		}
		if (event_template != null) {
			log.deb("Transaction:isDone? " + transid + ": waiting for EVENTS.");
			return false;
		}
		if (timer_protected) {
			long t = timeout - System.currentTimeMillis();
			// The 25-minute bound leaves out the ten-year default and the 30-minute re-arm from
			// pollTimer, so neither keeps the transaction alive.
			if ((t > 0) && (t < 1500000)) {
				log.deb("Transaction:isDone? " + transid + ": waiting for TIMER " + t + "ms.");
				return false;
			}
		}
		return true;
	}
	
	private int checkResult (String result) {
		// Returns 0 only when the seven characters after "<result>" read SUCCESS in any case, as
		// in "<result>Success</result>"; otherwise it returns 400.
		int i = result.indexOf("<result>");
		log.deb("checkResult: <result> at " + i);
		log.deb("checkResult: result = " + result.substring(i+8, i+15));
		if ((i > 0) && result.substring(i+8, i+15).equalsIgnoreCase("SUCCESS")) {
			return 0;
		}
		return 400;
	}
	
	private Transaction getContext() {
		return this;
	}


	public void propagateResult (String result) {
		boolean finished;

		finished = false;

		// Text longer than 18 characters with an 'R' at index 12, such as anything starting
		// "<transactionResult", counts as the final result. Other text passes through as an
		// intermediate report.
		if (result.length() > 18) {
			if (result.charAt(12) == 'R') {
				finished = true;
				if (reported) {
					log.warn("propagateResult(" + transid + "): result already sent!");
					return;
				}
				reported = true;
			}
		}
		if (callback != null) {
			if (method.equals(ATTACH_METHOD)) {
				// Intermediate attach reports get status 0; a final one gets checkResult's status,
				// and a non-zero status also marks the association detached.
				int sts = finished? checkResult(result) : 0;
				callback.palAttachCallback(getUserId(), sts, result);
				if (finished && (sts != 0)) {
					/*
					 * Attach was completed but returned failure.
					 */
					association.mark_detached();
				}
			} else {
				callback.palResultCallback(getUserId(), transid, result);
			}
		}
		log.deb("Transaction.propagateResult: " + method + " done.");
	}
	
	/**
	* Register a keep-awake listener for this transaction.
	*/
	public void setKeepAwakeListener (PalKeepAwakeListener listener) {
		keep_awake_listener = listener;
	}
	
	public PalKeepAwakeListener getKeepAwakeListener () {
		return keep_awake_listener;
	}
}
