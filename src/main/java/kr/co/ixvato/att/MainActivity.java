/*
 * Login screen that exchanges a member id and password for a token and then hands off to
 * MenuActivity. onCreate skips the form entirely when a member id is already saved in
 * RbPreference. Otherwise the button starts login() on a worker thread while a progress dialog is
 * shown. That dialog is shared between a delayed TIME_OUT message on the UI-thread handler and
 * login(), and both dismiss it. login() posts the credentials with the Apache client below API 22
 * and with OkHttp from API 22 up, and parses a JSON reply. On success it stores the token fields
 * and opens the menu; any failure goes through showAlert, which moves the dialog onto the UI
 * thread.
 */
package kr.co.ixvato.att;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kr.co.ixvato.att.util.RbPreference;
import kr.co.ixvato.att.util.Utility;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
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
import org.json.JSONObject;

public class MainActivity extends Activity {
	
    /**
     * Message code the handler recognises. It is public and not final, so other code can read or
     * change it.
     */
    public static int TIME_OUT = 1001;
    private static final int ANDROID_API_LEVEL = Build.VERSION.SDK_INT;    // API 버전

    private NetworkInfo mobile = null;
    private NetworkInfo wifi = null;
    private ConnectivityManager manager = null;
    private RbPreference pref = null;
    public static Context mContext = null;
    Button login_but = null;
    
	EditText user = null;
	EditText user_password = null;
	ProgressDialog dialog = null; //사원정보를 가져오는 동안 보여줄 프로그래스 다이얼로그
	
	/**
	 * Built during activity construction on the main thread, so handleMessage runs there. TIME_OUT
	 * dismisses the progress dialog 2 s after login starts, whether or not the request has
	 * finished.
	 */
	Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == TIME_OUT){
            	dialog.dismiss();
            }
        }
    };

	@SuppressLint("ServiceCast")
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitleColor(Color.RED);
		setContentView(R.layout.login);
        mContext = this;
        pref = new RbPreference(this);
        manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        String versionName = Utility.getVersionName(mContext);

        TextView textView4 = findViewById(R.id.textView4);
        textView4.setText("샘플 출결서비스 v" + versionName);

        // 아이디가 이미 저장되어 있으면 로그인 생략
        String membId = pref.getValue("membId", "");

        // A saved id means an earlier successful login, so the form is skipped and the app goes
        // straight to MenuActivity.
        if(membId == null || membId.equals("")){
            // The result is ignored here; the click handler checks the network again before each
            // attempt.
            Utility.checkNetworkMsg(mContext);
            user = findViewById(R.id.membId);
            user_password = findViewById(R.id.password);
            login_but = findViewById(R.id.loginbutton);
            // An EditText never equals a String, so only a null view lookup takes these empty
            // branches, and then no listener is attached.
            if(user == null || user.equals("")){

            }else if(user_password == null || user_password.equals("")){

            }else{
                login_but.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //인터넷 연결 상태 확인
                        if(!Utility.checkNetworkMsg(mContext)){
                            return;
                        }

                        // StringUtils.isEmpty counts only null or "" as empty, so spaces pass this
                        // check and are trimmed later in login().
                        if (StringUtils.isEmpty(user.getText().toString()) || StringUtils.isEmpty(user_password.getText().toString())) {
                            showAlert("아이디와 비밀번호를 입력해 주세요.");
                        } else {
                            dialog = ProgressDialog.show(MainActivity.this,"","사용자 확인 중...",true);
                            // Schedules the dialog's dismissal so it does not stay up for longer
                            // than 2 s.
                            mHandler.sendEmptyMessageDelayed(TIME_OUT, 2000);
                            // The request runs off the main thread because Android throws
                            // NetworkOnMainThreadException for network calls made there.
                            new Thread(new Runnable() {
                                public void run() {
                                    login();
                                };
                            }).start();
                        }
                    }
                });
            }
        }else{
            Intent intent = new Intent(MainActivity.this,MenuActivity.class);
            startActivity(intent);
            finish();
        };
    }

    /**
     * Runs on the worker thread and sends trimmed credentials as form fields named membId and
     * password. It expects JSON with a boolean flag and, on success, tokenKey, compName and
     * priceType.
     */
    void login(){
        String resultTxt = "";
        String mem_id = user.getText().toString().trim();
        String mem_pwd = user_password.getText().toString().trim();
        HttpClient httpClient = null;

        try {
            // LOLLIPOP_MR1 is API 22, so devices on API 21 or lower use the Apache client path.
            if(ANDROID_API_LEVEL < Build.VERSION_CODES.LOLLIPOP_MR1){
                Log.i("LOGIN", "OLD");

                String url = "https://att.service.example/att/getTokenKey.do";
                ArrayList<NameValuePair> postParameters = new ArrayList<NameValuePair>();
                postParameters.add(new BasicNameValuePair("membId", mem_id));
                postParameters.add(new BasicNameValuePair("password", mem_pwd));

                httpClient = getHttpClient();
                HttpPost httpPost = new HttpPost(url);
                HttpEntity postEntity = new UrlEncodedFormEntity(postParameters, "UTF-8");
                httpPost.setEntity(postEntity);

                HttpParams httpParams = httpClient.getParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, 3000);   //  3초 커넥션 연결시간지정
                HttpConnectionParams.setSoTimeout(httpParams, 3000);            //  3초 통신시간지정

                HttpResponse httpResponse = httpClient.execute(httpPost);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "utf-8"));
                String line;
                // Lines are joined without separators, which leaves a JSON body parseable.
                while ((line = bufferedReader.readLine()) != null) {
                    resultTxt += line;
                }
                bufferedReader.close();
                // Releases the connection manager on success; the catch block does the same when
                // an exception occurs after the client was created.
                httpClient.getConnectionManager().shutdown();
            }else{
                Log.i("LOGIN", "NEW");
                // A new client for each login, with OkHttp's default timeouts rather than the 3 s
                // ones used on the other path.
                OkHttpClient client = new OkHttpClient();
                Map<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("membId",mem_id);
                paramMap.put("password",mem_pwd);

                String reqUrl = "https://att9.service.example/att/getTokenKey.do";
                Request request;
                FormBody.Builder bodyBuilder = new FormBody.Builder();

                // HashMap order is unspecified, so the form fields may be sent in either order.
                Iterator<Map.Entry<String, String>> entries = paramMap.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<String, String> entry = entries.next();
                    bodyBuilder.add(entry.getKey(), entry.getValue());
                }

                FormBody body = bodyBuilder.build();
                request = new Request.Builder()
                        .url(reqUrl)
                        .post(body)
                        .build();
                Response response = client.newCall(request).execute();
                // execute() does not throw on an error status, so a non-2xx body is still parsed
                // and fails in JSONObject if it is not JSON.
                resultTxt = response.body().string();
            }

            // 다이얼로그 종료는 UI 스레드에서 처리
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            });

            // 리턴데이터 JSON 파싱
            JSONObject json = new JSONObject(resultTxt); //json형태로 바꿈
            // A missing flag makes getBoolean throw, which leads to the catch block and the same
            // alert.
            if(!json.getBoolean("flag")) {
                showAlert("로그인 정보가 올바르지 않습니다.");
            } else {
                // 로그인 성공 후 저장
                pref.put("membId", mem_id);
                // getString throws if a key is absent, which also ends in the catch block.
                pref.put("tokenKey", json.getString("tokenKey"));
                pref.put("compName", json.getString("compName"));
                pref.put("priceType", json.getString("priceType"));

                // 로그인 성공 하면..
                Intent intent = new Intent(MainActivity.this,MenuActivity.class);
                startActivity(intent);
                // Finishing removes the login screen so Back does not return to it.
                finish();
            }
        }catch (Exception e) {
            e.printStackTrace();
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
                httpClient = null;
            }
            showAlert("로그인 정보가 올바르지 않습니다.");
        }
	}
	
	
	/**
	 * Builds an HTTP/1.1 client with UTF-8 content, plain sockets on port 80 and the default SSL
	 * factory on 443, pooled through a thread-safe connection manager.
	 */
	private HttpClient getHttpClient() {
	    try {
			HttpParams httpParams = new BasicHttpParams();
			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
			SchemeRegistry tempRegistry = new SchemeRegistry();
			tempRegistry.register(
		        new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			tempRegistry.register(
		        new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			ClientConnectionManager clientConnectionManager = 
					new ThreadSafeClientConnManager(httpParams, tempRegistry);
	        return new DefaultHttpClient(clientConnectionManager, httpParams);
	    } catch (Exception e) {            
	        // If building the configured client throws, a default client is returned so login can
	        // still be attempted.
	        return new DefaultHttpClient();
	    }
	}
	
	
	
	/**
	 * Safe to call from the worker thread because the dialog is built on the UI thread. It can
	 * only be closed with OK, and AlertDialog buttons dismiss by default.
	 */
	public void showAlert(final String msg) {
    	runOnUiThread(new Runnable() {
            public void run() {
        		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        		builder.setTitle("알림");
        		builder.setMessage(msg)
        		   .setCancelable(false)
        		   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
        			   public void onClick(DialogInterface dialog, int whichButton) {
        			   }
        		   });
        		AlertDialog alert = builder.create();
        		alert.show();
            }
        });
    }
}
