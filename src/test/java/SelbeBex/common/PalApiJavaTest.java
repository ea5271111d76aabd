/*
 * Exercises PalApiJava through PalCaller with the pal_test.lua script. An attach answers with
 * progress and then a result. Commands get their progress and result, unknown methods give error
 * codes, and unattached users get a plain-text reply. The tests also cover a failed login, a
 * delay, timers and cancelling by detach. Each test attaches its own user id (11, 13, 14, 15),
 * while id 12 stays unattached on purpose.
 */
package SelbeBex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import SelbeBex.PalCaller;
import SelbeBex.api.PalCmd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PalApiJavaTest {
	private final PalCaller caller = new PalCaller();

	@Test
	public void attachThenInvokeAnsweringProgressThenResult() throws Exception {
		caller.attach (11, "pal_test.lua", "<username>alice</username>");
		// Attach answers twice, a progress with transaction 0 and then the result, and both must
		// be consumed in that order.
		assertTrue (caller.next(10).startsWith("attach 0 <transactionProgress trans=\"0\" user=\"11\">"));
		String attached = caller.next(10);
		assertTrue (attached, attached.startsWith("attach 0 <transactionResult") && attached.contains("<result>SUCCESS</result>"));

		// The escaped ampersand must come back escaped in the echo and in the association's stored
		// data, where the name ends up as username.
		caller.pal.invokeCommand (11, 5, PalCmd.transaction("echo", "<name>bob &amp; co</name>"), caller);
		assertTrue (caller.next(10).startsWith("5 <transactionProgress"));
		String echo = caller.next(10);
		assertTrue (echo, echo.startsWith("5 <transactionResult") && echo.contains("<result>SUCCESS</result>")
			&& echo.contains("<saved>0</saved>") && echo.contains("<name>bob &amp; co</name>"));
		assertTrue (Association.findAssociation(11).getData().contains("<username>bob &amp; co</username>"));
		// Persisting a path that isn't present answers saved -1 and leaves the data without it.
		caller.pal.invokeCommand (11, 9, PalCmd.transaction("persist", "<path>nickname</path>"), caller);
		String unsaved = caller.next(10);
		assertTrue (unsaved, unsaved.contains("<saved>-1</saved>") && !Association.findAssociation(11).getData().contains("nickname"));

		// An unknown method gives PALERROR with code 38. A hand-written transaction without PalCmd
		// still gets a transactionResult.
		caller.pal.invokeCommand (11, 6, PalCmd.transaction("noSuchMethod"), caller);
		String missing = caller.next(10);
		assertTrue (missing, missing.startsWith("6 <transactionResult") && missing.contains("<result>PALERROR</result>")
			&& missing.contains("<errorCode>38</errorCode>"));
		caller.pal.invokeCommand (11, 8, "<transaction><method>noSuchMethod</method></transaction>", caller);
		assertTrue (caller.next(10).startsWith("8 <transactionResult"));

		caller.pal.invokeCommand (12, 7, PalCmd.transaction("echo"), caller);
		// An id that was never attached gets a plain-text reply instead of XML.
		assertEquals ("7 User Id Not Found :Call AttachUser First", caller.next(10));
		caller.pal.detachUser (11, null);
	}

	@Test
	public void failedAttachDetachesTheUser() throws Exception {
		caller.attach (13, "pal_test.lua", "<username>mallory</username>");
		// Drops the progress callback, so the next one read is the attach result.
		caller.next(10);
		String attached = caller.next(10);
		assertTrue (attached, attached.startsWith("attach 400 ") && attached.contains("USER_AUTHENTICATION_FAILED"));
		// Polls for up to 100 times 10 ms, because the association is removed some time after the
		// failure callback arrives.
		for (int i = 0; i < 100 && Association.findAssociation(13) != null; i++) {
			Thread.sleep (10);
		}
		assertNull (Association.findAssociation(13));
	}

	@Test
	public void requestWhileDelayedStartsFiveSecondsLater() throws Exception {
		caller.attach (14, "pal_test.lua", "<username>alice</username>");
		caller.next(10);
		caller.next(10);
		caller.pal.invokeCommand (14, 2, PalCmd.transaction("delay"), caller);
		assertTrue (caller.next(10).contains("SUCCESS"));
		long start = System.currentTimeMillis();
		caller.pal.invokeCommand (14, 3, PalCmd.transaction("echo", "<name>x</name>"), caller);
		assertTrue (caller.next(10).startsWith("3 <transactionProgress"));
		// After "delay", the next request's progress arrives at least 5000 ms after it was sent.
		assertTrue (System.currentTimeMillis() - start >= 5000);
		caller.pal.detachUser (14, null);
	}

	@Test
	public void timerAndCancelReachTheScriptAndDetachEndsTheAssociation() throws Exception {
		caller.attach (15, "pal_test.lua", "<username>alice</username>");
		caller.next(10);
		caller.next(10);
		caller.pal.invokeCommand (15, 2, PalCmd.transaction("wait", "<ms>50</ms>"), caller);
		String timer = caller.next(10);
		// A 50 ms wait ends with a result carrying a timer element.
		assertTrue (timer, timer.startsWith("2 <transactionResult") && timer.contains("<timer/>"));

		caller.pal.invokeCommand (15, 3, PalCmd.transaction("wait", "<ms>600000</ms>"), caller);
		// Taken before detaching, so its thread can still be joined afterwards.
		Association assoc = Association.findAssociation(15);
		// The 600000 ms wait is still running, so detaching must cancel it and deliver a CANCELLED
		// result.
		caller.pal.detachUser (15, "<detach/>");
		String cancelled = caller.next(10);
		assertTrue (cancelled, cancelled.startsWith("3 <transactionResult") && cancelled.contains("CANCELLED"));
		assoc.join (10000);
		assertFalse (assoc.isAlive());
		caller.pal.invokeCommand (15, 4, PalCmd.transaction("echo"), caller);
		assertEquals ("4 User Id Not Found :Call AttachUser First", caller.next(10));
	}
}
