/*
 * Runs an attendance kiosk screen: the user types a number on an on-screen keypad, optionally
 * marks it with a kind, and the screen posts it to a server, then speaks the reply aloud and shows
 * it for five seconds. onCreate sets up fullscreen mode, text-to-speech, preferences and buttons,
 * then asks the server in the background whether the go-out and back-home buttons should be shown.
 * A click flows from onClick through proc into the AttCheck task, and the reply passes through
 * jsonParserList into result. The static fields ATT_CONFIRM_YN and LAST_EVENT_KIND carry the
 * confirmation flag and the kind from a first request into the resend after the user confirms the
 * student's name. The Android API level decides whether requests use the Apache client against
 * DOMAIN or OkHttp against DOMAIN_NEW.
 */
package kr.co.ixvato.att;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kr.co.ixvato.att.util.AES256Util;
import kr.co.ixvato.att.util.RbPreference;
import kr.co.ixvato.att.util.Utility;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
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
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the keypad and action buttons, and its own
 * text-to-speech init listener.
 */
@SuppressWarnings("deprecation")
public class AttActivity extends Activity implements OnClickListener , OnInitListener{

	private Context myContext;
	private TextToSpeech myTTS;
	/**
	 * Host for devices below LOLLIPOP_MR1, which use the Apache client; DOMAIN_NEW is the host for
	 * the OkHttp path on newer devices.
	 */
	private static final String DOMAIN = "attendance.example";
	private static final String DOMAIN_NEW = "attendance-new.example";
	private Button b0,b1,b2,b3,b4,b5,b6,b7,b8,b9,b_back;
	private Button b_in;
	private Button b_out;
	private Button b_ok;
	private Button b_goout;
	private Button b_backhome;
	private TextView tvInput;
	private TextView tvResult;
	private Button b_del;	
	private Button btnGoMenu;
	private Button btnInOut;
	
	/**
	 * Sent as attConfirmYn. proc resets it to "N" for each new entry, and it becomes "Y" only when
	 * the user accepts the student-name dialog, just before the resend.
	 */
	private static String ATT_CONFIRM_YN = "N";	
	/**
	 * Filled in onCreate from Utility.getAppVersion and sent as the version field of every
	 * attendance request.
	 */
	private static String VERSION;
	
	private RbPreference pref = null;
	/**
	 * Set by doInBackground from the input's prefix ("등원", "하원", "GO", "BA", or empty for a bare
	 * number), so the confirmation resend can put the same prefix back in front of the server's
	 * attNo.
	 */
	private static String LAST_EVENT_KIND = "";
	
	/**
	 * Created lazily on the main looper by result. Keeping a single handler lets each new result
	 * cancel the pending clear of the previous message.
	 */
	private Handler handlerGb = null;
	
	private static final int ANDROID_API_LEVEL= android.os.Build.VERSION.SDK_INT;	
	private View decorView;
	private int uiOption;
	@Override
	protected void onResume() {
		super.onResume();		
		Utility.versionCheck(AttActivity.this , AttActivity.this);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_att);
		// Keeps the display awake while the kiosk screen is showing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		decorView = getWindow().getDecorView();
        // Adds each immersive flag only on the API level that defines it. On KitKat or later all
        // three are ORed together: hide navigation, fullscreen and immersive sticky.
        uiOption = getWindow().getDecorView().getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { uiOption |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { uiOption |= View.SYSTEM_UI_FLAG_FULLSCREEN; }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { uiOption |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY; }
        
        decorView.setSystemUiVisibility( uiOption );
		
		// Called before any request here calls AES256Util.aesEncode.
		AES256Util.getInstance();
		myContext = this;
		// The second argument makes this activity the init listener, and its onInit does nothing.
		myTTS = new TextToSpeech (this, this);
		pref = new RbPreference(this);
		
		VERSION = String.valueOf(Utility.getAppVersion(this));
		
		((TextView)findViewById(R.id.compName)).setText(pref.getValue("compName", ""));

		b1 = findViewById(R.id.button_1);
		b1.setOnClickListener(this);
		b2 = findViewById(R.id.button_2);
		b2.setOnClickListener(this);
		b3 = findViewById(R.id.button_3);
		b3.setOnClickListener(this);
		b4 = findViewById(R.id.button_4);
		b4.setOnClickListener(this);
		b5 = findViewById(R.id.button_5);
		b5.setOnClickListener(this);
		b6 = findViewById(R.id.button_6);
		b6.setOnClickListener(this);
		b7 = findViewById(R.id.button_7);
		b7.setOnClickListener(this);
		b8 = findViewById(R.id.button_8);
		b8.setOnClickListener(this);
		b9 = findViewById(R.id.button_9);
		b9.setOnClickListener(this);
		b0 = findViewById(R.id.button_0);
		b0.setOnClickListener(this);

		b_back = findViewById(R.id.button_back);
		b_back.setOnClickListener(this);
		
		b_in = findViewById(R.id.button_in);
		b_in.setOnClickListener(this);
		b_out = findViewById(R.id.button_out);
		b_out.setOnClickListener(this);
		b_ok = findViewById(R.id.button_ok);
		b_ok.setOnClickListener(this);
		b_goout = findViewById(R.id.button_goout);
		b_goout.setOnClickListener(this);
		b_backhome = findViewById(R.id.button_backhome);
		b_backhome.setOnClickListener(this);		
		
		tvInput = findViewById(R.id.text_input);
		tvResult = findViewById(R.id.text_result);
		btnGoMenu = findViewById(R.id.btnGoMenu);
		btnGoMenu.setOnClickListener(this);
		btnInOut = findViewById(R.id.btnInOut);
		// The in/out button has its own listener, which opens a chooser instead of being handled
		// in onClick.
		btnInOut.setOnClickListener(new OnBtnInOutClick());
		
		final LinearLayout buttonBox2
		= findViewById(R.id.button_box2);

		try {
			
			// checkGoBackBtn does network I/O, so it runs on a worker thread, and only the
			// visibility change is posted back to the UI thread. Any failure yields false, which
			// hides buttonBox2.
			new Thread(new Runnable() {
				@Override
				public void run() {
					final boolean chk = checkGoBackBtn();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(chk){
								buttonBox2.setVisibility(LinearLayout.VISIBLE);								
							}
							else {
								buttonBox2.setVisibility(LinearLayout.GONE);
							}	
						}
					});					
				}
			}).start();			
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
	}
	

	/**
	 * Posts tokenKey and the encrypted current time ("c") to attGoBackChk.do. Returns true only
	 * when the reply is JSON with flag true and goBackYn equal to the string "true"; any exception
	 * returns false.
	 */
	boolean checkGoBackBtn(){
		boolean flag = false;
		HttpClient hc = null;
			
		
		try
		{
			String html = "";
			
			// Devices below API 22 use the Apache client with 3-second connect and read timeouts.
			// Newer devices use an OkHttp client with its default settings against the other host.
			if(ANDROID_API_LEVEL < Build.VERSION_CODES.LOLLIPOP_MR1){
			
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				
				nameValuePairs.add(new BasicNameValuePair("tokenKey",pref.getValue("tokenKey", "")));
				nameValuePairs.add(new BasicNameValuePair("c", AES256Util.aesEncode(Utility.getNow())));
				
				hc = getHttpClient();
				HttpPost hp = new HttpPost("https://" + DOMAIN + "/att/attGoBackChk.do");
				hp.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));			
				HttpParams params = hc.getParams();
				HttpConnectionParams.setConnectionTimeout(params, 3000);
				HttpConnectionParams.setSoTimeout(params, 3000);
				HttpResponse response = hc.execute(hp);
				BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "utf-8"));
				String line = null;
	
					
				// Lines are joined without separators, which is enough for a JSON reply.
				while ((line = reader.readLine()) != null ) {
					html += line;
				}
				reader.close();
				// Releases the client's connection manager after the body has been read. The catch
				// block does the same when the failure happens after the client was created.
				hc.getConnectionManager().shutdown();
			}
			else{
				Log.i("LOGIN" , "NEW");
				final Map<String, String> request = new HashMap<String, String>();
				request.put("tokenKey", pref.getValue("tokenKey", ""));
				request.put("c", AES256Util.aesEncode(Utility.getNow()));
				OkHttpClient okHttpClient = new OkHttpClient();
				FormBody.Builder formBuilder = new FormBody.Builder();
				for (Map.Entry<String, String> entry : request.entrySet()) {
					formBuilder.add(entry.getKey(), entry.getValue());
				}
				RequestBody formBody = formBuilder.build();
				html = okHttpClient
						.newCall(
								new Request.Builder()
								.url("https://" + DOMAIN_NEW + "/att/attGoBackChk.do")
								.post(formBody)
								.build()
								).execute()
								.body()
								.string();
			}			
			
			
			String jsonText = html; //url에서읽어온 json문서

			runOnUiThread(new Runnable() {					
				@Override
				public void run() {
						
				}
			});			
			
			JSONObject jObject = new JSONObject(jsonText); //전체문서
			if(jObject.getBoolean("flag") && jObject.getString("goBackYn").equals("true")){
				
				flag = true;
				
			}
			
		}
		catch (Exception e) {
			e.printStackTrace();
			flag=false;
			if(hc != null){
				hc.getConnectionManager().shutdown();
			}
			
		}
		
			
		return flag;		
	}
	
	
	@Override
	public void onClick(View v) 
	{
		if (v.equals(b1)) {
			tvInput.setText(tvInput.getText() + "1");
		} else if (v.equals(b2)) {
			tvInput.setText(tvInput.getText() + "2");
		} else if (v.equals(b3)) {
			tvInput.setText(tvInput.getText() + "3");
		} else if (v.equals(b4)) {
			tvInput.setText(tvInput.getText() + "4");
		} else if (v.equals(b5)) {
			tvInput.setText(tvInput.getText() + "5");
		} else if (v.equals(b6)) {
			tvInput.setText(tvInput.getText() + "6");
		} else if (v.equals(b7)) {
			tvInput.setText(tvInput.getText() + "7");
		} else if (v.equals(b8)) {
			tvInput.setText(tvInput.getText() + "8");
		} else if (v.equals(b9)) {
			tvInput.setText(tvInput.getText() + "9");
		} else if (v.equals(b0)) {
			tvInput.setText(tvInput.getText() + "0");
		} else if (v.equals(b_back)) {
			// Clears the whole input rather than one character.
			if(tvInput.getText().length() != 0){
				tvInput.setText("");
			}
		} else if (v.equals(btnGoMenu)) {			
			// setCancelable(false) means only the two buttons can close this dialog. "Yes" opens
			// MenuActivity and finishes this screen.
			AlertDialog.Builder dlg = new AlertDialog.Builder(myContext);
			dlg.setTitle("확인");
			dlg.setMessage("메뉴로 돌아 가시겠습니까?");
			dlg.setCancelable(false);
			dlg.setPositiveButton("예", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) 
				{
					Intent i = new Intent(myContext, MenuActivity.class);
					startActivity(i);
					AttActivity.this.finish();
				}
			});
			
			dlg.setNegativeButton("취소", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();					
				}
			});			
			AlertDialog alertDlg = dlg.create();
			alertDlg.show();
			// Returns early so the text-size adjustment at the end of onClick is skipped while the
			// dialog is open.
			return;
			
		} else if (v.equals(b_del)) {
			tvInput.setText("");
		} else if (v.equals(b_in)) {			
			// Replaces any typed digits with the kind, so the kind must be chosen before the
			// number is typed.
			tvInput.setText("등원");
		} else if (v.equals(b_out)) {
			tvInput.setText("하원");			
		} else if (v.equals(b_ok)) {
			tvResult.setText("");
			// Rejects empty input and the bare kinds "등원" and "하원", so a kind with no number is
			// not sent.
			if (tvInput.getText() == null || tvInput.getText().equals("") || tvInput.getText().equals("등원") || tvInput.getText().equals("하원")) {
				tvInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 70);
				if(tvInput.getText().equals("")){
					tvInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);
				}
				return;
			}
			proc((String) tvInput.getText());
			tvInput.setText("");
		} else if (v.equals(b_goout)) {
			tvResult.setText("");
			// Unlike b_ok, this only rejects empty input.
			if (tvInput.getText() == null || tvInput.getText().equals("")) {
				tvInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 70);
				if(tvInput.getText().equals("")){
					tvInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);
				}
				return;
			}
			// The "GO" prefix marks a go-out event. For example, "1234" becomes "GO1234", which
			// doInBackground sends as attNo "1234" with eventKind G. "BA" works the same way for
			// back-home.
			proc("GO" + tvInput.getText());
			tvInput.setText("");
		} else if (v.equals(b_backhome)) {
			tvResult.setText("");
			if (tvInput.getText() == null || tvInput.getText().equals("")) {
				tvInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 70);
				if(tvInput.getText().equals("")){
					tvInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);
				}
				return;
			}
			proc("BA" + tvInput.getText());
			tvInput.setText("");
		}
		
		// Uses 70sp while the input holds text and 35sp when it is empty. This runs after every
		// click that reaches the end of onClick.
		tvInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 70);
		if(tvInput.getText().equals("")){
			tvInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);
		}
	}
	
	/**
	 * Does nothing when Utility.checkNetworkMsg reports no network. Resetting ATT_CONFIRM_YN means
	 * a new entry is never sent as already confirmed.
	 */
	private void proc(String attNumber){
		
		if(!Utility.checkNetworkMsg(myContext)){return;} //네트워크 미접속상태 체크
		
		ATT_CONFIRM_YN = "N";
		
		new AttCheck().execute(attNumber);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the text-to-speech engine created in onCreate.
		myTTS.shutdown();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// The back key opens the same confirm-to-menu dialog as btnGoMenu.
		switch (keyCode) {
		
		case KeyEvent.KEYCODE_BACK: 

			AlertDialog.Builder dlg = new AlertDialog.Builder(myContext);
			dlg.setTitle("확인");
			dlg.setMessage("메뉴로 돌아 가시겠습니까?");
			dlg.setCancelable(false);
			dlg.setPositiveButton("예", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(getApplicationContext(), MenuActivity.class);
					startActivity(i);
					AttActivity.this.finish();					
				}
			});
			
			dlg.setNegativeButton("취소", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			
			AlertDialog alertDlg = dlg.create();
			alertDlg.show();
			break;
		}
		return false;
	}
	
	/**
	 * doInBackground sends the request off the main thread and returns the raw reply body.
	 * onPostExecute runs on the UI thread, so jsonParserList and result can touch views and show
	 * dialogs.
	 */
	private class AttCheck extends android.os.AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... strings) {
			
			String eventKind = "";
			if (strings == null) {
				strings[0] = "";
			}
			
			LAST_EVENT_KIND = "";
			
			// Maps prefixes to kinds: "등원" to I, "하원" to O, "GO" to G, "BA" to B. Any other input
			// is sent unchanged with an empty eventKind. replaceAll removes every occurrence of
			// the prefix, so "GO12" becomes "12".
			if (strings[0].startsWith("등원")) {
				strings[0] = strings[0].replaceAll("등원", "");
				LAST_EVENT_KIND = "등원";
				eventKind = "I";
			} else if (strings[0].startsWith("하원")) {
				strings[0] = strings[0].replaceAll("하원", "");
				LAST_EVENT_KIND = "하원";
				eventKind = "O";
			} else if (strings[0].startsWith("GO")) {
				strings[0] = strings[0].replaceAll("GO", "");
				eventKind = "G";
				LAST_EVENT_KIND = "GO";
			} else if (strings[0].startsWith("BA")) {
				strings[0] = strings[0].replaceAll("BA", "");
				eventKind = "B";
				LAST_EVENT_KIND = "BA";
			}
			
			HttpClient hc = null;
			try {
				String html = "";	
				Log.i("api ver" , "" + ANDROID_API_LEVEL);
				// Uses the same client split as checkGoBackBtn. Both paths send tokenKey, attNo,
				// eventKind, attConfirmYn, version, and "c", the encrypted current time.
				if(ANDROID_API_LEVEL < Build.VERSION_CODES.LOLLIPOP_MR1){		
					Log.i("ver" , "old ver " + ANDROID_API_LEVEL);
					ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("tokenKey", pref.getValue("tokenKey", "")));
					nameValuePairs.add(new BasicNameValuePair("attNo", strings[0]));
					nameValuePairs.add(new BasicNameValuePair("eventKind", eventKind));
					nameValuePairs.add(new BasicNameValuePair("attConfirmYn", ATT_CONFIRM_YN));
					nameValuePairs.add(new BasicNameValuePair("version", VERSION));
					nameValuePairs.add(new BasicNameValuePair("c", AES256Util.aesEncode(Utility.getNow())));
					hc = getHttpClient();
					HttpPost hp = new HttpPost("https://" + DOMAIN + "/att/attNumberChk.do");
					hp.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));					
					HttpParams params = hc.getParams();
					HttpConnectionParams.setConnectionTimeout(params, 3000);
					HttpConnectionParams.setSoTimeout(params, 3000);
					HttpResponse response = hc.execute(hp);
					BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "utf-8"));					
					String line = null;		
					while ((line = reader.readLine()) != null ) {
						html += line;
					}
					reader.close();
					hc.getConnectionManager().shutdown();
				}
				else{
					Log.i("ver" , "new ver " + ANDROID_API_LEVEL);
					OkHttpClient okHttpClient = new OkHttpClient();
					Map<String, String> request = new HashMap<String, String>();
					request.put("tokenKey", pref.getValue("tokenKey", ""));
					request.put("attNo", strings[0]);
					request.put("eventKind", eventKind);
					request.put("attConfirmYn", ATT_CONFIRM_YN);
					request.put("version", VERSION);
					request.put("c", AES256Util.aesEncode(Utility.getNow()));
					FormBody.Builder formBuilder = new FormBody.Builder();
					for (Map.Entry<String, String> entry : request.entrySet()) {
						formBuilder.add(entry.getKey(), entry.getValue());
					}
					RequestBody formBody = formBuilder.build();
					html = okHttpClient
							.newCall(
									new Request.Builder()
											.url("https://" + DOMAIN_NEW + "/att/attNumberChk.do")
											.post(formBody)
											.build()
							).execute()
							.body()
							.string();	
					
				}
				
				// On any exception the method returns "" instead. jsonParserList cannot parse "",
				// so the user hears the unstable-network text.
				return html;
			} catch (Exception e) {
				e.printStackTrace();
				
				if(hc != null){
					hc.getConnectionManager().shutdown();
				}
				
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			result(jsonParserList(result));
		}
	}
	
	/**
	 * Returns a map holding flag, msg and ttsMsg, or null if the reply cannot be parsed. When flag
	 * is true, the first matching branch wins: a name-confirmation dialog, then the
	 * lesson-selection screen, then a plain message.
	 */
	private HashMap<String, Object> jsonParserList(String pRecvServerPage) {
		try {			
			JSONObject json = new JSONObject(pRecvServerPage);		
			HashMap<String, Object> hashMap = new HashMap<String, Object>();
			
			String msg = "";
			String ttsMsg = "";
			
			// A reply without "flag", or one that is not JSON (including the "" returned on
			// network failure), throws here. The caller then gets null, and result() shows and
			// speaks the unstable-network text.
			hashMap.put("flag", json.getBoolean("flag"));
			hashMap.put("membTypeMsg", "");
			hashMap.put("msg", "");
			hashMap.put("ttsMsg", "");
			
			// resultMsg is stored, but result shows its own fixed text whenever flag is false.
			if (!json.getBoolean("flag")) {
				msg = json.getString("resultMsg");
				hashMap.put("resultMsg", msg);				
			} else {				
				// In the confirmation branch msg and ttsMsg stay empty, so result speaks and shows
				// an empty string while the dialog waits.
				if(json.has("attRechkYn") && json.getString("attRechkYn").equals("Y")){
					
					new AlertDialog.Builder(myContext)
					.setTitle("확인")
					.setMessage("[" + json.getString("studName") + "]님이 맞습니까?")
					.setPositiveButton("예", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									// Marks the resend as confirmed. It rebuilds the input from
									// LAST_EVENT_KIND and the server's attNo; for example, "GO"
									// and "1234" give "GO1234", which doInBackground splits again
									// into kind G and number "1234".
									ATT_CONFIRM_YN = "Y";

									new AttCheck().execute(LAST_EVENT_KIND + json.getString("attNo"));
									
								} catch (Exception e2) {
									e2.printStackTrace();
								}
							}							
						})
					.setNegativeButton("아니오", new DialogInterface.OnClickListener() {					
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Declining only clears the input, and nothing is sent.
							tvInput.setText("");							
						}
					}).show();					
				} else if (json.getString("lessonListYn").equals("Y")) {
					JSONArray jArray = json.getJSONArray("lessonList");					
					// Passes seq, attNo and the lesson list as a JSON string to
					// AttLessonPopActivity. Its answer comes back through onActivityResult.
					Intent i = new Intent(this , AttLessonPopActivity.class);
					i.putExtra("seq", json.getString("seq"));
					i.putExtra("attNo", json.getString("attNo"));
					i.putExtra("jsonLessonList", jArray.toString());
					startActivityForResult(i, 0);
				} else {
					msg = json.getString("msg");
					ttsMsg = json.getString("ttsMsg");					
					hashMap.put("msg", msg);
					hashMap.put("ttsMsg", ttsMsg);
				}
			}
			
			return hashMap;			
			
		} catch (final JSONException e) {  e.printStackTrace();  }		
		return null;
	}	
	
	/**
	 * Chooses the text (network error, login error, or the server's msg and ttsMsg), speaks it and
	 * shows it in tvResult, then clears it after 5000 ms.
	 */
	private void result(HashMap<String, Object> hashMap) {
		String msg = "";
		String ttsMsg = "";
		
		// A reply that could not be read shows and speaks the unstable-network text; flag false
		// shows and speaks the fixed login-error text.
		if (hashMap == null) {
			msg = "인터넷 상태가 불안정 합니다. 다시 시도해 주세요.";
			ttsMsg = "인터넷 상태가 불안정 합니다. 다시 시도해 주세요.";
		} else if (!(Boolean) hashMap.get("flag")) {
			msg = "로그인 정보가 정확하지 않습니다.";
			ttsMsg = "로그인 정보가 정확하지 않습니다.";
		}
		else{
			msg = String.valueOf(hashMap.get("msg"));
			ttsMsg = String.valueOf(hashMap.get("ttsMsg"));
		}
		
		// QUEUE_FLUSH cuts off any speech still playing from an earlier result.
		myTTS.speak(ttsMsg  , TextToSpeech.QUEUE_FLUSH, null);
		
		if(handlerGb == null){
			handlerGb = new Handler(Looper.getMainLooper());
		}
		
		// Cancels the pending clear from the previous result so the new message stays for the full
		// five seconds. With results at 0 s and 3 s, the second message clears at 8 s, not at 5 s.
		handlerGb.removeCallbacksAndMessages(null); 
		
		final String finalMsg = msg;
		handlerGb.post(new Runnable() {				
			@Override
			public void run() {					
				tvResult.setText(finalMsg);
			}
		});			
		
		handlerGb.postDelayed(new Runnable() {				
			@Override
			public void run() {	
				tvResult.setText("");
			}
		}, 5000);
	}
	
	@Override
	public void onInit(int status) 
	{
	}
	
	/**
	 * Offers the two kind prefixes in a list. Picking one replaces the input with exactly that
	 * kind, ready for digits to be appended.
	 */
	private class OnBtnInOutClick implements OnClickListener 
	{
		private final CharSequence[] items = { "등원", "하원" };
		
		@Override
		public void onClick(View v) 
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
			builder.setTitle("등/하원");
			builder.setItems(items, new DialogInterface.OnClickListener() 
			{	
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					tvInput.setText(items[which]);					
				}
			});
			builder.show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode , resultCode , data);
		// Only result code 1 carries a "result" extra, and it is parsed and shown like a direct
		// server reply.
		if(resultCode==RESULT_FIRST_USER){			
			result(jsonParserList(data.getStringExtra("result")));
		}
	}
	
	/**
	 * Builds an Apache client for HTTP/1.1 with UTF-8 content charset and a thread-safe connection
	 * manager, registering http on port 80 and https on port 443. If setup throws, it falls back
	 * to a default DefaultHttpClient. Callers set their timeouts on the returned client's params.
	 */
	private HttpClient getHttpClient() {

		HttpClient client = null;
		try {
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params,"UTF-8");
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http",PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https",SSLSocketFactory.getSocketFactory(), 443));
			ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
			client = new DefaultHttpClient(manager, params);
		} catch (Exception e) {
			client = new DefaultHttpClient();
		}
		return client;
	}
	
	/**
	 * Opens a GET connection for the given URL with a 5-second connect timeout and a 10-second
	 * read timeout. No request is sent until the caller uses the connection.
	 */
	public HttpURLConnection getHttpURLConnection(String tmpUrl) throws IOException {
		
		URL url = new URL(tmpUrl);
		HttpURLConnection conn = null;
		
		if(url.getProtocol().toLowerCase().equals("https")) {
			conn = (HttpURLConnection) url.openConnection();
		} else {
			conn = (HttpURLConnection) url.openConnection();
		}
		
		conn.setRequestMethod("GET");
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		return  conn;                 
	}	
}
