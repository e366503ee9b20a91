/*
 * Runs a kiosk-style screen where a body temperature is keyed in and posted to the attendance
 * server for the member whose number arrived in the launching Intent. onCreate reads the Intent
 * extras, starts text-to-speech and wires every button to onClick. A preset button writes a prefix
 * such as "36.", and a digit then completes it to four characters. The OK button hands that text
 * to proc, which runs AttCheck off the UI thread; its reply passes through jsonParserList and then
 * result. Depending on the reply, the screen returns to AttTempActivity, shows an error, or clears
 * stored login data and opens MainActivity.
 */
package kr.co.ixvato.att;

import android.app.Activity;
import android.content.Context;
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

import kr.co.ixvato.att.util.AES256Util;
import kr.co.ixvato.att.util.RbPreference;
import kr.co.ixvato.att.util.Utility;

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
import org.json.JSONException;
import org.json.JSONObject;

public class TempActivity extends Activity implements View.OnClickListener, TextToSpeech.OnInitListener {

    /**
     * Static, so these values are shared by every instance of this screen and outlive any one of
     * them; VERSION is refilled from the app version in each onCreate.
     */
    private static String VERSION;
    private static String ATT_CONFIRM_YN = "N";
    private static String LAST_EVENT_KIND = "";
    private static final String DOMAIN = "attendance.example";

    private RbPreference pref = null;
    private Context myContext;

    private TextToSpeech myTTS;

    private Button digitZeroButton;
    private Button digitOneButton;
    private Button digitTwoButton;
    private Button digitThreeButton;
    private Button insert35Button;
    private Button insert36Button;
    private Button insert37Button;
    private Button insert38Button;

    private Button digitFourButton;
    private Button digitFiveButton;
    private Button digitSixButton;
    private Button digitSevenButton;
    private Button digitEightButton;
    private Button digitNineButton;

    private Button b_back;
    private Button b_close;
    private Button b_in;
    private Button b_out;
    private Button b_ok;

    private TextView tvInput;
    private TextView tvResult;
    private Button btnGoMenu;

    /**
     * Copied from the launching Intent's extras in onCreate, where a missing key leaves null;
     * ATT_NO and ATT_KIND are sent with each temperature post, and TTS_MSG is spoken once the
     * speech engine is ready.
     */
    private String MEMB_NAME = "";
    private String SCREEN_MSG = "";
    private String ATT_NO = "";
    private String ATT_KIND = "";
    private String TTS_MSG = "";

    private View decorView;
    private int uiOption;

    @Override
    protected void onResume() {
        super.onResume();
        Utility.versionCheck(this, this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent i = getIntent();
        MEMB_NAME = i.getStringExtra("membName");
        SCREEN_MSG = i.getStringExtra("screenMsg");
        ATT_NO = i.getStringExtra("attNo");
        ATT_KIND = i.getStringExtra("attKind");
        TTS_MSG = i.getStringExtra("ttsMsg");

        // Passing this as the listener means onInit runs once the engine is ready, and that is
        // where TTS_MSG is spoken.
        myTTS = new TextToSpeech(this, this);

        //=== Top Status bar Hide//
        decorView = getWindow().getDecorView();
        // The existing visibility bits are kept and the hide-navigation, fullscreen and
        // sticky-immersive flags are ORed onto them, so the bars stay hidden and come back only
        // briefly after a swipe.
        uiOption = getWindow().getDecorView().getSystemUiVisibility();

        uiOption = uiOption | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        uiOption = uiOption | View.SYSTEM_UI_FLAG_FULLSCREEN;
        uiOption = uiOption | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        decorView.setSystemUiVisibility(uiOption);
        //=== Top Status bar Hide//

        AES256Util.getInstance();
        myContext = this;
        // Holds the "tokenKey" that AttCheck sends, and is wiped in result when the server rejects
        // a post.
        pref = new RbPreference(this);
        VERSION = String.valueOf(Utility.getAppVersion(this));

        TextView compName = findViewById(R.id.compName) ;
        compName.setText("체온 입력");

        //==버튼바인딩//	0,1,2,3,4,5,6,7,8,9 버튼
        digitOneButton = findViewById(R.id.button_1);
        digitOneButton.setOnClickListener(this);//숫자1 버튼 클릭 이벤트
        digitTwoButton = findViewById(R.id.button_2);
        digitTwoButton.setOnClickListener(this);
        digitThreeButton = findViewById(R.id.button_3);
        digitThreeButton.setOnClickListener(this);
        digitFourButton = findViewById(R.id.button_4);
        digitFourButton.setOnClickListener(this);
        digitFiveButton = findViewById(R.id.button_5);
        digitFiveButton.setOnClickListener(this);
        digitSixButton = findViewById(R.id.button_6);
        digitSixButton.setOnClickListener(this);
        digitSevenButton = findViewById(R.id.button_7);
        digitSevenButton.setOnClickListener(this);
        digitEightButton = findViewById(R.id.button_8);
        digitEightButton.setOnClickListener(this);
        digitNineButton = findViewById(R.id.button_9);
        digitNineButton.setOnClickListener(this);
        digitZeroButton = findViewById(R.id.button_0);
        digitZeroButton.setOnClickListener(this);

        //==버튼바인딩	// 지움 버튼
        b_back = findViewById(R.id.button_back);
        b_back.setOnClickListener(this);//back 버튼 클릭 이벤트

        //닫기 버튼
        b_close = findViewById(R.id.button_close);
        b_close.setOnClickListener(this);

        //등원 버튼
        b_in = findViewById(R.id.button_in);
        b_in.setOnClickListener(this);

        //하원 버튼
        b_out = findViewById(R.id.button_out);
        b_out.setOnClickListener(this);

        //입력 버튼
        b_ok = findViewById(R.id.button_ok);
        b_ok.setOnClickListener(this);

        // 입력 텍스트
        tvInput = findViewById(R.id.text_input);
        // 입력 결과 텍스트
        tvResult = findViewById(R.id.text_result);

        // 메뉴로가기 버튼
        btnGoMenu = findViewById(R.id.btnGoMenu);
        btnGoMenu.setOnClickListener(this);

        // Each preset button replaces the input with "35." through "38.", giving the three
        // characters inTextChk needs before it accepts a digit.
        insert35Button = findViewById(R.id.button_35);
        insert35Button.setOnClickListener(this);
        insert36Button = findViewById(R.id.button_36);
        insert36Button.setOnClickListener(this);
        insert37Button = findViewById(R.id.button_37);
        insert37Button.setOnClickListener(this);
        insert38Button = findViewById(R.id.button_38);
        insert38Button.setOnClickListener(this);

        tvResult.setText(SCREEN_MSG);
    }

    /**
     * Builds the next input text. A single digit is accepted only once at least three characters
     * exist, and it replaces anything past the third: "36." plus "5" gives "36.5", and pressing
     * "7" next gives "36.7". With fewer than three characters, such as "" or "3", a digit clears
     * the input to "". Input longer than one character is returned as is and replaces the text.
     */
    public String inTextChk(String inText, String input){
        if (input.length() == 1 && inText.length() >= 3){
            return inText.substring(0, 3) + input;
        }else if (input.length() == 1 && inText.length() < 3){
            return "";
        }else{
            return input;
        }
    }
    //클릭 이벤트 함수
    @Override
    public void onClick(View v) {
        // Sizes are in sp; the bottom of this method shows the input at 35 when empty and at 70
        // otherwise.
        int emptyTextSize = 35; // 입력이 비었을 때의 글자 크기
        int filledTextSize = 70;
        if(v.equals(digitOneButton)){
            tvInput.setText(inTextChk(tvInput.getText().toString(), "1"));

        }else if(v.equals(digitTwoButton)){
            tvInput.setText(inTextChk(tvInput.getText().toString(), "2"));

        }else if(v.equals(digitThreeButton)){
            tvInput.setText(inTextChk(tvInput.getText().toString(), "3"));

        }else if(v.equals(digitFourButton)){
            tvInput.setText(inTextChk(tvInput.getText().toString(), "4"));

        }else if(v.equals(digitFiveButton)){
            tvInput.setText(inTextChk(tvInput.getText().toString(), "5"));

        }else if(v.equals(digitSixButton)){
            tvInput.setText(inTextChk(tvInput.getText().toString(), "6"));

        }else if(v.equals(digitSevenButton)){
            tvInput.setText(inTextChk(tvInput.getText().toString(), "7"));

        }else if(v.equals(digitEightButton)){
            tvInput.setText(inTextChk(tvInput.getText().toString(), "8"));

        }else if(v.equals(digitNineButton)){
            tvInput.setText(inTextChk(tvInput.getText().toString(), "9"));

        }else if(v.equals(digitZeroButton)){
            tvInput.setText(inTextChk(tvInput.getText().toString(), "0"));

        }else if(v.equals(insert35Button)){
            tvInput.setText("35.");

        }else if(v.equals(insert36Button)){
            tvInput.setText("36.");

        }else if(v.equals(insert37Button)){
            tvInput.setText("37.");

        }else if(v.equals(insert38Button)){
            tvInput.setText("38.");
        }else if(v.equals(b_back)){
            // The whole entry is cleared, not just its last character.
            if((tvInput.getText().length()) != 0) {
                tvInput.setText("");
            }
        }else if(v.equals(btnGoMenu)){
            // Menu and close both go back to AttTempActivity and finish this screen; the return
            // skips the resize at the end, since the screen is closing.
            Intent intent = new Intent(v.getContext(), AttTempActivity.class);
            startActivity(intent);
            finish();
            return;
        }else if(v.equals(b_close)){
            Intent intent = new Intent(v.getContext(), AttTempActivity.class);
            startActivity(intent);
            finish();
            return;
        }else if(v.equals(b_in)){
            // "등원" and "하원" are only two characters long, so pressing OK while either is shown
            // fails the four-character check and nothing is sent.
            tvInput.setText("등원");
        }else if(v.equals(b_out)) {
            tvInput.setText("하원");
        }else if(v.equals(b_ok)) {
            // Only text of at least four characters, such as "36.5", is sent; shorter text just
            // gets its size refreshed before returning.
            if( tvInput.getText() == null || tvInput.getText().equals("") ||
                    (tvInput.getText() != null && tvInput.getText().toString().length() < 4)){
                tvInput.setTextSize(TypedValue.COMPLEX_UNIT_SP,(tvInput.getText().equals("")) ? emptyTextSize : filledTextSize);
                return;
            }

            // The input is cleared right after the request starts, so the next entry begins empty
            // while the reply is still pending.
            proc((String) tvInput.getText());
            tvInput.setText("");
        }

        // Reached by every branch that did not return early, so the size always matches whether
        // the input is empty.
        tvInput.setTextSize(TypedValue.COMPLEX_UNIT_SP,(tvInput.getText().equals("")) ? emptyTextSize : filledTextSize);

    }

    /**
     * Nothing is sent when Utility.checkNetworkMsg reports false. The confirmation flag is reset
     * to "N" before each post; the request runs on AsyncTask's worker thread, and its reply comes
     * back on the UI thread through onPostExecute.
     */
    private void proc(String temperature) {

        if(!Utility.checkNetworkMsg(myContext))
            return;

        ATT_CONFIRM_YN = "N";
        new AttCheck().execute(temperature);
    }

    @Override
    public void onInit(int status) {
        // Speech happens only after a successful init; QUEUE_FLUSH drops anything queued before
        // this message.
        if (status == TextToSpeech.SUCCESS) {

            myTTS.speak(TTS_MSG, TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the speech engine created in onCreate.
        myTTS.shutdown();
    }

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event)
    {
        Intent intent = null;

        // Only the back key is acted on, by returning to AttTempActivity; every key, back
        // included, reports false, so none is marked as consumed.
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                intent = new Intent(getApplicationContext(), AttTempActivity.class);
                startActivity(intent);
                finish();
                return false;
        }

        return false;
    }

    /**
     * Turns the server reply into a map holding "flag" plus blank "membTypeMsg", "msg" and
     * "ttsMsg" entries. A false flag adds "resultMsg". A true flag starts AttTempActivity and
     * finishes this screen right here, before result runs. Text that is not a JSON object,
     * including the "" AttCheck returns after a network error, or an object without "flag", throws
     * JSONException and yields null.
     */
    private HashMap<String, Object> jsonParserList(String pRecvServerPage) {

        try {
            JSONObject json = new JSONObject(pRecvServerPage);
            HashMap<String, Object> map = new HashMap<>();

            map.put("flag", json.getBoolean("flag"));
            map.put("membTypeMsg", "");
            map.put("msg", "");
            map.put("ttsMsg", "");

            Log.i("==> ", json.toString());

            if ( !json.getBoolean("flag") ){
                map.put("resultMsg", json.getString("resultMsg"));
            }else{
                Intent i = new Intent(getApplicationContext(), AttTempActivity.class);
                startActivity(i);
                finish();
            }


            return map;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Picks the text for tvResult. A null map gives the unstable-connection notice. A true flag
     * gives the "msg" entry, which jsonParserList fills with "". A false flag wipes all stored
     * preferences, opens MainActivity and shows the login-information error.
     */
    private void result(HashMap<String, Object> map){
        String msg = "";

        if ( map == null ){
            // A reply that could not be read: the entry was not recorded.
            msg = "인터넷 상태가 불안정 합니다. 다시 시도해 주세요.";
        }else if ( (Boolean)map.get("flag") ){
            msg = String.valueOf(map.get("msg"));
            String ttsMsg = String.valueOf(map.get("ttsMsg"));
        }else{
            pref.removeAll();
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
            finish();
            msg = "로그인 정보가 정확하지 않습니다.";
        }

        final String finalMsg = msg;
        // Posting through a main-looper Handler with zero delay queues the text update on the UI
        // thread, so it runs after the current callback returns.
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed( new Runnable() {
            @Override
            public void run() {
                tvResult.setText(finalMsg);
            }
        }, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // A RESULT_FIRST_USER return carries a server reply in its "result" extra. It is handled
        // like AttCheck's reply, except that an unreadable one is ignored instead of showing the
        // connection notice.
        if (resultCode == RESULT_FIRST_USER)
        {
            HashMap<String, Object> map = jsonParserList(data.getStringExtra("result"));
            if ( map != null )
                result(map);
        }
    }

    /**
     * Posts one temperature; strings[0] is the text taken from tvInput when OK was pressed.
     */
    private class AttCheck extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... strings) {
            String result = "";
            HttpClient httpClient = getHttpClient();

            try {
                HttpPost httpPost = new HttpPost( "https://attendance.example/att/attTempChk.do" );
                ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

                // Form fields are the stored token (empty when none is saved), the temperature,
                // the kind from the Intent, and the member number and current time, each
                // AES-encoded by AES256Util.
                nameValuePair.add(new BasicNameValuePair("tokenKey", pref.getValue("tokenKey", "") ));
                nameValuePair.add(new BasicNameValuePair("temp", strings[0]));
                nameValuePair.add(new BasicNameValuePair("attKind", ATT_KIND));
                nameValuePair.add(new BasicNameValuePair("n", AES256Util.aesEncode(ATT_NO) ));
                nameValuePair.add(new BasicNameValuePair("c", AES256Util.aesEncode(Utility.getNow()) ));

                httpPost.setEntity( new UrlEncodedFormEntity(nameValuePair, HTTP.UTF_8) );

                HttpParams httpParameters = httpClient.getParams();
                // Both the connect and read timeouts are 3000 ms, so a slow connect or a stalled
                // read throws and ends in the catch below.
                HttpConnectionParams.setConnectionTimeout(httpParameters,3000);
                HttpConnectionParams.setSoTimeout(httpParameters, 3000);

                HttpResponse r = httpClient.execute(httpPost);
                BufferedReader in = new BufferedReader(new InputStreamReader(r
                        .getEntity().getContent(), "utf-8"));

                String line;

                // readLine strips line breaks, so the lines are joined with no separator; this is
                // harmless for a JSON body.
                while((line = in.readLine()) != null)
                {
                    result += line;
                }
                in.close();
                httpClient.getConnectionManager().shutdown();
            }catch (Exception e) {
                e.printStackTrace();
                httpClient.getConnectionManager().shutdown();
                return "";
            }

            return result;
        }

        @Override
        protected void onPostExecute (String result)
        {
            super.onPostExecute(result) ;

            result(jsonParserList(result));

        }
    }

    /**
     * Builds a fresh client for each post, using HTTP/1.1, UTF-8 content and a thread-safe
     * connection manager that serves http on port 80 and https on port 443. If that setup throws,
     * a default client is used instead. The caller shuts down the client's connection manager
     * after its one request.
     */
    private HttpClient getHttpClient() {
        HttpClient client = null;

        try {
            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http",
                    PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https",
                    SSLSocketFactory.getSocketFactory(), 443));
            ClientConnectionManager manager = new ThreadSafeClientConnManager(
                    params, registry);
            client = new DefaultHttpClient(manager, params);
        } catch (Exception e) {
            client = new DefaultHttpClient();
        }

        return client;
    }

}
