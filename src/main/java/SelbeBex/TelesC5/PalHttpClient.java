/*
 * Sends HTTP and HTTPS requests through connection objects from ConnectServer, streams the
 * response body into a caller's OutputStream, and answers Digest challenges on a 401 or 407 with
 * one retry. The 8-argument request runs the synchronized 9-argument request against the primary
 * server. It then tries each params.altServerUrls entry while the result is a failure or a 5xx,
 * and hands the error text of any non-2xx outcome to propogateRuntimeError. Credentials taken from
 * outgoing Authorization headers by storeCredentials stay in instance fields that
 * createAuthDigestHeader reads later, so a Digest reply depends on such a header having been seen
 * in the same call or an earlier one. On success, writeHeaders copies the response headers to a
 * RestHttpResponseStream, then readData copies the body and closes the streams.
 */
package SelbeBex.TelesC5;

import SelbeBex.logging.HttpLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class PalHttpClient {
	/**
	 * Set by storeCredentials and not reset between requests, so credentials from one call remain
	 * available for later Digest challenges on this instance.
	 */
	private String username = null;
	private String password = null;
	private String bearertoken = null;
	private HttpLog log = HttpLog.getInstance();

	private void err(String fn, String msg, Exception ex) {
		log.err("PalHttpClient::" + fn, ex);
	}

	private void err(String fn, String msg) {
		log.err("PalHttpClient::" + fn + ": " + msg);
	}

	private void deb(String fn, String msg) {
		log.deb("PalHttpClient::" + fn + ": " + msg);
	}

	/**
	 * A value that starts with "eyJ" and is longer than 80 characters is kept whole as a bearer
	 * token. Anything else goes through Base64.decode and is read as UTF-8 "user:password", split
	 * at the first colon so the password may contain colons. With no colon, or a colon at index 0,
	 * neither field changes; a decode failure is only logged.
	 */
	private void storeCredentials(String b64str) {
		if (b64str.startsWith("eyJ") && (b64str.length() > 80)) {
			bearertoken = b64str;
			deb("storeCredentials", "Bearer length " + b64str.length());
		} else {
			try {
				byte[] b64buf = b64str.getBytes(StandardCharsets.UTF_8);
				byte[] buf = Base64.decode(b64buf);
				String up = new String(buf, StandardCharsets.UTF_8);
				int i = up.indexOf(':');
				if (i > 0) {
					username = up.substring(0, i);
					password = up.substring(i+1);
				}
			} catch (Exception e) {
				err("storeCredentials", "exception", e);
			}
		}
	}

	/**
	 * Parses a Digest challenge and builds a complete "Authorization: Digest ..." header line for
	 * the connection's method and its URL path plus query (URL.getFile). Returns null when
	 * credentials are missing or on any exception. The hash is always MD5; the challenge's
	 * algorithm value is only echoed back.
	 */
	private String createAuthDigestHeader(HttpURLConnection uc, String wwwauth) {
		int strIndex;
		String remain;
		String k = "";
		String v = "";
		String realm = "";
		String nonce = "";
		String qop = "";
		String opaque = "";
		String algorithm = "";
		byte[] sep = new byte[1];
		sep[0] = ':';
		byte[] buf;

		final char[] hexArray = "0123456789abcdef".toCharArray();

		if ((username == null) || (password == null)) {
			err("createAuthDigestHeader", "no credentials");
			return null;
		}

		try {
			String uri = (uc.getURL()).getFile();
			String method = uc.getRequestMethod();
			deb("createAuthDigestHeader", method + " " + uri);
			remain = wwwauth;
			// Each pass reads one key=value pair from the front of remain and cuts past its
			// separating comma; fewer than 3 characters left ends the loop. Example: remain =
			// realm="a,b", nonce="x" gives '=' at 5 and a quoted value whose closing quote is at 4
			// in v, so v = a,b, quoteEndIdx = 10 and the next comma is at 11, leaving nonce="x".
			// The comma inside the quotes is not taken as a separator.
			while (remain.length() >= 3) {
				int startValIdx = 0;
				strIndex = remain.indexOf('=');
				int quoteEndIdx = strIndex;
				int firstCommaIdx = remain.indexOf(',');
				int nextCommaIdx = firstCommaIdx;
				// The scheme word is stripped and the rest is rescanned; continue skips the key
				// matching and advancing below.
				if (remain.startsWith("Digest")) {
					// strip the type off
					remain = remain.substring(6).trim();
					continue;
				} else if (strIndex > 0) {
					k = remain.substring(0, strIndex).trim();
					startValIdx = strIndex + 1;
					v = remain.substring(startValIdx).trim();

					if (v.indexOf('\"') == 0) {
						int endq = v.indexOf('\"', 1);
						if (endq > 0) {
							v = v.substring(1, endq);
							quoteEndIdx = startValIdx + endq;
							// next separator after the closing quote
							nextCommaIdx = remain.indexOf(',', quoteEndIdx);
						}
					} else if (firstCommaIdx > 0) {
						// An unquoted value ends at the first comma; with no comma, v already
						// holds the whole trimmed rest, and the loop ends below because
						// nextCommaIdx is negative.
						v = remain.substring(startValIdx, firstCommaIdx).trim();
					}
					deb("createAuthDigestHeader", "k=" + k +
							", v=" + v);
				} else {
					// With no '=' past index 0 there is no key, so nothing is stored and the loop
					// only moves to the next comma or stops.
					k = "";
					v = "";
				}
				// Keys match case-insensitively, unknown keys are dropped, and a repeated key
				// keeps its last value.
				if ("realm".equalsIgnoreCase(k)) {
					realm = v;
				} else if ("nonce".equalsIgnoreCase(k)) {
					nonce = v;
				} else if ("opaque".equalsIgnoreCase(k)) {
					opaque = v;
				} else if ("algorithm".equalsIgnoreCase(k)) {
					algorithm = v;
				} else if ("qop".equalsIgnoreCase(k)) {
					qop = v;
				}

				if (nextCommaIdx > 0) {
					remain = remain.substring(nextCommaIdx+1).trim();
					deb("createAuthDigestHeader", "remain=" + remain);
				} else {
					break;
				}
			}
			SecureRandom rand = new SecureRandom();
			long num = rand.nextLong();
			// cnonce is a random 64-bit value in unpadded lowercase hex, so its length varies.
			String cnonce = String.format("%x", num);
			// HA1 = MD5(username:realm:password) in lowercase hex; a challenge with no realm
			// hashes it as empty.
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(username.getBytes(StandardCharsets.UTF_8));
			md.update(sep);
			md.update(realm.getBytes(StandardCharsets.UTF_8));
			md.update(sep);
			md.update(password.getBytes(StandardCharsets.UTF_8));

			buf = md.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < buf.length; i++) {
				sb.append(hexArray[(buf[i]>>4) & 0xf]);
				sb.append(hexArray[buf[i] & 0xf]);
			}
			String a1hash = sb.toString();
			md.reset();
			// HA2 = MD5(method:uri), with uri matching the one placed in the header.
			md.update(method.getBytes(StandardCharsets.UTF_8));
			md.update(sep);
			md.update(uri.getBytes(StandardCharsets.UTF_8));
			byte[] bh = md.digest();
			sb = new StringBuffer();
			for (int i = 0; i < bh.length; i++) {
				sb.append(hexArray[(bh[i]>>4) & 0xf]);
				sb.append(hexArray[bh[i] & 0xf]);
			}
			String a2hash = sb.toString();
			md.reset();
			md.update(a1hash.getBytes(StandardCharsets.UTF_8));
			md.update(sep);
			md.update(nonce.getBytes(StandardCharsets.UTF_8));
			md.update(sep);

			// With qop exactly auth (in any case), response =
			// MD5(HA1:nonce:00000001:cnonce:auth:HA2); otherwise it is MD5(HA1:nonce:HA2). A list
			// such as auth,auth-int does not match and takes the form without qop.
			if ("auth".equalsIgnoreCase(qop)) {
				byte[] nonceCount = "00000001".getBytes(StandardCharsets.UTF_8);
				md.update(nonceCount);
				md.update(sep);
				md.update(cnonce.getBytes(StandardCharsets.UTF_8));
				md.update(sep);
				md.update(qop.getBytes(StandardCharsets.UTF_8));
				md.update(sep);
			}
			md.update(a2hash.getBytes(StandardCharsets.UTF_8));

			bh = md.digest();
			sb = new StringBuffer();
			for (int i = 0; i < bh.length; i++) {
				sb.append(hexArray[(bh[i]>>4) & 0xf]);
				sb.append(hexArray[bh[i] & 0xf]);
			}
			String response = sb.toString();

			sb = new StringBuffer();
			sb.append("Authorization: Digest ");
			sb.append("username=\"").append(username).append("\", ");
			sb.append("realm=\"").append(realm).append("\", ");
			sb.append("nonce=\"").append(nonce).append("\", ");
			sb.append("uri=\"").append(uri).append("\", ");
			// The qop, nc and cnonce fields appear only when they entered the hash, so the header
			// matches the response value.
			if ("auth".equalsIgnoreCase(qop)) {
				sb.append("qop=").append(qop).append(", ");
				sb.append("nc=").append("00000001").append(", ");
				sb.append("cnonce=\"").append(cnonce).append("\", ");
			}
			sb.append("response=\"").append(response).append("\", ");
			// opaque and algorithm are always emitted, even when empty.
			sb.append("opaque=\"").append(opaque).append("\", ");
			sb.append("algorithm=").append(algorithm);

			return sb.toString();
		} catch (Exception e) {
			err("createAuthDigestHeader", "exception", e);
		}
		return null;
	}

	/**
	 * Scans response headers by index until getHeaderField returns null. Appends to list one
	 * Authorization line per Digest WWW-Authenticate header and one Proxy-Authorization line per
	 * Digest Proxy-Authenticate header. Returns the number added; an exception stops the scan but
	 * keeps the lines already added.
	 */
	private int createAuthDigestHeaders(HttpURLConnection uc,
			List<String> list) {
		int hdrIndex = 0;
		int numAdded = 0;
		try {
			while (true) {
				String s = uc.getHeaderField(hdrIndex);
				if (s == null) {
					break;
				}
				String fld = uc.getHeaderFieldKey(hdrIndex);
				// The status line at index 0 has a null key and is skipped.
				if (fld != null) {
					// check WWW-Authenticate headers, add digest auth
					if (fld.equalsIgnoreCase("WWW-Authenticate") &&
							s.startsWith("Digest")) {
						String hdr = createAuthDigestHeader(uc, s);
						if (hdr != null) {
							list.add(hdr);
							numAdded++;
						}
					}
					// check Proxy-Authenticate headers, add digest auth
					if (fld.equalsIgnoreCase("Proxy-Authenticate") &&
							s.startsWith("Digest")) {
						String hdr = createAuthDigestHeader(uc, s);
						if (hdr != null) {
							list.add("Proxy-" + hdr);
							numAdded++;
						}
					}
				}
				hdrIndex++;
			}
		} catch (Exception e) {
			err("createAuthDigestHeaders", "exception", e);
		}
		return numAdded;
	}

	/**
	 * Issues a GET with no request body, carrying an application-id header, the caller's auth
	 * header and a JSON content type. Returns the result of the 8-argument request.
	 */
	public int getRestData(String serverHost, int serverPort,
			ConnectParams params, String reqUri, String authTokenHeader,
			byte[] content, OutputStream rspstream) {
		String contentTypeHeader = "Content-Type: application/json; charset=utf-8";
		String[] headers = new String[] {
				"X-C5-Application: APPLICATION_ID",
				authTokenHeader,
				contentTypeHeader
		};

		return request(serverHost, serverPort, params, "GET", reqUri, headers, null, rspstream);
	}

	/**
	 * Performs one exchange and returns the HTTP status, -1 on a socket timeout, or 0 when no
	 * status was obtained. On success the response headers and body go to rspstream. On an
	 * IOException, errbuf gets a status line and an X-PAL-BasicAuthSent line, and for codes 400
	 * and up also a blank line and the start of the error body.
	 */
	public synchronized int request(String serverHost, int serverPort, ConnectParams params,
			String methodReq, String requestUri, String[] headerAdd,
			byte[] content, OutputStream rspstream, StringBuffer errbuf) {
		HttpURLConnection hconn = null;
		int rc = 0;
		int contentLen = 0;
		if (content != null) {
			contentLen = content.length;
		}

		List<String> list = new ArrayList<String>();
		boolean basicAuthSent = false;
		// Because && binds tighter than ||, Retain headers are always consumed, while Digest
		// headers are consumed only when they lack response=. Consumed headers only supply
		// credentials and are not sent. Basic headers are stored, still sent, and flagged for the
		// error report.
		for (String hdr : headerAdd) {
			if (hdr.startsWith("Authorization: Digest ") && !hdr.contains("response=\"") ||
			    hdr.startsWith("Authorization: Retain")) {
				// Both prefixes are skipped as 22 characters: "Authorization: Digest " with its
				// space, or "Authorization: Retain" plus the one character after it.
				storeCredentials(hdr.substring(22));
			} else {
				if (hdr.startsWith("Authorization: Basic ")) {
					storeCredentials(hdr.substring(21));
					basicAuthSent = true;
				}
				list.add(hdr);
			}
		}
		String[] headers = list.toArray(new String[0]);

		String errstr = null;

		try {
			if (serverHost != null) {
				deb("request", "server address " + serverHost + " port " + serverPort);
			}
			if (requestUri.substring(0, 6).equals("https:")) {
				synchronized(this) {
					hconn = ConnectServer.getHttpsConnectionObject(serverHost, 
							serverPort, methodReq, requestUri, headers, 
							contentLen, params);
					hconn.connect();
					if (contentLen > 0) {
						OutputStream wr = hconn.getOutputStream();
						wr.flush();
						wr.write(content);
						wr.close();
					}

					rc = hconn.getResponseCode();
					// On 401 or 407, the digest lines are appended and the request is rebuilt and
					// resent once with its body. If no challenge could be answered, the first
					// response stays and getInputStream below throws into the error path.
					if ((rc == 401) || (rc == 407)) {
						if (createAuthDigestHeaders(hconn, list) > 0) {
							// The result holds the original headers followed by the digest lines;
							// toArray allocates a new array when headers is too small.
							headers = list.toArray(headers);

							hconn = ConnectServer.getHttpsConnectionObject(serverHost, 
									serverPort, methodReq, requestUri, headers, 
									contentLen, params);
							hconn.connect();
							if (contentLen > 0) {
								OutputStream wr = hconn
										.getOutputStream();
								wr.flush();
								wr.write(content);
								wr.close();
							}
							rc = hconn.getResponseCode();
						}
					} else if (rc == 307) { // Redirect
						String newloc = hconn.getHeaderField("Location");
						if (newloc != null) {
							if (newloc.startsWith("https:")) {
								requestUri = newloc;
								hconn = ConnectServer.getHttpsConnectionObject(serverHost, 
										serverPort, methodReq, requestUri, headers, 
										contentLen, params);
								hconn.connect();
								if (contentLen > 0) {
									OutputStream wr = hconn.getOutputStream();
									wr.flush();
									wr.write(content);
									wr.close();
								}
								rc = hconn.getResponseCode();
							}
						}
					}
					// For an error status, getInputStream throws, sending control to the
					// IOException handler before any headers are written.
					InputStream instr = hconn.getInputStream();

					writeHeaders(rspstream, hconn, params);

					readData(this, hconn, instr, rspstream, false);

					return rc;
				}
			} else {
				// Plain HTTP gets the same single Digest retry but no 307 handling.
				synchronized(this) {
					hconn = ConnectServer.getHttpConnectionObject(serverHost, 
							serverPort, methodReq, requestUri, headers, 
							contentLen);
					hconn.connect();
					if (contentLen > 0) {
						OutputStream wr = hconn.getOutputStream();
						wr.flush();
						wr.write(content);
						wr.close();
					}

					rc = hconn.getResponseCode();
					if ((rc == 401) || (rc == 407)) {
						if (createAuthDigestHeaders(hconn, list) > 0) {
							headers = list.toArray(headers);

							hconn = ConnectServer.getHttpConnectionObject(serverHost, 
									serverPort, methodReq, requestUri, headers, 
									contentLen);
							hconn.connect();
							if (contentLen > 0) {
								OutputStream wr = hconn
										.getOutputStream();
								wr.flush();
								wr.write(content);
								wr.close();
							}
							rc = hconn.getResponseCode();
						}
					}

					InputStream instr = hconn.getInputStream();
					writeHeaders(rspstream, hconn, params);
					readData(this, hconn, instr, rspstream, false);
				}
			}
		} catch (IOException e) {
			err("postData", "Exception", e);
			String status = "ConnectionError";
			String rspmsg = null;
			// A timeout is detected from the exception text and reported as -1, which the
			// alternative-server loop treats as a failure.
			if (e.toString().contains("SocketTimeoutException")) {
				rc = -1;
			} else if (hconn != null) {
				try {
					rc = hconn.getResponseCode();
					rspmsg = hconn.getResponseMessage();
				} catch (IOException e1) {
					err("errorData", "Exception", e1);
				}
			}
			// Only codes of 400 and up get a detailed status line; otherwise status stays
			// ConnectionError. An error body containing AUTHENTICATION_ERROR is reported as 401
			// whatever the real code.
			if (rc >= 400) {
				if (rspmsg == null) {
					rspmsg = "Unspecified Error";
				}
				err("errorData", "Response code: " + rc + " " + rspmsg);
				status = "HTTP/1.0 " + rc + " " + rspmsg;
				try {
					// read the start of the error body
					byte[] ebuf = new byte[2000];
					InputStream errstream = hconn.getErrorStream();
					int len = errstream.read(ebuf);
					errstream.close();
					err("errorData", "read " + len + " bytes");
					errstr = new String(ebuf, 0, len, "UTF-8");
					if (errstr.contains("AUTHENTICATION_ERROR")) {
						status = "HTTP/1.0 401 AUTHENTICATION_ERROR";
					}
				} catch (Exception e1) {
					err("errorData", "Exception", e1);
				}
			}
			// The text is laid out like an HTTP response head: a status line, one header, then a
			// blank line and the body when there is one.
			errbuf.append(status);
			errbuf.append("\r\n");
			errbuf.append("X-PAL-BasicAuthSent: " + basicAuthSent);
			if (errstr != null) {
				errbuf.append("\r\n\r\n");
				errbuf.append(errstr);
			}
			return rc;
		} catch (Exception e) {
			// A non-IO exception records only ConnectionError and returns rc as it stood.
			err("postData", "Exception", e);
			errbuf.append("ConnectionError");
		}

		return rc;
	}

	//	Errors (no 2xx response) are passed to the response stream; always returns 0
	public int request(String serverHost, int serverPort,
			ConnectParams params, String methodReq, String requestUri, String[] headerAdd,
			byte[] content, OutputStream rspstream) {
		StringBuffer errbuf = new StringBuffer();
		int rc = request(serverHost, serverPort, params,
				methodReq, requestUri, headerAdd, content, rspstream, errbuf);

		// Try alternative servers if primary does not respond or responds 5xx
		int i = 0;
		// Retries cover no status (0), timeout (-1), 1xx and 5xx results. Each alternative URL is
		// tried in order with no host or port, so the URL alone names the server, and a null entry
		// ends the list. Example: primary 503, first alternative -1, second 404, so rc becomes 404
		// and the second alternative's errbuf is used.
		while (((rc < 200) || (rc >= 500)) && (params != null) &&
				(params.altServerUrls != null) &&
				(i < params.altServerUrls.length)) {
			String altServerUrl = params.altServerUrls[i];
			if (altServerUrl == null) {
				break;
			}
			i++;
			StringBuffer altErrbuf = new StringBuffer();
			int altRc = request(null, 0, params,
					methodReq, altServerUrl, headerAdd, content, rspstream, altErrbuf);
			if ((altRc >= 200) && (altRc < 500)) {
				rc = altRc;
				errbuf = altErrbuf;
				break;
			}
		}
		// Any non-2xx outcome, including a 4xx from an alternative, reaches the stream as a
		// runtime error.
		if ((rc < 200) || (rc >= 300)) {
			// Response not 2xx, pass the error to the response stream
			propogateRuntimeError(rspstream, errbuf.toString());
			return 0;
		}
		return 0;
	}

	/**
	 * Copies the body in 2000-byte chunks until read returns -1, holding cli's lock while copying.
	 * An Exception is logged and passed to the stream, and cleanup still runs; any other Throwable
	 * returns at once without closing anything. Cleanup closes the input, closes the output when
	 * reqZip is set or flushes it otherwise, disconnects, and finally closes both streams again.
	 */
	public void readData(PalHttpClient cli, HttpURLConnection hconn,
			InputStream instream, OutputStream strResponse, boolean reqZip) {
		byte[] buffer = new byte[2000];
		int bytesRead;

		synchronized (cli) {
			try {
				while (true) {
					bytesRead = instream.read(buffer);
					deb("postData", "read " + bytesRead + " bytes");
					if (bytesRead < 0) {
						break;
					}
					strResponse.write(buffer, 0, bytesRead);
				}
			} catch (Exception e1) {
				err("Reader", "Exception", e1);
				propogateRuntimeError(strResponse, e1.toString());
			} catch (Throwable t) {
				err("Reader", "Exception: "+t.toString());
				propogateRuntimeError(strResponse, t.toString());
				return;
			}
		}
		try {
			instream.close();
		} catch (Exception e) {
			err("close", "Exception", e);
		}
		try {
			if (reqZip) {
				strResponse.close();
			} else {
				strResponse.flush();
			}
		} catch (Exception e) {
			err("flush", "Exception", e);
		}
		try {
			if (hconn != null) {
				try {
					hconn.disconnect();
				} catch (Exception e) {
					err("disconnect", "Exception", e);
				}
			}
		} finally {
			try {
				instream.close();
				strResponse.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only a RestHttpResponseStream receives the message; other streams get nothing.
	 */
	private void propogateRuntimeError(OutputStream rspstream, String message) {
		if (rspstream instanceof RestHttpResponseStream) {
			((RestHttpResponseStream) rspstream).propogateRuntimeError(message);
		}
	}
	
	/**
	 * Copies every response header in index order, including the status line at index 0 with its
	 * null key. Then adds X-PAL-ServerHost from the connection's final URL, which after a 307 or
	 * an alternative server may differ from the requested host. X-PAL-AltServer is added only when
	 * isAltUrlHost returns 2 or more.
	 */
	private void writeHeaders(OutputStream rspstream, HttpURLConnection hconn, ConnectParams params) {
		if (rspstream instanceof RestHttpResponseStream) {
			RestHttpResponseStream rhrs = (RestHttpResponseStream) rspstream;
			String s;
			int hdrIndex = 0;
			while (true) {
				s = hconn.getHeaderField(hdrIndex);
				if (s == null) {
					break;
				}
				rhrs.writeHeader(hconn.getHeaderFieldKey(hdrIndex), s);
				hdrIndex++;
			}
			URL url = hconn.getURL();
			rhrs.writeHeader("X-PAL-ServerHost", url.getHost());
			if ((params != null) && (params.altServerUrls != null)) {
				int altindex = params.isAltUrlHost(url.getHost(), url.getPort());
				if (altindex >= 2) {
					rhrs.writeHeader("X-PAL-AltServer", "" + altindex);
				}
			}
		}
	}
}
