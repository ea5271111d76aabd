package SelbeBex.TelesC5;

import SelbeBex.common.Association;
import SelbeBex.common.PalTransport;
import SelbeBex.common.Transaction;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

/**
 * Lua library teles_c5: the driver's HTTP requests to the PBX.
 *
 * teles_c5.request(transaction, request, callback) returns 0; the request runs on the
 * association's HTTP thread, one at a time.
 *   request = { url = "http://host:port/path?query", method = "GET" (default),
 *               headers = { ["Name"] = "value", ... }, body = "...",
 *               user = "u", password = "p",      -- sent as Basic; a Digest challenge is answered
 *               alt = { "http://alt1:port/path?query", ... } } -- complete URLs, tried in order
 *                                                -- when there is no answer or a 5xx answer
 *   Later, on the association thread:
 *   callback(association, transaction, status, headers, body, error)
 *     status   HTTP status, 0 if no server answered
 *     headers  table, names in lower case, plus x-pal-serverhost and x-pal-altserver (2 = alt[1], ...)
 *     body     response body, or the error body
 *     error    nil for a 2xx or 3xx answer, else "HTTP/1.0 <status> <text>" or "ConnectionError"
 *              (headers then hold x-pal-basicauthsent)
 *   The transaction stays open until the callback has run; call the next request from there.
 *
 * teles_c5.timer(transaction, ms) returns 0: pal.on_timer(association, transaction, parameters)
 *   runs in ms, and the transaction stays open until then; ms <= 0 stops the timer.
 */
public class TelesC5Lib extends LuaTable {

	/** The association's HTTP client and the thread its requests run on. */
	private static class HttpTransport implements PalTransport {
		PalHttpClient client = new PalHttpClient();
		ExecutorService executor = Executors.newSingleThreadExecutor();

		public void close () {
			executor.shutdownNow();
		}
	}

	public TelesC5Lib () {
		set ("request", new RequestFunction());
		set ("timer", new TimerFunction());
	}

	private static Transaction transaction (Varargs args) {
		if (!(args.arg1() instanceof Transaction)) {
			argerror (1, "transaction expected");
		}
		return (Transaction) args.arg1();
	}

	private static class RequestFunction extends VarArgFunction {
		public Varargs invoke (Varargs args) {
			final Transaction trans = transaction(args);
			LuaTable req = args.checktable(2);
			LuaValue callback = args.checkfunction(3);
			final String method = req.get("method").optjstring("GET");
			final String url = req.get("url").checkjstring();

			List<String> hdrs = new ArrayList<String>();
			if (!req.get("user").isnil()) {
				String up = req.get("user").checkjstring() + ":" + req.get("password").optjstring("");
				hdrs.add ("Authorization: Basic " + Base64.encode(up.getBytes(StandardCharsets.UTF_8)));
			}
			LuaTable headerTable = req.get("headers").opttable(new LuaTable());
			LuaValue k = LuaValue.NIL;
			for (Varargs n = headerTable.next(k); !(k = n.arg1()).isnil(); n = headerTable.next(k)) {
				hdrs.add (k.tojstring() + ": " + n.arg(2).tojstring());
			}
			final String[] headers = hdrs.toArray(new String[0]);

			byte[] content = null;
			if (!req.get("body").isnil()) {
				LuaString s = req.get("body").checkstring();
				content = new byte[s.rawlen()];
				s.copyInto (0, content, 0, content.length);
			}
			final byte[] body = content;

			final ConnectParams params = new ConnectParams();
			LuaTable alt = req.get("alt").opttable(new LuaTable());
			params.altServerUrls = new String[alt.rawlen()];
			for (int i = 0; i < params.altServerUrls.length; i++) {
				params.altServerUrls[i] = alt.get(i + 1).checkjstring();
			}

			Association assoc = trans.getAssociation();
			PalTransport pt = assoc.getTransport();
			if (!(pt instanceof HttpTransport)) {
				pt = new HttpTransport();
				assoc.setTransport (pt);
			}
			final PalHttpClient client = ((HttpTransport) pt).client;
			final RestHttpResponseStream rsp = new RestHttpResponseStream(trans, callback);
			((HttpTransport) pt).executor.execute (new Runnable() {
				public void run () {
					client.request (null, 0, params, method, url, headers, body, rsp);
					rsp.close();
				}
			});
			return LuaValue.valueOf(0);
		}
	}

	private static class TimerFunction extends VarArgFunction {
		public Varargs invoke (Varargs args) {
			long ms = args.checklong(2);
			transaction(args).restartTimer ((ms > 0)? ms : 315360000000L, ms > 0);
			return LuaValue.valueOf(0);
		}
	}
}
