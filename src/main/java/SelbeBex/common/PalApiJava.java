/*
 * Connects the PalApi entry points to per-user Association objects and their transactions.
 * attachUser splits the XML attach request into parameters and a Lua script, creates the
 * Association and starts the attach transaction. invokeCommand looks that Association up by user
 * id and starts a new Transaction at once, or hands it to a shared timer for five seconds later
 * while the association asks for delays. detachUser cancels outstanding transactions, marks the
 * association detached, runs a cleanup transaction and then shuts down both loggers.
 */
package SelbeBex.common;

import SelbeBex.api.PalApi;
import SelbeBex.api.PalKeepAwakeListener;
import SelbeBex.api.PalResult;
import SelbeBex.logging.PalApiLog;
import SelbeBex.logging.PalLog;
import SelbeBex.voip.PjsipLibData;

import java.util.Timer;
import java.util.TimerTask;

public class PalApiJava implements PalApi {
	
	/**
	 * Created by the first delayed request and then shared by all later ones on this instance;
	 * schedule calls hold its monitor.
	 */
	protected Timer delaytimer = null;
	public PalApiLog log = PalApiLog.getInstance();
	
	@Override
	public void attachUser (int user_id, String parameters, PalResult result) {
		String params = LuaXmlTable.retrieveXmlField (parameters, "parameters");
		if (params == null) {
			params = "";
		}
		String script = LuaXmlTable.retrieveXmlField (parameters, "luaScript");
		log.info ("pal.attachUser(user " + user_id + ") <parameters>\n" + params + "\n<parameters>");
		// The luaScript field may wrap the code in a CDATA section; the 9 skipped characters are
		// the length of "<![CDATA[". If no closing "]]>" follows the opening, everything after the
		// opening is kept.
		if (script != null) {
			int stop;
			int start = script.indexOf("<![CDATA[");
			if (start >= 0) {
				stop = script.lastIndexOf ("]]>");
				if (stop > (start + 9)) {
					script = script.substring(start + 9, stop);
				} else {
					script = script.substring (start + 9);
				}
			}
		}	
		Association assoc = new Association (user_id, params, script);
		Transaction attach_transaction = new Transaction (assoc, Transaction.ATTACH_TRANSID, 
				Transaction.ATTACH_METHOD, params, result);
		try {
			attach_transaction.start ();
		} catch (Exception e) {
			log.err ("Transaction start", e);
			// A failed start is reported as attach status 400 with an empty result text.
			result.palAttachCallback (user_id, 400, "");
		}
	}
	
	@Override	
	public void probeCommand (int user_id, long transaction_id, String transaction, PalResult result) {
		// No result callback is issued for a probe.
		return;
	}

	@Override
	public void detachUser (int user_id, String transaction) {
		log.info ("pal.detachUser(user " + user_id + ")");
		if (transaction != null) {
			log.info (transaction);
		}
		// For an unknown user nothing happens, and the loggers stay initialised.
		Association assoc = Association.findAssociation(user_id);
		if (assoc != null) {
			// The constructor registers this transaction with the association, so it is built
			// before cancelAllTransactions. It has no result callback. Because mark_detached runs
			// first, start only enqueues it if the association's worker is still alive.
			Transaction cleanup = new Transaction(assoc, Transaction.DETACH_TRANSID, "detach", "", null);
			assoc.cancelAllTransactions(cleanup);
			assoc.mark_detached();
			try {
				cleanup.start();
			} catch (Exception e) {
				log.err ("Detach transaction start", e);
			}
			PalLog.uninit();
			PalApiLog.uninit();
		}
	}

	protected class DelayedRequestTask extends TimerTask
	{
		private Association association;
		private Transaction transaction;
		private long transid;
		private String method;
		private PalApiLog logger;

		public DelayedRequestTask(Association association, Transaction transaction, 
		                          long transid, String method, PalApiLog logger)
		{
			this.association = association;
			this.transaction = transaction;
			this.transid = transid;
			this.method = method;
			this.logger = logger;
		}

		@Override
		public void run() {
			if ( ! association.isDetached() )
			{
				logger.info ("invokeCommand: starting delayed transacton " + transid + " " + method);
				transaction.start();
			}
		}
	}
	
	@Override
	public void invokeCommand (int user_id, long transaction_id, String transaction, PalResult result) {
		Association association;
		Transaction request;
		
		log.info ("pal.invokeCommand(user " + user_id + ", trans " + transaction_id + ")" + transaction);
		association = Association.findAssociation(user_id);
		if (association == null) {
			result.palResultCallback (user_id, transaction_id, "User Id Not Found :Call AttachUser First");
			return;
		}
		String method = LuaXmlTable.retrieveXmlField(transaction, "transaction", "method");
		String params = LuaXmlTable.retrieveXmlField(transaction, "transaction", "parameters");
		if (params == null) {
			params = "";
		}
		log.info("invokeCommand(" + user_id + ", " + transaction_id + "): " + method, transaction);		
		request = new Transaction (association, transaction_id, method, params, result);	
		try {
			// A delayed request runs once, 5000 ms later. That run calls start directly and does
			// not check the delay condition again.
			if (association.isDelayRequestsActive(method, params)) {
				log.warn ("invokeCommand: delaying request " + transaction_id + " " + method);
				DelayedRequestTask task = new DelayedRequestTask (association, request, transaction_id, method, log);
			
				// Locking on this lets concurrent callers create only one timer.
				synchronized (this) {
					if (delaytimer == null) {
						delaytimer = new Timer ("PalDelayRequestsTimer");
					}
				}
				synchronized (delaytimer) {
					if (delaytimer != null) {
						delaytimer.schedule (task, 5000L);
					}
				}
			} else {
				request.start();
			}
		} catch (Exception e) {
			// An exception from delaying or starting is answered with an InvokeException
			// transactionResult naming the method.
			log.err("Transaction Exception: " + request.getMethod(), e);
			result.palResultCallback(user_id, transaction_id, 
					"<transactionResult>" + 
					"<method>" + request.getMethod() + "</method>" +
					"<result>InvokeException</result>" +
					"</transactionResult>");
		}
	}
	
	public static void enableLogging (boolean toConsole) {
		PalLog.enableLogging (toConsole);
	}
	
	public static void changeLogLevelOrTarget () {
		PalLog.changeLogLevelOrTarget ();
	}
	
	/**
	 * Applies the listener to every listening transaction with this id in the PJSIP library data;
	 * a null listener clears it. Associations using another library type only log an error.
	 */
	public void setKeepAwakeListener (int user_id, long transid, PalKeepAwakeListener pkal) {
		Association association = Association.findAssociation (user_id);
		if (association == null) {
			log.err ("setKeepAwakeListeber(" + user_id + ", " + transid + "): no association");
			return;
		}
		Object voip_lib = association.getVoipLib();
		if (voip_lib instanceof PjsipLibData) {
			PjsipLibData lib = (PjsipLibData) voip_lib;
			for (Transaction trans: lib.getListeningTransactions()) {
				if (trans.getTransactionId() == transid) {
					trans.setKeepAwakeListener (pkal);
					log.info ("setKeepAwakeListener(" + transid + "): " + ((pkal != null)? "set" : "unset"));
				}
			}
		} else {
			log.err ("setKeepAwakeListeber(" + user_id + ", " + transid + "): not a voip lib");
		}
	}
}
