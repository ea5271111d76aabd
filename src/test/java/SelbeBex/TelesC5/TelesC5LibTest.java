/*
 * Tests the Lua script's "fetch" transaction against a local JDK HttpServer that offers Basic
 * auth, a Digest challenge, a 404 and a 503. Before each test the server starts on a free loopback
 * port, and user 21 is attached with the script and one callback is consumed. fetch sends a
 * transaction carrying the URL and an alternative URL, then waits for the matching result. After
 * each test the user is detached and the server is stopped.
 */
package SelbeBex.TelesC5;

import static org.junit.Assert.assertTrue;

import SelbeBex.PalCaller;
import SelbeBex.api.PalCmd;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TelesC5LibTest {
	private HttpServer server;
	private String base;
	private final PalCaller caller = new PalCaller();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and base is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/basic", ex -> {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			// Gives 200 only when both the Authorization header and Accept: text/plain match
			// exactly, otherwise 401. The body and the X-Test header are sent either way.
			boolean ok = ("Basic " + java.util.Base64.getEncoder().encodeToString("alice:s3cret".getBytes())).equals(auth)
				&& "text/plain".equals(ex.getRequestHeaders().getFirst("Accept"));
			ex.getResponseHeaders().add("X-Test", "yes");
			reply(ex, ok? 200 : 401, "basic ok");
		});
		server.createContext("/digest", ex -> {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (auth != null && auth.startsWith("Digest ") && digestValid(auth, ex)) {
				reply(ex, 200, "digest ok");
				return;
			}
			// Without a valid Digest header the answer is a 401 challenge with a fixed realm and
			// nonce, qop=auth and MD5, which the client must answer on its next request.
			ex.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"pbx\", nonce=\"n0nce\", qop=\"auth\", algorithm=MD5");
			reply(ex, 401, "");
		});
		server.createContext("/missing", ex -> reply(ex, 404, "no such thing"));
		server.createContext("/down", ex -> reply(ex, 503, "down"));
		server.start();
		caller.attach(21, "teles_c5_test.lua", "");
		// Reads the attach answer, so the first fetch doesn't take it as its own result.
		caller.next(10);
	}

	@After
	public void stopServer() {
		caller.pal.detachUser(21, null);
		server.stop(0);
	}

	private static void reply(HttpExchange ex, int status, String body) throws java.io.IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		// For sendResponseHeaders, a length of -1 means no body, while 0 would mean chunked. The
		// empty 401 digest challenge therefore goes out with -1.
		ex.sendResponseHeaders(status, (b.length == 0)? -1 : b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	private static String md5(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
		// The BigInteger is built as positive and printed with %032x, so leading zero bytes stay
		// as padding zeros in the 32-character hex digest.
		return String.format("%032x", new BigInteger(1, d));
	}

	private static boolean digestValid(String auth, HttpExchange ex) {
		Map<String, String> f = new HashMap<String, String>();
		// Collects key=value pairs with optional quotes. A value can't hold a comma or quote,
		// which suits digest fields such as an unquoted nc.
		Matcher m = Pattern.compile("(\\w+)=\"?([^\",]*)\"?").matcher(auth);
		while (m.find()) {
			f.put(m.group(1), m.group(2));
		}
		try {
			String ha2 = md5(ex.getRequestMethod() + ":" + f.get("uri"));
			// Response is MD5(HA1:nonce:nc:cnonce:auth:HA2), with HA1 taken over user, realm and
			// password and the same fixed nonce as the challenge.
			String rsp = md5(md5("alice:pbx:s3cret") + ":n0nce:" + f.get("nc") + ":" + f.get("cnonce") + ":auth:" + ha2);
			// The uri field must also equal the path and query actually requested.
			return f.get("uri").equals(ex.getRequestURI().toString()) && rsp.equals(f.get("response"));
		} catch (Exception e) {
			// A missing field gives a NullPointerException here, which counts as invalid and leads
			// to another challenge.
			return false;
		}
	}

	private String fetch(long id, String url, String alt) throws Exception {
		caller.pal.invokeCommand(21, id, PalCmd.transaction("fetch", "<url>" + url + "</url><alt>" + alt + "</alt>"), caller);
		String result = caller.next(20);
		// The result must be a transactionResult for this id, not a progress callback or another
		// transaction's answer.
		assertTrue(result, result.startsWith(id + " <transactionResult"));
		return result;
	}

	@Test
	public void fetchesWithBasicAndDigestAuthAndHandsBackStatusHeadersAndBody() throws Exception {
		String r = fetch(2, base + "/basic", "");
		assertTrue(r, r.contains("<result>SUCCESS</result>") && r.contains("<status>200</status>")
			&& r.contains("<body>basic ok</body>") && r.contains("<test>yes</test>") && r.contains("<error/>"));

		// The ampersand is escaped because the URL sits inside XML. The query must still match the
		// digest uri after the script unescapes it.
		r = fetch(3, base + "/digest/list?since=0&amp;max=5", "");
		assertTrue(r, r.contains("<status>200</status>") && r.contains("<body>digest ok</body>"));
	}

	@Test
	public void errorsComeBackAsStatusAndTextAndAlternativeServerAnswers() throws Exception {
		String r = fetch(2, base + "/missing", "");
		// A 404 comes back as ERROR with the code, the status line as error text, the body and a
		// basic flag.
		assertTrue(r, r.contains("<result>ERROR</result>") && r.contains("<status>404</status>")
			&& r.contains("<error>HTTP/1.0 404 Not Found</error>") && r.contains("<body>no such thing</body>")
			&& r.contains("<basic>true</basic>"));

		// The primary URL answers 503, so the alternative one serves the request, and the result
		// reports alt 2.
		r = fetch(3, base + "/down", base + "/basic");
		assertTrue(r, r.contains("<status>200</status>") && r.contains("<body>basic ok</body>") && r.contains("<alt>2</alt>"));
	}
}
