/*
 * Queued work that calls the transaction's on_cancel(true) on the association thread.
 */
package SelbeBex.common;

public class TransactionCancelBuffer extends TransportBuffer {
	public TransactionCancelBuffer (Association association, Transaction transaction) {
		super (association, transaction);
	}

	@Override
	public void processBuffer (Association association, Transaction transaction) {
		transaction.on_cancel (true);
	}
}
