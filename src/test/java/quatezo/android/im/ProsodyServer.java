package quatezo.android.im;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;

import org.w3c.dom.Element;

import pbx.PbxServer;

/**
 * Runs Debian's prosody (with stubs/xmpp/mod_im_standin.lua) on 127.0.0.1 as the PBX's XMPP
 * server: the PBX stand-in's accounts as users, free ports, data in a temp dir; the PBX's attach
 * answer then names it (IM feature, imHost, imPort, imFileTransferService). It offers TLS with a
 * certificate for its domain, made with keytool once per JVM and trusted as a device trusts an
 * installed one: in the JVM's default trust store, with Android's default host name check.
 */
public class ProsodyServer {
	private final File dir;
	private final Process process;
	public final int port;
	public final int httpPort;
	public final String domain;
	private final String secret = java.util.UUID.randomUUID().toString();

	public static ProsodyServer start(PbxServer pbx) throws Exception {
		return start(pbx, true);
	}

	/** tls false: a server that offers no TLS */
	public static ProsodyServer start(PbxServer pbx, boolean tls) throws Exception {
		ProsodyServer xmpp = new ProsodyServer(pbx, tls);
		Element server = pbx.server();
		PbxServer.setText(server, "imHost", "127.0.0.1");
		PbxServer.setText(server, "imPort", Integer.toString(xmpp.port));
		PbxServer.setText(server, "meetingChats", "true");
		PbxServer.setText(server, "imFileTransferService", "http://127.0.0.1:" + xmpp.httpPort + "/files");
		Element admin = PbxServer.child(server.getOwnerDocument().getDocumentElement(), "xmpp");
		admin.setAttribute("admin", "http://127.0.0.1:" + xmpp.httpPort + "/rooms");
		admin.setAttribute("secret", xmpp.secret);
		Element features = PbxServer.child(server, "features");
		features.appendChild(features.getOwnerDocument().createElement("feature")).setTextContent("IM");
		return xmpp;
	}

	private ProsodyServer(PbxServer pbx, boolean tls) throws Exception {
		domain = PbxServer.text(pbx.server(), "imDomain");
		File pem = tls ? certificate(domain) : null;
		port = freePort();
		httpPort = freePort();
		dir = Files.createTempDirectory("prosody").toFile();
		File accounts = new File(dir, "data/" + domain.replace(".", "%2e") + "/accounts");
		accounts.mkdirs();
		// the PBX's users see each other: one shared roster group
		StringBuilder group = new StringBuilder("[" + domain + "]\n");
		for (Element a : pbx.accounts()) {
			write(new File(accounts, a.getAttribute("name") + ".dat"),
					"return { [\"password\"] = " + lua(a.getAttribute("password")) + " };\n");
			group.append(a.getAttribute("name")).append('@').append(domain).append('\n');
		}
		write(new File(dir, "groups.txt"), group.toString());
		String d = dir.getAbsolutePath();
		write(new File(dir, "prosody.cfg.lua"), "run_as_root = true\npidfile = " + lua(d + "/prosody.pid")
				+ "\ndata_path = " + lua(d + "/data") + "\ncertificates = " + lua(d) + "\ngroups_file = " + lua(d + "/groups.txt") + "\nim_admin_secret = " + lua(secret)
				+ "\nplugin_paths = { " + lua(new File("stubs/xmpp").getAbsolutePath()) + " }\n"
				+ "interfaces = { \"127.0.0.1\" }\nc2s_ports = { " + port + " }\ns2s_ports = { }\n"
				+ "http_ports = { " + httpPort + " }\nhttp_interfaces = { \"127.0.0.1\" }\nhttps_ports = { }\n"
				+ "http_default_host = " + lua(domain) + "\nc2s_require_encryption = false\n"
				+ (pem == null ? "" : "ssl = { certificate = " + lua(pem + ".crt") + ", key = " + lua(pem + ".key") + " }\n")
				+ "allow_unencrypted_plain_auth = true\nauthentication = \"internal_plain\"\n"
				+ "log = { info = " + lua(d + "/prosody.log") + " }\n"
				+ "modules_enabled = { \"roster\", \"saslauth\", \"disco\", \"carbons\", \"mam\", \"smacks\", \"ping\", \"http\", \"groups\", \"im_standin\"" + (pem == null ? "" : ", \"tls\"") + " }\n"
				+ "modules_disabled = { \"s2s\" }\narchive_expires_after = \"never\"\ndefault_archive_policy = true\n"
				+ "muc_log_by_default = true\nVirtualHost " + lua(domain) + "\n"
				+ "Component " + lua("muc." + domain) + " \"muc\"\n\tmodules_enabled = { \"muc_mam\", \"im_standin\" }\n");
		process = new ProcessBuilder("prosody", "--config", d + "/prosody.cfg.lua", "-F")
				.redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				if (!process.isAlive())
					break;
				Thread.sleep(100);
			}
		}
		stop();
		throw new IOException("prosody did not start, see " + d);
	}

	public void stop() throws InterruptedException {
		process.destroy();
		process.waitFor();
		delete(dir);
	}

	private static File sPem;

	/** the domain's certificate and key (PEM files, path without .crt/.key), trusted by this JVM */
	private static synchronized File certificate(String domain) throws Exception {
		// Android's default host name check (the JVM's default one refuses every name)
		HttpsURLConnection.setDefaultHostnameVerifier(com.android.okhttp.internal.tls.OkHostnameVerifier.INSTANCE);
		if (sPem != null)
			return sPem;
		File dir = Files.createTempDirectory("xmpp-tls").toFile();
		dir.deleteOnExit();
		File store = new File(dir, "server.p12");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "xmpp", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + domain,
				"-ext", "SAN=dns:" + domain, "-storetype", "PKCS12", "-keystore", store.getPath(),
				"-storepass", "standin", "-keypass", "standin").redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		if (p.waitFor() != 0)
			throw new IOException("keytool failed");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (java.io.FileInputStream in = new java.io.FileInputStream(store)) {
			ks.load(in, "standin".toCharArray());
		}
		Base64.Encoder b64 = Base64.getMimeEncoder(64, new byte[] { '\n' });
		File pem = new File(dir, "server");
		write(new File(pem + ".crt"), "-----BEGIN CERTIFICATE-----\n"
				+ b64.encodeToString(ks.getCertificate("xmpp").getEncoded()) + "\n-----END CERTIFICATE-----\n");
		write(new File(pem + ".key"), "-----BEGIN PRIVATE KEY-----\n"
				+ b64.encodeToString(ks.getKey("xmpp", "standin".toCharArray()).getEncoded()) + "\n-----END PRIVATE KEY-----\n");
		// the certificate alone, as the JVM's trust store
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("xmpp", ks.getCertificate("xmpp"));
		File trustFile = new File(dir, "trust.p12");
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(trustFile)) {
			trust.store(out, "standin".toCharArray());
		}
		for (File f : dir.listFiles())
			f.deleteOnExit();
		System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "standin");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		return sPem = pem;
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static String lua(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void write(File f, String text) throws IOException {
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static void delete(File f) {
		File[] files = f.listFiles();
		if (files != null)
			for (File c : files)
				delete(c);
		f.delete();
	}
}
