/*
 * Runs a keypad attendance screen. Digit buttons append to tvInput, and the in/out buttons or
 * dialog put the kind word "등원" or "하원" in front of the digits. OK hands the text to proc, which
 * posts it through AttCheck to attNumberChk.do. The reply goes through jsonParserList, which may
 * open a confirm dialog that resends with ATT_CONFIRM_YN "Y", or open AttLessonPopActivity for a
 * lesson list. It then goes to result, which shows and speaks the message, may open TempActivity,
 * and on a false flag clears preferences and returns to MainActivity. The static ATT_NO,
 * LAST_EVENT_KIND and ATT_CONFIRM_YN carry state from the background request to the later dialog
 * and result.
 */
package kr.co.ixvato.att;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.co.ixvato.att.util.AES256Util;
import kr.co.ixvato.att.util.RbPreference;
import kr.co.ixvato.att.util.Utility;
import kr.co.ixvato.att.util.singleTonExample;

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
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttTempActivity extends Activity implements View.OnClickListener, TextToSpeech.OnInitListener {

    /**
     * Host part of the https address that AttCheck posts to.
     */
    private static final String DOMAIN         = "att.example";

    private View decorView;
    private int uiOption;

    private Button digitButton0;
    private Button digitButton1;
    private Button digitButton2;
    private Button digitButton3;
    private Button digitButton4;
    private Button digitButton5;
    private Button digitButton6;
    private Button digitButton7;
    private Button digitButton8;
    private Button digitButton9;
    
    private Button deleteButton;
    private Button inButton;
    private Button outButton;
    private Button backButton;
    private Button okButton;
    private Button btnGoMenu;
    private Button btnInOut;
    
    private TextView tvInput;
    private TextView tvResult;

    private TextToSpeech myTTS;

    /**
     * Filled in onCreate from Utility.getAppVersion and sent with every request as "version".
     */
    private static String VERSION;

    /**
     * proc resets it to "N" for each new entry; only the confirm dialog's yes button sets "Y"
     * before resending. It is sent as attConfirmYn.
     */
    private static String ATT_CONFIRM_YN       = "N";
    private RbPreference pref = null;
    /**
     * Copied from a lesson-list reply's tempChkType when AttLessonPopActivity is opened.
     */
    private String LL_TEMP_CHK_TYPE;
    private String LL_OK_YN;
    /**
     * Set by AttCheck to the number with the kind word removed, and passed to TempActivity as
     * attNo.
     */
    private static String ATT_NO               = "";
    /**
     * Cleared at the start of every request and then set to the kind word found, so the confirm
     * dialog can put it back in front of attNo when it resends.
     */
    private static String LAST_EVENT_KIND      = "";

    /**
     * Static; set in onCreate and used for the network check and for building dialogs.
     */
    public static Context myContext;
    singleTonExample singletonexample;

    /**
     * Repeats the version check every time the screen comes back to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //버전확인
        Utility.versionCheck( this, this );
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_att);
        // Keeps the display on while this screen is shown.
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        decorView   = getWindow().getDecorView();
        uiOption    = getWindow().getDecorView().getSystemUiVisibility();
        uiOption    |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar
        uiOption    |= View.SYSTEM_UI_FLAG_FULLSCREEN; // hide status bar
        uiOption    |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOption);
        
        // Called before any request, because AttCheck encrypts the "c" value with
        // AES256Util.aesEncode.
        AES256Util.getInstance();

        myContext   = this;

        // This activity is its own init listener; onInit does nothing, and speech happens only in
        // result.
        myTTS       = new TextToSpeech(this, this);

        pref        = new RbPreference(this);
        
        singletonexample = singleTonExample.getInstance();
        singletonexample.init(getApplicationContext());

        VERSION     = String.valueOf(Utility.getAppVersion( this));

        ((TextView)findViewById(R.id.compName)).setText(pref.getValue("compName", ""));

        digitButton1 = findViewById(R.id.button_1);
        digitButton1.setOnClickListener(this);
        digitButton2 = findViewById(R.id.button_2);
        digitButton2.setOnClickListener(this);
        digitButton3 = findViewById(R.id.button_3);
        digitButton3.setOnClickListener(this);
        digitButton4 = findViewById(R.id.button_4);
        digitButton4.setOnClickListener(this);
        digitButton5 = findViewById(R.id.button_5);
        digitButton5.setOnClickListener(this);
        digitButton6 = findViewById(R.id.button_6);
        digitButton6.setOnClickListener(this);
        digitButton7 = findViewById(R.id.button_7);
        digitButton7.setOnClickListener(this);
        digitButton8 = findViewById(R.id.button_8);
        digitButton8.setOnClickListener(this);
        digitButton9 = findViewById(R.id.button_9);
        digitButton9.setOnClickListener(this);
        digitButton0 = findViewById(R.id.button_0);
        digitButton0.setOnClickListener(this);

        backButton = findViewById(R.id.button_back);
        backButton.setOnClickListener(this);
        inButton = findViewById(R.id.button_in);
        inButton.setOnClickListener(this);
        outButton = findViewById(R.id.button_out);
        outButton.setOnClickListener(this);
        okButton = findViewById(R.id.button_ok);
        okButton.setOnClickListener(this);

        tvInput = findViewById(R.id.text_input);
        tvResult = findViewById(R.id.text_result);

        btnGoMenu = findViewById(R.id.btnGoMenu);
        btnGoMenu.setOnClickListener(this);

        btnInOut = findViewById(R.id.btnInOut);
        // Uses its own listener, so a pick from its dialog bypasses onClick and its text-size
        // update.
        btnInOut.setOnClickListener(new OnBtnInOutClick());



	}

    /**
     * Digits append to the current text, back and delete clear it all, the in/out buttons replace
     * it with the kind word, and OK sends it. For example, pressing in, then 1 and 2, gives
     * "등원12". Every branch except btnGoMenu ends by setting the size to 35sp when the text is
     * empty and 70sp otherwise.
     */
    @Override
    public void onClick(View v) {
        if(v.equals(digitButton1)){
            tvInput.setText(tvInput.getText() + "1");
        }
        else if(v.equals(digitButton2)){
            tvInput.setText(tvInput.getText() + "2");
        }
        else if(v.equals(digitButton3)){
            tvInput.setText(tvInput.getText() + "3");
        }
        else if(v.equals(digitButton4)){
            tvInput.setText(tvInput.getText() + "4");
        }
        else if(v.equals(digitButton5)){
            tvInput.setText(tvInput.getText() + "5");
        }
        else if(v.equals(digitButton6)){
            tvInput.setText(tvInput.getText() + "6");
        }
        else if(v.equals(digitButton7)){
            tvInput.setText(tvInput.getText() + "7");
        }
        else if(v.equals(digitButton8)){
            tvInput.setText(tvInput.getText() + "8");
        }
        else if(v.equals(digitButton9)){
            tvInput.setText(tvInput.getText() + "9");
        }
        else if(v.equals(digitButton0)){
            tvInput.setText(tvInput.getText() + "0");
        }
        else if(v.equals(backButton)){
            // Clears the whole entry, not just the last digit.
            if(tvInput.getText().length() != 0)
             tvInput.setText("");
        }
        else if(v.equals(btnGoMenu)){
            Intent intent = new Intent(v.getContext(), MenuActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        else if(v.equals(deleteButton)){
            tvInput.setText("");
        }
        else if(v.equals(inButton)){
            tvInput.setText("등원");
        }
        else if(v.equals(outButton)){
            tvInput.setText("하원");
        }
        else if(v.equals(okButton)){

            tvResult.setText("");

            // Refuses to send empty input or the bare kinds "등원" or "하원"; only the font size is
            // reset.
            if(tvInput.getText() == null || tvInput.getText().equals("") || tvInput.getText().equals("등원") || tvInput.getText().equals("하원")){
              tvInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, tvInput.getText().equals("") ? 35 : 70);
              return;
            }
            // The input is cleared as soon as the request starts, so the keypad is free while the
            // reply is pending.
            proc( (String) tvInput.getText() );
            tvInput.setText("");
        }

        tvInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, tvInput.getText().equals("") ? 35 : 70);

    }


    /**
     * Returns without sending if Utility.checkNetworkMsg reports no network. Otherwise it resets
     * the confirm flag so a fresh entry is never sent as confirmed, and starts a background
     * AttCheck.
     */
    private void proc( String strMsg ){

        if( !Utility.checkNetworkMsg( myContext ) ){
            return;
        }

        ATT_CONFIRM_YN = "N";
        new AttCheck().execute( strMsg );

    }

    @Override
    public void onInit(int status) {}

	@Override
	protected void onDestroy() {

		super.onDestroy();

        // Releases the speech engine created in onCreate.
        myTTS.shutdown();

	}


   /**
    * Back opens MenuActivity and finishes this screen; the method returns false for every key,
    * back included.
    */
   @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean return_val = false;
        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:
                Intent intent = new Intent(getApplicationContext(), MenuActivity.class);
                startActivity(intent);
                finish();
                break;
            default:
                return_val = false;
                break;
        }
        return return_val;
    }

	/**
	 * Returns null on malformed JSON or any missing key. That includes the empty string AttCheck
	 * returns on failure, which result() shows as an unstable network. The confirm and lesson-list
	 * branches return flag true with empty messages, so result() only clears tvResult for them.
	 */
	private HashMap<String, Object> jsonParserList(String pRecvServerPage)
    {
        try
        {
            final JSONObject json    = new JSONObject(pRecvServerPage);
            HashMap<String, Object> mapReturn = new HashMap<>();

            // The empty defaults let result read msg, ttsMsg, attKind and membName on every
            // branch. okYn and tempChkType get no default, so in the confirm and lesson-list
            // branches String.valueOf gives "null" and okYn never equals "Y".
            mapReturn.put("flag", json.getBoolean("flag"));
            mapReturn.put("membTypeMsg", "");
            mapReturn.put("msg", "");
            mapReturn.put("ttsMsg", "");
            mapReturn.put("attKind", "");
            mapReturn.put("membName", "");

            Log.i("==> ", json.toString());

            //로그인 정보 틀림
            if( !json.getBoolean("flag") ){
                mapReturn.put("resultMsg", json.getString("resultMsg"));
            }
            //드가는데 한번더 확인 필요한경우
            else if( json.has("attRechkYn") && json.getString("attRechkYn").equals("Y") ) {

                new AlertDialog.Builder( myContext )
                        .setTitle("확인")
                        .setMessage("[" + json.getString("studName") + "]님이 맞습니까?")
                        .setPositiveButton("예", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                try{
                                    ATT_CONFIRM_YN = "Y";
                                    new AttCheck().execute( LAST_EVENT_KIND + json.getString("attNo") );

                                }catch(Exception e){
                                    e.printStackTrace();
                                }

                            }
                        })
                        .setNegativeButton("아니오", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                tvInput.setText("");
                            }
                        })
                        .show();
            }
             else if( json.getString("lessonListYn").equals("Y")){

                JSONArray jsonArray = json.getJSONArray("lessonList");
                LL_TEMP_CHK_TYPE = json.getString("tempChkType");
                LL_OK_YN = json.getString("okYn");

                    Intent intent = new Intent(this, AttLessonPopActivity.class);

                    intent.putExtra("seq", json.getString("seq"));
                    intent.putExtra("attNo",json.getString("attNo"));
                    intent.putExtra("tempChkType",  json.getString("tempChkType"));
                    intent.putExtra("okYn",  json.getString("okYn"));
                    intent.putExtra("jsonLessonList", jsonArray.toString());

                    // Request code 0; the pop-up's answer comes back through onActivityResult.
                    startActivityForResult(intent,0);

            //드가던지 나가던지 처리할때
            }else{

                mapReturn.put("msg", json.getString("msg"));
                mapReturn.put("ttsMsg", json.getString("ttsMsg"));
                mapReturn.put("okYn", json.getString("okYn"));
                mapReturn.put("attKind", json.getString("attKind"));
                mapReturn.put("membName", json.getString("membName"));
                mapReturn.put("tempChkType", json.getString("tempChkType"));
            }

            return mapReturn;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A null map (a reply that could not be read) shows and speaks the unstable-network text. A
     * false flag removes every stored preference, including tokenKey, and returns to MainActivity.
     */
    private void result( final HashMap<String, Object> mapReturn )
    {

        // These defaults are shown only when the flag is false; the null and success branches
        // overwrite them.
        String screenMsg = "로그인 정보가 정확하지 않습니다.";
        String ttsMsg    = "로그인 정보가 정확하지 않습니다.";

        if( mapReturn == null ){
            screenMsg   = "인터넷 상태가 불안정 합니다. 다시 시도해 주세요.";
            ttsMsg      = "인터넷 상태가 불안정 합니다. 다시 시도해 주세요.";
        }
        else if( (Boolean) mapReturn.get("flag") ){

            screenMsg   = String.valueOf(mapReturn.get("msg"));
            ttsMsg      = String.valueOf(mapReturn.get("ttsMsg"));

            String okYn = String.valueOf(mapReturn.get("okYn"));

            String attKind = String.valueOf(mapReturn.get("attKind"));
            String membName = String.valueOf(mapReturn.get("membName"));
            String tempChkType = String.valueOf(mapReturn.get("tempChkType"));

            if(okYn.equals("Y")){

                if((attKind.equals("I") && !tempChkType.equals("0")) || (attKind.equals("O") && tempChkType.equals("2"))){
                    Intent intent = new Intent(this, TempActivity.class);
                    intent.setAction(Intent.ACTION_SEND);
                    intent.putExtra("membName", membName);
                    intent.putExtra("screenMsg", screenMsg);
                    intent.putExtra("attKind", attKind);
                    intent.putExtra("attNo", ATT_NO);
                    intent.putExtra("ttsMsg", ttsMsg);

                    startActivity(intent);
                    finish();
                    // The spoken text goes to TempActivity instead, so it is not spoken here.
                    ttsMsg = null;
                }
            }

        }
        else{

            // Removes every stored preference before leaving, so the next request sends an empty
            // tokenKey until it is stored again.
            pref.removeAll();

            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();

        }

        // Nothing is spoken for null or empty text, as with the confirm and lesson-list replies.
        if( ttsMsg != null && !ttsMsg.equals("") ) {
            myTTS.speak(ttsMsg, TextToSpeech.QUEUE_FLUSH, null);
        }

        final String finalMsg = screenMsg;
        // The message is set through a zero-delay post on the main looper, so it is applied after
        // the current callback returns.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {

                tvResult.setText(finalMsg);

            }
        }, 0);

    }

    /**
     * Only RESULT_FIRST_USER is handled; the returned intent must carry the reply JSON as
     * "result", which goes through the same parsing and display path as a direct reply.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

            if(resultCode == RESULT_FIRST_USER) {

                String paramJson = data.getStringExtra("result");
                String attNo = data.getStringExtra("attNo");
                HashMap<String, Object> mapReturn = jsonParserList(paramJson);

                if (mapReturn != null) {
                    mapReturn.put("attNo", attNo);
                }
                result(mapReturn);

            }

    }

    /**
     * Posts one attendance number per execution on a background thread and returns the raw
     * response body, or "" on any exception.
     */
    private class AttCheck extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... strings) {

            if( strings == null ){
                strings[0] = "";
            }

            HttpClient httpClient;
            String     readStr = "";
            String     eventKind = "";
            // Reset before parsing, so a number typed without a kind word sends an empty eventKind
            // and leaves no kind for a later confirm.
            LAST_EVENT_KIND = "";
            // replaceAll removes every occurrence of the word, not just the prefix; "하원45" becomes
            // attNo "45" with eventKind O.
            if( strings[0].startsWith("등원") ){
                strings[0]  = strings[0].replaceAll("등원", "");
                LAST_EVENT_KIND = "등원";
                eventKind = "I";
            }else if( strings[0].startsWith("하원") ){
                strings[0] = strings[0].replaceAll("하원", "");
                LAST_EVENT_KIND = "하원";
                eventKind = "O";
            }

            ATT_NO = strings[0];

            httpClient = getHttpClient();

            try {

                String       addr     = "https://" + DOMAIN + "/att/attNumberChk.do";
                HttpPost     httpPost = new HttpPost(addr);

                List<NameValuePair> nameValuePairs  =  new ArrayList<>();
                // The stored token, or "" when none is saved.
                nameValuePairs.add(new BasicNameValuePair("tokenKey", pref.getValue("tokenKey", "")));
                nameValuePairs.add(new BasicNameValuePair("attNo", strings[0]));
                nameValuePairs.add(new BasicNameValuePair("eventKind", eventKind));
                nameValuePairs.add(new BasicNameValuePair("attConfirmYn", ATT_CONFIRM_YN));
                nameValuePairs.add(new BasicNameValuePair("version", VERSION));
                // Sends the current time from Utility.getNow, AES-encoded, as "c".
                nameValuePairs.add(new BasicNameValuePair("c", AES256Util.aesEncode(Utility.getNow())));

                UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
                httpPost.setEntity(entityRequest);

                HttpParams    httpParameters  = httpClient.getParams();
                // Connect and read each time out after 3000 ms, after which the catch returns "".
                HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
                HttpConnectionParams.setSoTimeout(httpParameters, 3000);

                HttpResponse response = httpClient.execute(httpPost);
                // Lines are joined without line breaks, which is fine for a JSON body.
                BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "utf-8"));

                //read content
                String line;
                while ((line = br.readLine()) != null) {
                    readStr += line;
                }
                br.close();
                // A new client is built for each request, and its connection manager is shut down
                // once the body is read.
                httpClient.getConnectionManager().shutdown();

            } catch (Exception e) {
                e.printStackTrace();
                // On any failure the connection manager is shut down and "" is returned.
                // jsonParserList cannot parse that, so result() shows an unstable network.
                httpClient.getConnectionManager().shutdown();
                return "";

            }
            return readStr;
        }

        /**
         * Runs on the main thread, so jsonParserList can show dialogs and start activities and
         * result can update views.
         */
        @Override
        protected void onPostExecute(String pRecvServerPage) {

            super.onPostExecute(pRecvServerPage);

            result(jsonParserList(pRecvServerPage));

        }

    }

	/**
	 * Builds an HTTP/1.1 client with UTF-8 content, plain sockets on 80 and SSL on 443, and a
	 * thread-safe connection manager. If any step throws, it falls back to a default client.
	 */
	private HttpClient getHttpClient() {

		try {

			HttpParams    httpParameters  = new BasicHttpParams();

			HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(httpParameters, HTTP.UTF_8);

			SchemeRegistry schemeRegistry   = new SchemeRegistry();
			Scheme         httpScheme       = new Scheme("http",  PlainSocketFactory.getSocketFactory(), 80);
			Scheme         httpsScheme      = new Scheme("https", SSLSocketFactory.getSocketFactory(), 443);

			schemeRegistry.register(httpScheme);
			schemeRegistry.register(httpsScheme);

			ClientConnectionManager manager         = new ThreadSafeClientConnManager(httpParameters, schemeRegistry);

			return new DefaultHttpClient(manager, httpParameters);

		} catch (Exception e) {

			return new DefaultHttpClient();

		}

	}
	
	/**
	 * Offers both kind words in a list dialog; the chosen one replaces the whole input, ready for
	 * digits to follow.
	 */
	private class OnBtnInOutClick implements android.view.View.OnClickListener{

		private final CharSequence[] items = {"등원", "하원"};
		
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(AttTempActivity.myContext);
			builder.setTitle("등/하원");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					tvInput.setText(items[which]);
				}
			});
			builder.show();
		}
		
	}

}
