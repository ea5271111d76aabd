/*
 * Stand-in for the PBX: the REST server that the PAL's Lua driver (lua/teles_c5.lua) talks to.
 * A small HTTPS server on 127.0.0.1 that keeps its users and their data in memory, seeded from
 * stubs/pbx/seed.xml, and does the work of each PAL method: POST /pal/<method> with the
 * transaction's parameters as XML, answered with the result code in the header X-PAL-Result and
 * the result's elements as the body (a refusal's body is its result code, as the client reads no
 * headers of an error answer). Users sign in with Basic auth, or with a Bearer token from
 * the sign-in stand-in (PbxSignIn). It grants no licence. Its certificate is made with the JDK's
 * keytool at start, and this JVM's HTTPS connections trust it, as a device would trust its PBX.
 * Run alone: java pbx.PbxServer [port] [seed file]
 */
package pbx;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class PbxServer {

	/** One PAL method: works on the signed-in account and answers the result's elements. */
	public interface Method {
		String call(Element account, Element parameters) throws Refusal;
	}

	/** A refused request: its HTTP status and result code. */
	public static class Refusal extends Exception {
		final int status;

		public Refusal(int status, String result) {
			super(result);
			this.status = status;
		}
	}

	private final Document data;
	private final Map<String, Method> methods = new HashMap<>();
	/** Bearer tokens handed out by the sign-in stand-in: token -> account name */
	final Map<String, String> tokens = new ConcurrentHashMap<>();
	private HttpsServer http;

	public PbxServer(File seed) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setIgnoringElementContentWhitespace(true);
		data = f.newDocumentBuilder().parse(seed);
		strip(data.getDocumentElement());
		PbxAccount.register(this);
		PbxCalls.register(this);
		PbxDirectory.register(this);
		PbxChat.register(this);
	}

	public void register(String method, Method m) {
		methods.put(method, m);
	}

	public synchronized PbxServer start(int port) throws IOException {
		http = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.setHttpsConfigurator(new HttpsConfigurator(tls()));
		http.createContext("/pal/", this::handle);
		PbxSignIn.register(this, http);
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
	}

	/** the server's address as a user enters it at login */
	public String getAddress() {
		return "127.0.0.1:" + http.getAddress().getPort();
	}

	private static SSLContext sTls;

	/** a self-signed certificate for 127.0.0.1, trusted by this JVM's HTTPS connections */
	private static synchronized SSLContext tls() throws IOException {
		if (sTls != null)
			return sTls;
		try {
			File file = File.createTempFile("pbx", ".p12");
			file.delete();
			file.deleteOnExit();
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "pbx", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
					"-keystore", file.getPath(), "-storepass", "standin", "-keypass", "standin")
					.redirectErrorStream(true).start();
			p.getInputStream().readAllBytes();
			if (p.waitFor() != 0)
				throw new IOException("keytool failed");
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(file)) {
				ks.load(in, "standin".toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, "standin".toCharArray());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
			return sTls = ctx;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		String method = ex.getRequestURI().getPath().substring("/pal/".length());
		int status = 200;
		String result = "SUCCESS";
		String body = "";
		try {
			Element params;
			byte[] in = ex.getRequestBody().readAllBytes();
			synchronized (this) {
				Element account = signIn(ex.getRequestHeaders().getFirst("Authorization"));
				params = parse("<parameters>" + new String(in, StandardCharsets.UTF_8) + "</parameters>");
				Method m = methods.get(method);
				if (m == null)
					throw new Refusal(404, "NOT_SUPPORTED");
				body = m.call(account, params);
			}
		} catch (Refusal r) {
			status = r.status;
			result = body = r.getMessage();
		} catch (Exception e) {
			status = 400;
			result = "BAD_REQUEST";
		}
		byte[] out = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("X-PAL-Result", result);
		ex.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private Element signIn(String authorization) throws Refusal {
		String name = null, password = null;
		if (authorization != null && authorization.startsWith("Basic ")) {
			String[] up = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
					StandardCharsets.UTF_8).split(":", 2);
			name = up[0];
			password = up.length > 1 ? up[1] : "";
		} else if (authorization != null && authorization.startsWith("Bearer ")) {
			name = tokens.get(authorization.substring(7).trim());
		}
		Element account = name == null ? null : account(name);
		if (account == null || (password != null && !password.equals(account.getAttribute("password"))))
			throw new Refusal(401, "USER_AUTHENTICATION_FAILED");
		if ("true".equals(account.getAttribute("locked")))
			throw new Refusal(403, "WEB_ACCOUNT_LOCKED");
		// the PBX grants no licence: an unlicensed user is refused every request
		if ("false".equals(account.getAttribute("licensed")))
			throw new Refusal(403, "FEATURE_NOT_LICENSED");
		return account;
	}

	/** the account of a user name, or null */
	public synchronized Element account(String name) {
		for (Element a : children(data.getDocumentElement(), "account"))
			if (a.getAttribute("name").equals(name))
				return a;
		return null;
	}

	public List<Element> accounts() {
		return children(data.getDocumentElement(), "account");
	}

	public Element server() {
		return child(data.getDocumentElement(), "server");
	}

	// --- small DOM helpers for the methods ---

	public static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (name == null || n.getNodeName().equals(name)))
				list.add((Element) n);
		return list;
	}

	/** the first child of that name, created when missing */
	public static Element child(Element parent, String name) {
		List<Element> list = children(parent, name);
		if (!list.isEmpty())
			return list.get(0);
		return (Element) parent.appendChild(parent.getOwnerDocument().createElement(name));
	}

	public static String text(Element parent, String name) {
		List<Element> list = children(parent, name);
		return list.isEmpty() ? "" : list.get(0).getTextContent().trim();
	}

	public static void setText(Element parent, String name, String value) {
		child(parent, name).setTextContent(value);
	}

	/** a copy of a parsed element inside another document's element */
	public static Element adopt(Element parent, Element e) {
		return (Element) parent.appendChild(parent.getOwnerDocument().importNode(e, true));
	}

	public static String xml(Node n) {
		try {
			StringWriter w = new StringWriter();
			javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.transform(new DOMSource(n), new StreamResult(w));
			return w.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** the inner elements of e as XML text */
	public static String content(Element e) {
		StringBuilder sb = new StringBuilder();
		for (Element c : children(e, null))
			sb.append(xml(c));
		return sb.toString();
	}

	static Element parse(String xml) throws Exception {
		Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		strip(e);
		return e;
	}

	private static void strip(Element e) {
		for (Node n = e.getFirstChild(); n != null; ) {
			Node next = n.getNextSibling();
			if (n.getNodeType() == Node.TEXT_NODE && n.getTextContent().trim().isEmpty()
					&& (next != null || n.getPreviousSibling() != null))
				e.removeChild(n);
			else if (n instanceof Element)
				strip((Element) n);
			n = next;
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File seed = new File(args.length > 1 ? args[1] : "stubs/pbx/seed.xml");
		System.out.println("PBX stand-in on " + new PbxServer(seed).start(port).getAddress());
	}
}
