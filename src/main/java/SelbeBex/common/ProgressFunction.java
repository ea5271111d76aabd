package SelbeBex.common;

/** pal.progress(association, transaction, result [, data]): a progress report, not final. */
public class ProgressFunction extends ResultFunction {
	public ProgressFunction () {
		super ("transactionProgress");
	}
}
