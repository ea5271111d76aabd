package SelbeBex.voip;

import SelbeBex.common.Transaction;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The VoIP library's state for one association (Association.getVoipLib). */
public class PjsipLibData {
	private List<Transaction> listening = new CopyOnWriteArrayList<Transaction>();

	/** The transactions waiting for VoIP events. */
	public List<Transaction> getListeningTransactions () {
		return listening;
	}
}
