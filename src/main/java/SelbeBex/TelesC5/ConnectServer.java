package SelbeBex.TelesC5;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the connection for a request URL. Headers are given as "Name: value"; a later header
 * of the same name replaces an earlier one.
 */
public class ConnectServer {
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	public static HttpURLConnection getHttpConnectionObject (String host, int port, String method,
			String url, String[] headers, int contentLen) throws IOException {
		HttpURLConnection hconn = (HttpURLConnection) new URL(url).openConnection();
		hconn.setRequestMethod (method);
		hconn.setConnectTimeout (CONNECT_TIMEOUT);
		hconn.setReadTimeout (READ_TIMEOUT);
		for (String hdr : headers) {
			int i = (hdr == null)? -1 : hdr.indexOf(':');
			if (i > 0) {
				hconn.setRequestProperty (hdr.substring(0, i).trim(), hdr.substring(i + 1).trim());
			}
		}
		// the body is written after connect()
		hconn.setDoOutput (contentLen > 0);
		return hconn;
	}

	/** An https URL gives an HttpsURLConnection checked against the platform's trusted CAs. */
	public static HttpURLConnection getHttpsConnectionObject (String host, int port, String method,
			String url, String[] headers, int contentLen, ConnectParams params) throws IOException {
		return getHttpConnectionObject (host, port, method, url, headers, contentLen);
	}
}
