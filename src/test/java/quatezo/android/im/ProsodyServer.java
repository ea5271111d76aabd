package quatezo.android.im;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.w3c.dom.Element;

import pbx.PbxServer;

/**
 * Runs Debian's prosody (with stubs/xmpp/mod_im_standin.lua) on 127.0.0.1 as the PBX's XMPP
 * server: the PBX stand-in's accounts as users, free ports, data in a temp dir; the PBX's attach
 * answer then names it (IM feature, imHost, imPort, imFileTransferService).
 */
public class ProsodyServer {
	private final File dir;
	private final Process process;
	public final int port;
	public final int httpPort;
	public final String domain;
	private final String secret = java.util.UUID.randomUUID().toString();

	public static ProsodyServer start(PbxServer pbx) throws Exception {
		ProsodyServer xmpp = new ProsodyServer(pbx);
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

	private ProsodyServer(PbxServer pbx) throws Exception {
		domain = PbxServer.text(pbx.server(), "imDomain");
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
				+ "allow_unencrypted_plain_auth = true\nauthentication = \"internal_plain\"\n"
				+ "log = { info = " + lua(d + "/prosody.log") + " }\n"
				+ "modules_enabled = { \"roster\", \"saslauth\", \"disco\", \"carbons\", \"mam\", \"smacks\", \"ping\", \"http\", \"groups\", \"im_standin\" }\n"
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
