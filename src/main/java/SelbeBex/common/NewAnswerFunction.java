package SelbeBex.common;

/** pal.newAnswer(association, transaction, result [, data]): a further answer, not final. */
public class NewAnswerFunction extends ResultFunction {
	public NewAnswerFunction () {
		super ("transactionAnswer");
	}
}
