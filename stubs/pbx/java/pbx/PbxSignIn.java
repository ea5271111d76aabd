/*
 * Part of the PBX stand-in (see PbxServer): a plain stand-in for the sign-in service that OAuth2
 * calls under /c5oidc/oauth. pre-auth-check tells whether a user signs in with OAuth (account
 * attribute oauth="true"); authorization-code stands in for the browser's sign-in page: given the
 * user's password as the parameter "password", it redirects to redirect_uri with a code; token
 * exchanges a code (PKCE S256 checked) or a refresh token for tokens that /pal accepts as Bearer.
 */
package pbx;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

class PbxSignIn {
	/** code -> {account name, code challenge}; refresh token -> account name */
	private final Map<String, String[]> codes = new HashMap<>();
	private final Map<String, String> refreshTokens = new HashMap<>();
	private final PbxServer pbx;

	private PbxSignIn(PbxServer pbx) {
		this.pbx = pbx;
	}

	static void register(PbxServer pbx, HttpServer http) {
		PbxSignIn signIn = new PbxSignIn(pbx);
		http.createContext("/c5oidc/oauth/", ex -> {
			synchronized (pbx) {
				signIn.handle(ex);
			}
		});
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/c5oidc/oauth/".length());
		Map<String, String> params = form(ex.getRequestURI().getRawQuery());
		params.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		Element account = pbx.account(params.getOrDefault("user", ""));
		switch (path) {
			case "pre-auth-check":
				boolean enabled = account != null && "true".equals(account.getAttribute("oauth"));
				send(ex, 200, "{\"oauthEnabled\":" + enabled + ",\"error\":\"\",\"errorDescription\":\"\"}");
				return;
			case "authorization-code":
				if (account == null || !account.getAttribute("password").equals(params.get("password"))) {
					send(ex, 401, "sign-in refused");
					return;
				}
				String code = UUID.randomUUID().toString();
				codes.put(code, new String[] {account.getAttribute("name"), params.getOrDefault("code_challenge", "")});
				ex.getResponseHeaders().set("Location", params.get("redirect_uri") + "?code=" + code + "&state=" + params.getOrDefault("state", ""));
				send(ex, 302, "");
				return;
			case "token":
				String name = null;
				if ("authorization_code".equals(params.get("grant_type"))) {
					String[] c = codes.remove(params.getOrDefault("code", ""));
					if (c != null && c[1].equals(challenge(params.getOrDefault("code_verifier", ""))))
						name = c[0];
				} else if ("refresh_token".equals(params.get("grant_type"))) {
					name = refreshTokens.remove(params.getOrDefault("refresh_token", ""));
				}
				if (name == null) {
					send(ex, 400, "{\"error\":\"invalid_grant\"}");
					return;
				}
				String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
				pbx.tokens.put(access, name);
				refreshTokens.put(refresh, name);
				send(ex, 200, "{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh
						+ "\",\"expires_in\":300,\"token_type\":\"Bearer\"}");
				return;
			default:
				send(ex, 404, "");
		}
	}

	private static String challenge(String verifier) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(d);
		} catch (Exception e) {
			return "";
		}
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new HashMap<>();
		if (s != null)
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		return m;
	}

	private static void send(HttpExchange ex, int status, String body) throws IOException {
		byte[] out = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}
}
