package SelbeBex.common;

/**
 * A unit of work for an association's thread: queued by enqueue(), run there by processBuffer().
 * Set on a transaction as response or event template, it keeps the transaction open.
 */
public abstract class TransportBuffer {
	protected Association association;
	protected Transaction transaction;

	protected TransportBuffer (Association association, Transaction transaction) {
		this.association = association;
		this.transaction = transaction;
	}

	public Transaction getTransaction () {
		return transaction;
	}

	public void enqueue () {
		association.enqueue (this);
	}

	public abstract void processBuffer (Association association, Transaction transaction);
}
