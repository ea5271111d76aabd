/*
 * Queued work that calls the transaction's on_timer(true) on the association thread.
 */
package SelbeBex.common;

public class TransactionTimerBuffer extends TransportBuffer {
	public TransactionTimerBuffer (Association association, Transaction transaction) {
		super (association, transaction);
	}

	@Override
	public void processBuffer (Association association, Transaction transaction) {
		transaction.on_timer (true);
	}
}
