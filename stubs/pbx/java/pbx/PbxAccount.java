/*
 * Part of the PBX stand-in (see PbxServer): sign-in and the account's own data - attach,
 * client data store, push tokens and the security settings.
 */
package pbx;

import static pbx.PbxServer.child;
import static pbx.PbxServer.children;
import static pbx.PbxServer.setText;
import static pbx.PbxServer.text;

import org.w3c.dom.Element;

class PbxAccount {

	static void register(PbxServer pbx) {
		pbx.register("attach", (account, p) -> {
			// the PBX grants no licence: every tablet is refused (an unlicensed user at sign-in)
			if ("tablet".equals(text(p, "deviceType")) && !"true".equals(text(pbx.server(), "tabletLicense")))
				throw new PbxServer.Refusal(403, "TABLET_NOT_LICENSED");
			setText(account, "online", "true");
			// the XMPP account is the PBX account
			Element server = (Element) pbx.server().cloneNode(true);
			setText(server, "imUser", account.getAttribute("name"));
			setText(server, "imPassword", account.getAttribute("password"));
			return PbxServer.xml(child(account, "user")) + PbxServer.xml(server);
		});
		pbx.register("reAttach", (account, p) -> "");
		pbx.register("detach", (account, p) -> {
			setText(account, "online", "false");
			return "";
		});
		pbx.register("setOAuthToken", (account, p) -> "");

		pbx.register("storeClientData", (account, p) -> {
			Element pair = pair(account, text(p, "key"));
			setText(pair, "value", text(p, "value"));
			return "";
		});
		pbx.register("queryClientData", (account, p) -> {
			Element found = null;
			for (Element pair : children(child(account, "kvpairs"), "kvpair"))
				if (text(pair, "key").equals(text(p, "key")))
					found = pair;
			return found == null ? "<kvpairs/>" : "<kvpairs>" + PbxServer.xml(found) + "</kvpairs>";
		});

		pbx.register("updatePushTokens", (account, p) -> {
			Element tokens = child(account, "pushtokens");
			setToken(tokens, "VOIP", text(p, "voipToken"), text(p, "deviceId"));
			setToken(tokens, "IM", text(p, "imToken"), text(p, "deviceId"));
			return "";
		});
		pbx.register("deletePushToken", (account, p) -> {
			Element tokens = child(account, "pushtokens");
			for (Element t : children(tokens, "token"))
				if (t.getTextContent().equals(text(p, "token")) && t.getAttribute("type").equals(text(p, "type")))
					tokens.removeChild(t);
			return "";
		});

		pbx.register("enableTLS", (account, p) -> setting(account, "tls", "true"));
		pbx.register("disableTLS", (account, p) -> setting(account, "tls", "false"));
		pbx.register("setSRTP", (account, p) -> setting(account, "srtp", text(p, "UseSrtp")));
	}

	private static Element pair(Element account, String key) {
		Element pairs = child(account, "kvpairs");
		for (Element pair : children(pairs, "kvpair"))
			if (text(pair, "key").equals(key))
				return pair;
		Element pair = child((Element) pairs.appendChild(pairs.getOwnerDocument().createElement("kvpair")), "key");
		pair.setTextContent(key);
		return (Element) pair.getParentNode();
	}

	private static void setToken(Element tokens, String type, String token, String deviceId) {
		for (Element t : children(tokens, "token"))
			if (t.getAttribute("type").equals(type) && t.getAttribute("device").equals(deviceId))
				tokens.removeChild(t);
		if (token.isEmpty())
			return;
		Element t = (Element) tokens.appendChild(tokens.getOwnerDocument().createElement("token"));
		t.setAttribute("type", type);
		t.setAttribute("device", deviceId);
		t.setTextContent(token);
	}

	private static String setting(Element account, String name, String value) {
		setText(child(account, "settings"), name, value);
		return "";
	}
}
