package SelbeBex;

import SelbeBex.api.PalResult;
import SelbeBex.common.PalApiJava;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A PAL caller for the tests: attaches with a script from the test resources and queues every callback. */
public class PalCaller implements PalResult {
	public final PalApiJava pal = new PalApiJava();
	private final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<String>();

	public void palResultCallback (int pal_id, long transid, String result) {
		answers.add (transid + " " + result);
	}

	public void palAttachCallback (int pal_id, int status, String desc) {
		answers.add ("attach " + status + " " + desc);
	}

	/** The next callback as "<transid> <doc>" or "attach <status> <doc>". */
	public String next (long seconds) throws InterruptedException {
		String answer = answers.poll(seconds, TimeUnit.SECONDS);
		if (answer == null) {
			throw new AssertionError("no callback within " + seconds + " s");
		}
		return answer;
	}

	public void attach (int user, String script, String parameters) {
		InputStream in = getClass().getResourceAsStream("/SelbeBex/" + script);
		String lua = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
		pal.attachUser (user, "<attach><parameters>" + parameters + "</parameters><luaScript><![CDATA[" + lua + "]]></luaScript></attach>", this);
	}
}
