package kr.co.ixvato.att.util;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Prepares an HTTPS POST connection without connecting, so it may be called on the UI thread.
 */
public class SSLConnect {

	/**
	 * Returns null when url is malformed.
	 */
	public HttpsURLConnection postHttps(String url, int connectTimeout, int readTimeout) {
		try {
			HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			return conn;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
