package SelbeBex.TelesC5;

import java.net.URL;

/** Options of one request: the complete URLs to try in order when the server does not answer. */
public class ConnectParams {
	public String[] altServerUrls = null;

	/**
	 * The server's number for host and port: 2 for altServerUrls[0], 3 for the next one, and so
	 * on (1 being the primary); 0 if neither matches.
	 */
	public int isAltUrlHost (String host, int port) {
		for (int i = 0; altServerUrls != null && i < altServerUrls.length && altServerUrls[i] != null; i++) {
			try {
				URL url = new URL(altServerUrls[i]);
				if (url.getHost().equalsIgnoreCase(host) && url.getPort() == port) {
					return i + 2;
				}
			} catch (Exception e) {
				// not a URL: no match
			}
		}
		return 0;
	}
}
