/*
 * Wraps HttpURLConnection for one-shot GET and form POST calls. Every call runs open first
 * (address rewriting through toServerUrl, timeouts, no caching), then the request, then readBody,
 * which accepts only status 200. The connection is disconnected afterwards in every case. Failures
 * never reach the caller as exceptions: they are logged and become "" or null. The base property
 * is read anew on every call.
 */
package com.cynerex.steinsgate.purchase;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Plain HTTP calls to the ads server and the purchase-report server, at the caller's address.
 * When the system property "shop.http.base" is set, its base replaces the address's scheme and
 * host, followed by the caller's path and query.
 */
public class HTTPUtils {
	private static final String TAG = "HTTPUtils";
	private static final String BASE_PROPERTY = "shop.http.base";
	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT    = 10000;

	/** Body of a GET request as text, "" when the server cannot be reached. */
	public static String HTTPGet(String urlAddress) {
		byte[] data = HTTPGetBytes(urlAddress);
		// An unreachable server and an empty body both end up as "", so a caller cannot tell them
		// apart.
		if (data == null) {
			return "";
		}
		try {
			return new String(data, "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	/** Body of a GET request, null when the server cannot be reached. */
	public static byte[] HTTPGetBytes(String urlAddress) {
		HttpURLConnection connection = null;
		try {
			connection = open(urlAddress);
			connection.setRequestMethod("GET");
			return readBody(connection);
		} catch (IOException e) {
			Log.w(TAG, "GET " + urlAddress + " failed: " + e.getMessage());
			// This branch also handles any status other than 200, which readBody turns into an
			// IOException.
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * POSTs a form: params are name, value, name, value, ... Returns the body of the answer, ""
	 * when the server cannot be reached.
	 */
	public static String HTTPPost(String urlAddress, String... params) {
		StringBuilder form = new StringBuilder();
		HttpURLConnection connection = null;
		try {
			// Parameters are read two at a time, so with an odd count the last name is left out.
			// Example: "id", "7", "name", null gives "id=7&name=".
			for (int i = 0; i + 1 < params.length; i += 2) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(params[i], "UTF-8"));
				form.append('=');
				form.append(URLEncoder.encode(params[i + 1] == null ? "" : params[i + 1], "UTF-8"));
			}
			byte[] body = form.toString().getBytes("UTF-8");
			connection = open(urlAddress);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The body length is known in advance, so the body is sent with a Content-Length
			// instead of being buffered or chunked.
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			byte[] data = readBody(connection);
			// The answer is decoded as UTF-8 whatever charset the server declares.
			return new String(data, "UTF-8");
		} catch (IOException e) {
			Log.w(TAG, "POST " + urlAddress + " failed: " + e.getMessage());
			return "";
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/** The caller's address, with its scheme and host replaced by the configured base when one is set. */
	private static String toServerUrl(String urlAddress) {
		String base = System.getProperty(BASE_PROPERTY);
		if (base == null) {
			return urlAddress;
		}
		// Trailing slashes are stripped so that base and path join with a single "/".
		while (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		String rest = urlAddress;
		int scheme = rest.indexOf("://");
		if (scheme >= 0) {
			rest = rest.substring(scheme + 3);
			int path = 0;
			// The host part ends at the first '/', '?' or '#'. A port belongs to the host and is
			// dropped with it.
			while (path < rest.length() && "/?#".indexOf(rest.charAt(path)) < 0) {
				path++;
			}
			rest = rest.substring(path);
		}
		if (!rest.startsWith("/")) {
			rest = "/" + rest;
		}
		return base + rest;
	}

	private static HttpURLConnection open(String urlAddress) throws IOException {
		URL url = new URL(toServerUrl(urlAddress));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// A connect taking over 5 s, or a read waiting over 10 s, throws a SocketTimeoutException.
		// That is an IOException, so the callers handle it like any other failure.
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		connection.setUseCaches(false);
		return connection;
	}

	private static byte[] readBody(HttpURLConnection connection) throws IOException {
		int code = connection.getResponseCode();
		// Any other status, other 2xx codes included, counts as a failure.
		if (code != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + code);
		}
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		try {
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			// The stream is closed even when a read fails; the caller still disconnects
			// afterwards.
			in.close();
		}
		return out.toByteArray();
	}
}
