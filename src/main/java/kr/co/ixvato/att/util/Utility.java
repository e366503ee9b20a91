/*
 * Static helpers that read the installed app's version, format the current time, test GPS and
 * network state, show alert dialogs, and post URL-encoded forms to a server over three HTTP
 * stacks. versionCheck ties several together. On a background thread it fetches a version number
 * with sendServerSSLNew and compares it with getAppVersion, then on the UI thread it calls
 * dialogUpdate. dialogUpdate uses the shared static flag ALERT_DIALOG_YN so that at most one
 * update dialog is open at a time. checkNetwork reads MainActivity.mContext, so that field must be
 * set before it is called.
 */
package kr.co.ixvato.att.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kr.co.ixvato.att.MainActivity;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public final class Utility {

	/**
	 * Prefix for log output from these helpers.
	 */
	private static String TAG = "UTIL_";

	/**
	 * Shared by every caller. dialogUpdate sets it when it shows its dialog and either button
	 * clears it; while it is true, further dialogUpdate calls show nothing.
	 */
	public static boolean ALERT_DIALOG_YN = false;		// 업데이트 관련 AlertDialog 중복 방지 되었는지
	/**
	 * Returns the integer versionCode of this app's own package, which versionCheck compares with
	 * the server's number. A failed lookup becomes an unchecked RuntimeException, so callers need
	 * no try block.
	 */
	public static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Unlike getAppVersion, a failed lookup is only logged and the method returns null.
	 */
	public static String getVersionName(Context context){

		Log.i(TAG,"here in getVersionName");

		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			Log.i(TAG,packageInfo.versionName);

			return packageInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			Log.i(TAG,"err NameNotFoundException -> " + e.toString());
		}
		return null;
	}

	/**
	 * 시:분
	 */
	public static int nowHm() {
		// Returns the local time as the integer HHmm, so 09:05 gives 905 because parseInt drops
		// the leading zero, and 23:59 gives 2359. Values therefore run from 0 to 2359 and compare
		// in time order.
		long systemTime = System.currentTimeMillis();
		SimpleDateFormat timeFormat = new SimpleDateFormat("HHmm");
		String strTime = timeFormat.format(new Date(systemTime));
		return Integer.parseInt(strTime);
	}
	
	/**
	 * 현재 날자
	 */
	public static String getCurrentDate(String format){
		Date today = new Date();
		// The pattern is a SimpleDateFormat pattern applied in the default locale and time zone;
		// an invalid pattern throws IllegalArgumentException.
		SimpleDateFormat date = new SimpleDateFormat(format);
		return date.format(today);
	}

	/**
	 * GPS가 켜져 있고 wifi 또는 모바일 네트워크가 연결되어 있는지 확인
	 */
	public static boolean checkGpsNetwork(Context context, ConnectivityManager connManager) {

		// This setting is a comma-separated list of enabled location providers. The regex below
		// passes when "gps" appears anywhere in it, so "network,gps" passes and "network" alone
		// fails.
		String provider = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

		NetworkInfo mobileNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (!provider.matches(".*gps.*"))
			return false;

		// A device without a radio of one kind (a wifi-only tablet has no mobile info) gets null.
		if ((wifiNetwork == null || !wifiNetwork.isConnected()) && (mobileNetwork == null || !mobileNetwork.isConnected()))
			return false;
		else
			return true;
	}
	
	/**
	 * Same dialog, with the default title "알림".
	 */
	public static void alertMsg(Context context, String msg) {
		alertMsg(context, "알림", msg);
	}
	
	public static void alertMsg(Context context, String title, String msg) {
        // The dialog cannot be cancelled by back or an outside touch, so the OK button, which does
        // nothing but close it, is the only way out. show() returns at once.
        AlertDialog.Builder ab = new AlertDialog.Builder(context);
        ab.setTitle(title);
        ab.setMessage(msg);
        ab.setCancelable(false);
        ab.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		}).create().show();
	}

	public static boolean confirmCheck(Context context, String title, String message ) {
		// A one-element array lets the anonymous listener write the flag, since a captured local
		// variable must be effectively final.
		final boolean[] checkConfirm = {false};
		AlertDialog.Builder ab = new AlertDialog.Builder(context);
		ab.setTitle(title);
		ab.setMessage(message);
		ab.setCancelable(false);
		ab.setPositiveButton("예", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				checkConfirm[0] = true;
			}
		});
		ab.setNegativeButton("취소", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).create().show();

		return checkConfirm[0];
	}


	/**
	 * String 을 받고, Http POST 방식으로 데이터를 전달 합니다.
	 */
	public static String sendServer(String url, ArrayList<NameValuePair> param) {
		// Both the connect and read timeouts are 15000 ms. Callers get null on any protocol or I/O
		// failure, never an exception. Every path shuts the connection manager down.
		HttpClient client = new DefaultHttpClient();
		HttpParams httpParam = client.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParam, 15000);
		HttpConnectionParams.setSoTimeout(httpParam, 15000);
	
		try {
			HttpPost post = new HttpPost(url);
			// Pairs are encoded as name=value joined by &, in UTF-8, so [("a","1"),("b","x y")]
			// becomes a=1&b=x+y.
			post.setEntity(new UrlEncodedFormEntity(param, HTTP.UTF_8));
			HttpResponse response = client.execute(post);
			String body = EntityUtils.toString(response.getEntity());
			// The connection manager is shut down only after the body is read, because the entity
			// streams from the live connection.
			client.getConnectionManager().shutdown();
			return body;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			client.getConnectionManager().shutdown();
		} catch (IOException e) {
			client.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 *  Https POST
	 */
	public static String sendServerSSL(String url, ArrayList<NameValuePair> param) {
		// Uses the client from getHttpClient, which registers http on port 80 and https on port
		// 443, and shuts its connection manager down on every path.
		HttpClient client = getHttpClient();

		// These timeouts are set on top of the HTTP/1.1 and UTF-8 parameters from getHttpClient.
		HttpParams httpParam = client.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParam, 15000);
		HttpConnectionParams.setSoTimeout(httpParam, 15000);
		try {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(param, HTTP.UTF_8));
			HttpResponse response = client.execute(post);
			String body = EntityUtils.toString(response.getEntity());
			client.getConnectionManager().shutdown();
			return body;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			client.getConnectionManager().shutdown();
		} catch (IOException e) {
			client.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * Https POST (OkHttp)
	 */
	public static String sendServerSSLNew (String url, List<NameValuePair> param) {
		try {
			// A new OkHttpClient is built on every call; unlike the two Apache methods, no
			// timeouts are set here.
			OkHttpClient client = new OkHttpClient();
			FormBody.Builder builderForm = new FormBody.Builder();
			for (NameValuePair item : param) {
				String val = item.getValue();
				// A null value is sent as an empty field, so ("memo", null) goes out as memo=
				// instead of reaching FormBody.Builder.add as null.
				if (item.getValue() == null) {
					val = "";
				}
				builderForm.add(item.getName() , val);
			}
			RequestBody body = builderForm.build();

			Request.Builder builder = new Request.Builder();
			builder.url(url);
			builder.post(body);
			Request request = builder.build();
			// execute() blocks until the response arrives, so this must run off the main thread,
			// as it does in versionCheck's doInBackground.
			Response response = client.newCall(request).execute();
			// The body is returned whatever the HTTP status, so an error page comes back as
			// ordinary text.
			return response.body().string();

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
		}
		return null;

	}


	/* 				update   			 */
	public static void versionCheck(Activity mActivity, Context mContext) {

		// doInBackground runs on a worker thread for the network call; onPostExecute runs on the
		// UI thread, where the dialog may be shown.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected String doInBackground(Void... params) {

				// An empty string means no update. Any failure, such as a null reply failing at
				// trim or non-numeric text failing parseInt, is swallowed below and leaves this
				// value unchanged.
				String chResult = "";
				try {
					// 최신 버전 정보가 있는 주소.
					String newver = Utility.sendServerSSLNew("https://app-server.example/version/ver_att.html", new ArrayList<NameValuePair>());
					// 현재 앱 구글 버전 코드
					int currentver = getAppVersion(mContext);

					// Example: the server sends "15\n", trimmed to 15. An installed versionCode of
					// 14 gives "NEW"; a versionCode of 15 leaves "".
					if (Integer.parseInt(newver.trim()) > currentver) {
						// 신규 업데이트
						chResult = "NEW";
					}
				} catch (Exception e) {}
				return chResult;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				// Only "NEW" opens the update dialog; every other result does nothing.
				if (!result.equals("")) {
					if (result.equals("NEW")) {
						dialogUpdate(mActivity, mContext);
					}
				}
			}
		}.execute(null, null, null);
	}
	public static void dialogUpdate(final Activity mActivity, final Context mContext) {

		if (!ALERT_DIALOG_YN) {
			ALERT_DIALOG_YN = true;
			// The framework AlertDialog is built from mContext, while the store intent is started
			// from mActivity.
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);
			builder.setMessage("신규 업데이트가 있습니다. 반드시 업데이트 후 사용하시기 바랍니다.")
					.setCancelable(false)
					.setPositiveButton("이동", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// ACTION_VIEW with a market: URI asks the system to open this
							// package's store listing.
							Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
							marketLaunch.setData(Uri.parse("market://details?id=kr.co.ixvato.att"));
							mActivity.startActivity(marketLaunch);
							// The flag is cleared after either button so a later versionCheck can
							// show the dialog again. Because the dialog is not cancelable, these
							// buttons are the only paths that clear it.
							ALERT_DIALOG_YN = false;
						}
					})
					.setNegativeButton("닫기", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							ALERT_DIALOG_YN = false;
						}
					});
			android.app.AlertDialog alert = builder.create();
			alert.setTitle("업데이트 안내");
			alert.show();
		}

	}
	/**
	 * 네트워크 체크
	 *
	 * @return networkCheck
	 */
	public static boolean checkNetwork(){
		// Only the active network is checked. The result is true when that network is wifi or
		// mobile and is connected or connecting; it is false when there is no active network or
		// when the active network is of another type, such as ethernet.
		boolean networkCheck = false;

		ConnectivityManager cManager = ( ConnectivityManager ) MainActivity.mContext.getSystemService( Context. CONNECTIVITY_SERVICE );
		NetworkInfo info = cManager.getActiveNetworkInfo();

		if ( info != null ){
			if(( info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnectedOrConnecting() ) ||
					( info.getType() == ConnectivityManager .TYPE_MOBILE && info.isConnectedOrConnecting() )){
				networkCheck = true;
			}
		}
		return networkCheck;
	}	

	/**
	 * 인터넷 연결 여부 체크 
	 */
	public static boolean checkNetworkMsg(Context mContext){
		boolean result = false;
		// Shows an error dialog and returns false when checkNetwork fails, so a caller can stop
		// right away.
		if(!checkNetwork()){
			alertMsg(mContext, "인터넷 연결 오류", "인터넷 연결상태를 확인해 주세요.");			
		} else {
			result = true;
		}
		return result;
	}
	/**
	 * 현재 시간
	 */
	public static String getNow(){
		Date today = new Date();
		// Gives a fixed-width 14-digit, zero-padded timestamp, so these strings sort in time
		// order.
		SimpleDateFormat dateNow = new SimpleDateFormat("yyyyMMddHHmmss");
		return dateNow.format(today);				
	}
	

	
	/**
	 * HTTP / HTTPS 용 HttpClient
	 */
	public static HttpClient getHttpClient() {
		try {

			// The client speaks HTTP/1.1 with a UTF-8 content charset.
			BasicHttpParams params = new BasicHttpParams();
		    // HTTP 프로토콜 버전을 설정합니다.
		    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		    // 문자셋을 설정한다.
		    HttpProtocolParams.setContentCharset(params, "UTF-8");

		    // HTTP / HTTPS 에 대한 프로토콜 설정이다.
		    // HTTP 는 80 , HTTPS 는 443 포트를 사용애허 접속한다.
		    SchemeRegistry schReg = new SchemeRegistry();
		    schReg.register(
		    		new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		    schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));            

		    // ThreadSafeClientConnManager lets one client serve several threads. The scheme
		    // registry maps plain http to port 80 and https to port 443.
		    ClientConnectionManager connMgr =
		              new ThreadSafeClientConnManager(params, schReg);

		    return new DefaultHttpClient(connMgr, params);


		} catch (Exception e) {
			// If any setup step throws, a plain DefaultHttpClient with its default parameters is
			// returned instead, so callers always get a client.
			return new DefaultHttpClient();
		}
	}

	
}
