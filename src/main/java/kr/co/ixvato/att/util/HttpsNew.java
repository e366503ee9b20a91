package kr.co.ixvato.att.util;

import android.os.AsyncTask;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * execute(url, list of NameValuePair) posts that form over HTTPS off the UI thread; the result is
 * the reply body, or null when the request fails.
 */
public class HttpsNew extends AsyncTask<Object, Void, String> {

	@SuppressWarnings("unchecked")
	@Override
	protected String doInBackground(Object... params) {
		return Utility.sendServerSSLNew((String) params[0], (List<NameValuePair>) params[1]);
	}
}
