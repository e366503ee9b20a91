/*
 * Runs a kiosk screen where a member types a number on a keypad, optionally marks it as 등원, 하원, 외출
 * (GO) or 복귀 (BA), and a front-camera photo is taken and uploaded with that number. onResume opens
 * the front camera and builds the preview, and the capture buttons trigger takePicture. The
 * picture callback rotates and saves the JPEG, then proc starts the AttCheck task, which posts the
 * photo and fields to the server. The JSON reply is parsed into a message that is shown for five
 * seconds and spoken through TextToSpeech, or it leads to a name confirmation dialog or a lesson
 * picker activity whose result goes through the same parsing. The static fields PHOTO_PATH,
 * LAST_EVENT_KIND and ATT_CONFIRM_YN carry the last capture into a confirmation resend, and
 * PROC_STATUS blocks new input while an upload is running.
 */
package kr.co.ixvato.att;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kr.co.ixvato.att.util.AES256Util;
import kr.co.ixvato.att.util.RbPreference;
import kr.co.ixvato.att.util.Utility;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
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

public class AttCameraActivity extends Activity implements View.OnClickListener, TextToSpeech.OnInitListener {
    /**
     * Photo directory on the shared external storage. On API 29 and above, onResume replaces it
     * with the app-specific pictures directory before any capture, and getOutputMediaFile reads it
     * each time, so this must be set before the first picture is saved.
     */
    private static String StoragePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AttendApp/"; // API 29 미만에서 사용
    private static final String DOMAIN = "att.academy.example";
    private static final String DOMAIN_NEW = "att.academy.example";

    private RbPreference pref = null;

    private Camera mCamera;
    private CamPreview mPreview;
    private Camera.PictureCallback mPicture;
    private Button capture;
    private Context myContext;
    private LinearLayout cameraPreview;
    private LinearLayout cameraPadding;

    /**
     * Path of the last saved photo, kept so that the confirmation resend in jsonParserList can
     * upload the same file again without taking a new picture.
     */
    private static String PHOTO_PATH = "";
    private String DISPLAY_CODE = "";
    private String MODEL_CODE = "";
    /**
     * Sent as attConfirmYn. proc resets it to "N" for each new capture, and the "예" answer of the
     * name confirmation dialog sets it to "Y" just before resending.
     */
    private static String ATT_CONFIRM_YN = "N";
    private static String VERSION;

    /**
     * Index from findFrontFacingCamera, or -1 when no usable front camera was found, in which case
     * onResume finishes the activity.
     */
    private int mCurrentCameraId;

    /**
     * Written by AttCheck.doInBackground on a background thread and read by the confirmation
     * dialog on the UI thread.
     */
    private static String LAST_EVENT_KIND = "";

    private View decorView;
    private int uiOption;

    private Button digitButton1, digitButton2, digitButton3, digitButton4, digitButton5, digitButton6, digitButton7, digitButton8, digitButton9, digitButton0;
    private Button b_back, b_in, b_out, b_ok, btnGoMenu, btnInOut, b_backhome, b_goout;
    private TextView tvInput, tvResult;
    private TextToSpeech myTTS;

    // 처리 중 여부
    private Boolean PROC_STATUS = false;
    private static final int ANDROID_API_LEVEL = Build.VERSION.SDK_INT;

    private String GO_BACK_BTN_TEXT = ""; // 외출(GO)/복귀(BA) 버튼 구분값

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_att_cam);

        // Keeps the screen on while this kiosk screen is shown. onResume adds the same flag again
        // each time the activity comes back.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        /* 이하 FullScreen 모드 구현 시*/
        decorView = getWindow().getDecorView();
        // The immersive-sticky flag lets the hidden navigation and status bars reappear only
        // briefly on a swipe, so the screen stays full-screen.
        uiOption = getWindow().getDecorView().getSystemUiVisibility();
        uiOption |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        uiOption |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        uiOption |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOption);

        // This activity is its own OnInitListener. onInit does nothing, so speak calls made before
        // the engine is ready may produce no sound.
        this.myTTS = new TextToSpeech(this, this);

        pref = new RbPreference(this);

        // Kept in a static field because AttCheck sends it as the version form field with every
        // upload.
        VERSION = String.valueOf(Utility.getAppVersion(this));

        TextView tvCompName = findViewById(R.id.compName);
        tvCompName.setText(pref.getValue("compName", ""));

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

        b_back = findViewById(R.id.button_back);
        b_back.setOnClickListener(this);

        // b_in and b_out only put 등원 or 하원 into the input field. The member number is then typed
        // after that prefix, for example 등원12345.
        b_in = findViewById(R.id.button_in);
        b_in.setOnClickListener(this);

        b_out = findViewById(R.id.button_out);
        b_out.setOnClickListener(this);

        // The listener set here for b_ok is replaced in initialize, as are the ones for b_goout
        // and b_backhome below, so taps on these three buttons reach captureListener once onResume
        // has run.
        b_ok = findViewById(R.id.button_ok);
        b_ok.setOnClickListener(this);

        tvInput = findViewById(R.id.text_input);
        tvResult = findViewById(R.id.text_result);

        /* 버튼 이벤트 */
        btnGoMenu = findViewById(R.id.btnGoMenu);
        btnGoMenu.setOnClickListener(this);

        btnInOut = findViewById(R.id.btnInOut);
        btnInOut.setOnClickListener(new OnBtnInOutClick());

        b_goout = findViewById(R.id.button_goout_ca);
        b_goout.setOnClickListener(this);

        b_backhome = findViewById(R.id.button_backhome_ca);
        b_backhome.setOnClickListener(this);

        // The go-out and return row keeps its layout visibility until the server check finishes.
        // It is then set to VISIBLE or GONE on the UI thread.
        final LinearLayout buttonBox2 = findViewById(R.id.button_box2);
        // 외출/복귀 버튼 표시 여부 체크
        try {
            // The check does blocking network I/O, so it runs on a new thread, because Android
            // rejects network calls made on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final boolean chk = checkGoBackBtn();

                    runOnUiThread(new Runnable() { // 화면에 실제 출력하여 보여주는 메소드
                        @Override
                        public void run() {
                            if (chk) {
                                buttonBox2.setVisibility(View.VISIBLE);
                            } else {
                                buttonBox2.setVisibility(View.GONE);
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
     * Asks the server whether the go-out and return buttons should be offered, and blocks until
     * the reply arrives or fails. It returns true only when the JSON has flag true and goBackYn
     * equal to the string "true". Any exception, including a timeout, a non-JSON body or a missing
     * key, is caught and gives false.
     */
    boolean checkGoBackBtn() {
        boolean flag = false;
        String jsonString = "";
        HttpClient client = null;

        try {
            // Devices below API 22 use the Apache HttpClient from getHttpClient with 3000 ms
            // connect and read timeouts. Newer devices use OkHttp with its default timeouts.
            if (ANDROID_API_LEVEL < Build.VERSION_CODES.LOLLIPOP_MR1) { // API 22 미만
                client = getHttpClient();
                ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                params.add(new BasicNameValuePair("tokenKey", pref.getValue("tokenKey", "")));
                // The c field carries the current time from Utility.getNow, encrypted with
                // AES256Util, and it is sent on every server request in this class.
                params.add(new BasicNameValuePair("c", AES256Util.aesEncode(Utility.getNow())));
                HttpPost m_Post = new HttpPost("https://att.academy.example/att/attGoBackChk.do");
                m_Post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                HttpParams httpParams = client.getParams();// set Timeout
                HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                HttpConnectionParams.setSoTimeout(httpParams, 3000);
                HttpResponse response = client.execute(m_Post);
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "utf-8"));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    jsonString += line;
                }
                reader.close();
                // The Apache client is shut down here after a successful read. The catch block
                // below shuts it down when the request fails.
                client.getConnectionManager().shutdown();
            } else { // API 22 이상
                Log.i("LOGIN", "NEW");
                Map<String, String> data = new HashMap<>();
                data.put("tokenKey", pref.getValue("tokenKey", ""));
                data.put("c", AES256Util.aesEncode(Utility.getNow()));
                FormBody.Builder builder = new FormBody.Builder();

                for (Map.Entry<String, String> entry : data.entrySet())
                    builder.add(entry.getKey(), entry.getValue());

                RequestBody formBody = builder.build();

                OkHttpClient okHttpClient = new OkHttpClient();
                Request request = new Request.Builder()
                        .url("https://att9.academy.example/att/attGoBackChk.do")
                        .post(formBody)
                        .build();

                // HTTP 호출 및 응답
                okhttp3.Response response = okHttpClient.newCall(request).execute();
                jsonString = response.body().string();
            }

            runOnUiThread(new Runnable() { // 화면에 실제 출력하여 보여주는 메소드
                @Override
                public void run() {
                }
            });

            JSONObject jObject = new JSONObject(jsonString);
            flag = jObject.getBoolean("flag");

            // getString throws when goBackYn is absent, and the catch then returns false. The
            // comparison is against the text "true", not a JSON boolean.
            if (flag && jObject.getString("goBackYn").equals("true")) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the connection manager is shut down here.
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
            return false;
        }
    }

    /**
     * Returns the index of the first camera whose CameraInfo faces the front, or -1 when there is
     * none. For example, with a back camera at 0 and a front camera at 1 it returns 1. It reads
     * myContext, so it must run after onResume has assigned it.
     */
    private int findFrontFacingCamera() {

        // On models whose name contains TS-122, the camera2 list is examined, but this branch
        // returns -1 on every path, so onResume shows the no-front-camera toast and finishes.
        if (Build.MODEL.indexOf("TS-122") > -1) {

            android.hardware.camera2.CameraManager cameraManager = (android.hardware.camera2.CameraManager) myContext.getSystemService(Context.CAMERA_SERVICE);
            try {
                if (cameraManager != null) {
                    for (String cameraId : cameraManager.getCameraIdList()) {
                        android.hardware.camera2.CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
                        Integer cOrientation = cameraCharacteristics.get(android.hardware.camera2.CameraCharacteristics.LENS_FACING);

                        if (cOrientation != null && cOrientation == android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK) {
                            return -1;
                        }
                    }
                }
            } catch (android.hardware.camera2.CameraAccessException cae) {
                cae.printStackTrace();
            }

            return -1;

        } else {
            int cameraId = -1;
            int numberOfCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = i;
                    break;
                }
            }
            return cameraId;
        }
    }

    /**
     * Builds the callback that receives the JPEG bytes from takePicture. It saves a rotated copy,
     * records the device codes and the photo path, starts the upload and hands the camera back to
     * the preview.
     */
    private Camera.PictureCallback getPictureCallback() {
        return new Camera.PictureCallback() {

            @Override
            public void onPictureTaken(byte[] data, Camera camera) {

                // The file name uses the raw keypad text, including any 등원 or 하원 prefix but never
                // the GO or BA prefix, which is only added when proc is called.
                File pictureFile = getOutputMediaFile(tvInput.getText().toString());
                if (pictureFile == null) {
                    Log.d("AttendApp", "pictureFile is null");

                    return;
                }

                try {
                    Bitmap realImage = BitmapFactory.decodeByteArray(data, 0, data.length);

                    Camera.CameraInfo info =
                            new Camera.CameraInfo();
                    Camera.getCameraInfo(mCurrentCameraId, info);

                    final Display display = ((Activity) myContext).getWindowManager().getDefaultDisplay();
                    int rotation = display.getRotation();

                    int width = display.getWidth();
                    int height = display.getHeight();

                    // The display's rotation is measured from the device's natural orientation, so
                    // on a device whose natural orientation is landscape it is shifted one step to
                    // match a portrait-first device. For example, ROTATION_0 with a 1280x800
                    // display is treated as ROTATION_90 and maps to degree 0.
                    if (rotation == Surface.ROTATION_0 && width > height) {
                        rotation = Surface.ROTATION_90;
                    } else if (rotation == Surface.ROTATION_90 && height > width) {
                        rotation = Surface.ROTATION_180;
                    } else if (rotation == Surface.ROTATION_180 && width > height) {
                        rotation = Surface.ROTATION_270;
                    } else if (rotation == Surface.ROTATION_270 && height > width) {
                        rotation = Surface.ROTATION_0;
                    }

                    int degree = 0;
                    int modelDegree = 0;

                    // Maps the corrected rotation to the angle used on the saved image. ROTATION_0
                    // gives 270, ROTATION_180 gives 90, ROTATION_270 gives 180, and ROTATION_90
                    // falls to the default of 0.
                    if (rotation == Surface.ROTATION_0) {
                        degree = 270;
                    } else if (rotation == Surface.ROTATION_180) {
                        degree = 90;
                    } else if (rotation == Surface.ROTATION_270) {
                        degree = 180;
                    } else {
                        degree = 0;
                    }

                    Bitmap rotatedBitmap = rotate(realImage, degree);

                    // These values are captured at picture time and sent as displayCode and
                    // modelCode with the upload.
                    DISPLAY_CODE = android.os.Build.DISPLAY;
                    MODEL_CODE = android.os.Build.MODEL;
                    Log.i("LOG -1", android.os.Build.DISPLAY);
                    // 특정 기기는 별도 회전 각도 적용
                    if (
                            (android.os.Build.DISPLAY.indexOf("LMY47V") > -1 && android.os.Build.DISPLAY.indexOf("T280XXU0AP") < 0) ||
                                    android.os.Build.DISPLAY.indexOf("muPAD_7M.KOR_20160607") > -1 ||
                                    android.os.Build.MODEL.indexOf("legend") > -1 ||
                                    (android.os.Build.DISPLAY.indexOf("ST-PAD2_R20160108") > -1)
                            ) {

                        // For the listed builds and models, the rotation is applied again to the
                        // unrotated image, using an angle 180 degrees from the one above. For
                        // example, ROTATION_0 gives 90 instead of 270, and ROTATION_90 gives 180
                        // instead of 0.
                        if (rotation == Surface.ROTATION_0) {
                            modelDegree = 90;
                        } else if (rotation == Surface.ROTATION_180) {
                            modelDegree = 270;
                        } else if (rotation == Surface.ROTATION_270) {
                            modelDegree = 0;
                        } else {
                            modelDegree = 180;
                        }

                        rotatedBitmap = rotate(realImage, modelDegree);
                    }

                    FileOutputStream fos = new FileOutputStream(pictureFile);
                    // Quality 100 keeps the JPEG at maximum quality, and the file is overwritten
                    // if a file with the same name already exists.
                    rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.close();
                } catch (IOException e) {
                }
                PHOTO_PATH = pictureFile.getPath();

                // 외출/복귀 구분 접두어 추가
                proc(GO_BACK_BTN_TEXT + tvInput.getText(), pictureFile.getPath());

                tvInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, (tvInput.getText().equals("") ? 35 : 70));
                // takePicture stops the camera preview, so the camera is passed back to CamPreview
                // here after each capture.
                mPreview.refreshCamera(mCamera);
            }
        };
    }

    /**
     * Returns a new bitmap rotated by degree around its origin. createBitmap with the matrix also
     * offsets the result so that it fits, so a 640x480 image rotated by 90 or 270 becomes 480x640.
     * The true argument turns on filtering for the resampling.
     */
    public static Bitmap rotate(Bitmap src, int degree) {

        int w = src.getWidth();
        int h = src.getHeight();

        Matrix mtx = new Matrix();
        mtx.postRotate(degree);

        return Bitmap.createBitmap(src, 0, 0, w, h, mtx, true);
    }

    /**
     * Creates StoragePath if needed and returns a file named by the current second and the scan
     * text, such as yyyyMMdd_HHmmss_12345.jpg. It returns null only when the directory is missing
     * and cannot be created. Two captures in the same second with the same text get the same name.
     */
    private static File getOutputMediaFile(String scanType) {
        File mediaStorageDir = new File(StoragePath);
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("tongji", "Fail to make directory [AttendApp]");
                return null;
            }
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return new File(mediaStorageDir.getPath() + File.separator + timeStamp + "_" + scanType + ".jpg");
    }

    /**
     * Check if this device has a camera
     */
    private boolean hasCamera(Context context) {
        // Returns true when the device reports a camera through either the FEATURE_CAMERA or the
        // FEATURE_CAMERA_ANY feature check.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return true;
        } else if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 버전 체크
        Utility.versionCheck(this, this);

        // 화면 항상 켜놓기, 화면 켜짐 유지
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // myContext is first assigned here, not in onCreate. The dialogs, initialize and the
        // picture callback all depend on this happening before they run.
        myContext = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Log.i("ver", Build.VERSION.SDK_INT + "");
            StoragePath = myContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        }

        // initialize runs on every resume because onPause removes the preview view and sets
        // mPreview to null.
        initialize();

        if (!hasCamera(myContext)) {
            Toast.makeText(myContext, "Sorry, your phone does not have a camera!", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // mCamera is null on the first start and after each onPause, so the front camera is opened
        // again here. The picture callback is built before the camera is handed to the preview.
        if (mCamera == null) {
            // if the front facing camera does not exist
            if (mCurrentCameraId < 0) {
                Toast.makeText(this, "No front facing camera found.", Toast.LENGTH_LONG).show();
                finish();
            } else {
                mCamera = Camera.open(mCurrentCameraId);
                mPicture = getPictureCallback();
                mPreview.refreshCamera(mCamera);
            }
        }
    }

    /**
     * Finds the front camera, gives the padding view a width of 1 in either rotation, paints both
     * containers black, and adds a fresh CamPreview built while mCamera is still null. It also
     * routes the three capture buttons to captureListener.
     */
    public void initialize() {

        mCurrentCameraId = findFrontFacingCamera();

        cameraPreview = findViewById(R.id.camera_preview);
        cameraPadding = findViewById(R.id.camera_padding);

        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) cameraPreview.getLayoutParams();
        LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams) cameraPadding.getLayoutParams();

        int rotation = ((Activity) myContext).getWindowManager().getDefaultDisplay().getRotation();

        WindowManager myWindowManager = ((WindowManager) myContext.getSystemService(Context.WINDOW_SERVICE));

        final Display myDisplay = myWindowManager.getDefaultDisplay();

        int myWidth = myDisplay.getWidth();
        int myHeight = myDisplay.getHeight();

        if (rotation == Surface.ROTATION_0) {
            param2.width = 1;
        } else {
            param2.width = 1;
        }

        cameraPadding.setLayoutParams(param2);
        cameraPadding.setBackgroundColor(Color.BLACK);

        cameraPreview.setBackgroundColor(Color.BLACK);
        cameraPreview.setLayoutParams(param);

        mPreview = new CamPreview(myContext, mCamera);
        cameraPreview.addView(mPreview);

        capture = findViewById(R.id.button_ok);
        capture.setOnClickListener(captureListener);

        capture = findViewById(R.id.button_goout_ca); // 외출 버튼
        capture.setOnClickListener(captureListener);

        capture = findViewById(R.id.button_backhome_ca); // 복귀 버튼
        capture.setOnClickListener(captureListener);

    }

    /**
     * Handles the three capture buttons. Taps are ignored while PROC_STATUS is true. Input that is
     * empty, or only 등원 or 하원 with no number, is not sent and only resizes the text. Any other
     * input sets the busy flag and takes a picture, whose callback does the rest.
     */
    View.OnClickListener captureListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.equals(b_ok) || v.equals(b_goout) || v.equals(b_backhome)) {
                // The GO or BA prefix is stored before the busy check. For b_ok it keeps whatever
                // value it had, which onClick resets to "" on each keypad tap.
                if (v.equals(b_goout)) {
                    GO_BACK_BTN_TEXT = "GO";
                }
                if (v.equals(b_backhome)) {
                    GO_BACK_BTN_TEXT = "BA";
                }

                if (PROC_STATUS == true) {
                    Log.i("LOG", "Already running...");
                    return;
                }

                if (tvInput.getText() == null || tvInput.getText().equals("") ||
                        tvInput.getText().equals("등원") ||
                        tvInput.getText().equals("하원")) {

                    // The text size is set in DIP units here, 35 when empty and 80 otherwise,
                    // while the other paths use SP units with 70.
                    tvInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (tvInput.getText().equals("") ? 35 : 80));
                    tvResult.setText("");
                } else {
                    // The flag is set before takePicture so that a second tap during the capture
                    // and upload is ignored. onPostExecute clears it, and so does proc when there
                    // is no network.
                    PROC_STATUS = true;

                    tvResult.setText("조회 중 ...");
                    mCamera.takePicture(null, null, mPicture);
                }
            }
        }
    };

    /**
     * Stops and releases the camera so other apps can use it while this screen is paused, then
     * removes the preview view. Setting both fields to null makes onResume open and build them
     * again.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();

            // Important: call release() to release the camera for use by
            // other
            // applications. Applications should release the camera immediately
            // during onPause() and re-open() it during onResume()).
            mCamera.release();

            mCamera = null;
        }
        cameraPreview.removeView(mPreview);
        mPreview = null;

    }

    @Override
    protected void onPause() {
        super.onPause();

        releaseCamera();
    }

    /**
     * Handles the keypad and the menu button through this activity. Each tap first clears the GO
     * or BA prefix. The menu dialog is handled before the busy check, so it still opens during an
     * upload, but every other key is ignored while PROC_STATUS is true.
     */
    @Override
    public void onClick(View v) {
/*
외출/복귀 버튼 사용 시 요청값은 'GO'/'BA' + 입력된 고유번호 (예:GO12345) 로 전송
*/
        GO_BACK_BTN_TEXT = "";

        if (v.equals(btnGoMenu)) {
            AlertDialog.Builder bld = new AlertDialog.Builder(myContext);
            bld.setTitle("확인");
            bld.setMessage("메뉴로 돌아 가시겠습니까?");

            bld.setCancelable(false);
            bld.setPositiveButton("예", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(myContext, MenuActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
            bld.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = bld.create();
            alert.show();

            return;
        }

        if (PROC_STATUS == true) {
            Log.i("LOG", "Already running ...");

            return;
        }

        // Each digit is appended to the current text, so 등원 followed by 1, 2 and 3 gives 등원123.
        if (v.equals(digitButton1)) {
            tvInput.setText(tvInput.getText() + "1");
        } else if (v.equals(digitButton2)) {
            tvInput.setText(tvInput.getText() + "2");
        } else if (v.equals(digitButton3)) {
            tvInput.setText(tvInput.getText() + "3");
        } else if (v.equals(digitButton4)) {
            tvInput.setText(tvInput.getText() + "4");
        } else if (v.equals(digitButton5)) {
            tvInput.setText(tvInput.getText() + "5");
        } else if (v.equals(digitButton6)) {
            tvInput.setText(tvInput.getText() + "6");
        } else if (v.equals(digitButton7)) {
            tvInput.setText(tvInput.getText() + "7");
        } else if (v.equals(digitButton8)) {
            tvInput.setText(tvInput.getText() + "8");
        } else if (v.equals(digitButton9)) {
            tvInput.setText(tvInput.getText() + "9");
        } else if (v.equals(digitButton0)) {
            tvInput.setText(tvInput.getText() + "0");
        } else if (v.equals(b_back)) {
            if (tvInput.getText().length() != 0) {
                tvInput.setText("");
            }
        } else if (v.equals(btnGoMenu)) {

            AlertDialog.Builder bld = new AlertDialog.Builder(myContext);
            bld.setTitle("확인");
            bld.setMessage("메뉴로 돌아 가시겠습니까?");

            bld.setCancelable(false);
            bld.setPositiveButton("예", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    Intent intent = new Intent(myContext, MenuActivity.class);
                    startActivity(intent);
                    finish();

                }
            });
            bld.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = bld.create();
            alert.show();

            return;
        } else if (v.equals(b_in)) {
            tvInput.setText("등원");
        } else if (v.equals(b_out)) {
            tvInput.setText("하원");
        } else if (v.equals(b_ok)) {
            tvResult.setText("");

            if (tvInput.getText() == null || tvInput.getText().equals("") ||
                    tvInput.getText().equals("등원") ||
                    tvInput.getText().equals("하원")) {

                tvInput.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (tvInput.getText().equals("") ? 35 : 80));

                return;
            }
        } else if (v.equals(b_goout)) { // 외출 버튼
            tvResult.setText("");

            if (tvInput.getText() == null || tvInput.getText().equals("")) {

                tvInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, (tvInput.getText().equals("") ? 35 : 70));

                return;
            }

            GO_BACK_BTN_TEXT = "GO";
        } else if (v.equals(b_backhome)) { // 복귀 버튼
            tvResult.setText("");
            if (tvInput.getText() == null || tvInput.getText().equals("")) {

                tvInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, (tvInput.getText().equals("") ? 35 : 70));

                return;
            }

            GO_BACK_BTN_TEXT = "BA";
        }

        // Text of any length is shown at 70 SP, and an empty field goes back to 35 SP.
        tvInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, (tvInput.getText().equals("") ? 35 : 70));
    }

    /**
     * The upload is skipped when Utility.checkNetworkMsg reports no network, and the busy flag is
     * cleared so the keypad and capture buttons work again. Every new capture starts as
     * unconfirmed.
     */
    private void proc(String attInfoText, String pictureFilePath) {
        if (Utility.checkNetworkMsg(myContext) == false) {
            PROC_STATUS = false;
            return;
        }

        // Resets the confirmation flag so that a fresh capture is never sent as already confirmed.
        ATT_CONFIRM_YN = "N";

        new AttCheck().execute(attInfoText, pictureFilePath);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the TextToSpeech engine created in onCreate.
        myTTS.shutdown();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back shows the same confirmation dialog as the menu button. On "예" it starts
        // MenuActivity and finishes this screen, and "취소" closes the dialog.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                AlertDialog.Builder bld = new AlertDialog.Builder(myContext);
                bld.setTitle("확인");
                bld.setMessage("메뉴로 돌아 가시겠습니까?");

                bld.setCancelable(false);
                bld.setPositiveButton("예", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getApplicationContext(), MenuActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
                bld.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = bld.create();
                alert.show();

                break;
            }
        }

        return false;
    }

    /**
     * Turns a server reply into a map with flag, msg and ttsMsg for result, and it may also start
     * a follow-up step. The keys membTypeMsg, msg and ttsMsg default to "", so when a confirmation
     * dialog or the lesson picker is started, result receives flag true with empty text. It
     * returns null when the reply is not JSON or a required key is missing, for example when the
     * upload returned "".
     */
    private HashMap<String, Object> jsonParserList(String data) {
        try {
            JSONObject json = new JSONObject(data);

            HashMap<String, Object> result = new HashMap<String, Object>();
            result.put("flag", json.getBoolean("flag"));

            result.put("membTypeMsg", "");
            result.put("msg", "");
            result.put("ttsMsg", "");

            if (!json.getBoolean("flag")) {
                result.put("resultMsg", json.getString("resultMsg"));
            } else {
                // attRechkYn equal to Y means the server wants the member to confirm their name.
                // Choosing "예" resends with attConfirmYn Y, using the stored event prefix plus the
                // attNo from the server and the same photo, for example 하원 with 12345 gives
                // 하원12345.
                if (json.has("attRechkYn") && json.getString("attRechkYn").equals("Y")) {
                    final String attNo = json.getString("attNo");
                    // 이름 출력 후 본인 확인
                    AlertDialog.Builder alert_confirm = new AlertDialog.Builder(myContext);
                    alert_confirm.setTitle("확인");
                    alert_confirm.setMessage("[" + json.getString("studName") + "]님이 맞습니까?");

                    alert_confirm.setPositiveButton("예", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                ATT_CONFIRM_YN = "Y";
                                new AttCheck().execute(LAST_EVENT_KIND + attNo, PHOTO_PATH);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    alert_confirm.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Choosing "아니오" only clears the input, and nothing is resent.
                            tvInput.setText("");
                        }
                    });
                    alert_confirm.show();
                } else {
                    // When lessonListYn is Y, the lesson list JSON is passed to
                    // AttLessonPopActivity. Its reply comes back through onActivityResult and is
                    // parsed by this method again.
                    if (json.getString("lessonListYn").equals("Y")) {
                        JSONArray jsonArray = json.getJSONArray("lessonList");

                        Intent intent = new Intent(this, AttLessonPopActivity.class);
                        intent.putExtra("seq", json.getString("seq"));
                        intent.putExtra("attNo", json.getString("attNo"));
                        intent.putExtra("jsonLessonList", jsonArray.toString());

                        startActivityForResult(intent, 0);
                    } else {
                        result.put("msg", json.getString("msg"));
                        result.put("ttsMsg", json.getString("ttsMsg"));
                    }
                }
            }

            return result;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Picks the text to show and speak, then shows it for five seconds. A null map gives the
     * unstable-network text. flag=true uses the server msg and ttsMsg.
     */
    private void result(HashMap<String, Object> result) {
        String resultMsg = "";
        String ttsMsg = "";

        // A reply that could not be read shows and speaks the unstable-network text. flag=false
        // shows and speaks the fixed login-error text; the server's resultMsg is not used here.
        if (result == null) {
            resultMsg = "인터넷 상태가 불안정 합니다. 다시 시도해 주세요.";
            ttsMsg = "인터넷 상태가 불안정 합니다. 다시 시도해 주세요.";
        } else if ((boolean) result.get("flag")) {
            resultMsg = String.valueOf(result.get("msg"));
            ttsMsg = String.valueOf(result.get("ttsMsg"));
        } else {
            resultMsg = "로그인 정보가 정확하지 않습니다.";
            ttsMsg = "로그인 정보가 정확하지 않습니다.";
        }

        // QUEUE_FLUSH drops any message still being spoken, so only the newest result is heard.
        myTTS.speak(ttsMsg, TextToSpeech.QUEUE_FLUSH, null);

        if (this.handlerGb == null) {
            this.handlerGb = new Handler(Looper.getMainLooper());
        }

        // Removing earlier callbacks cancels the pending clear from a previous result, so the new
        // message stays the full 5000 ms instead of being wiped early.
        this.handlerGb.removeCallbacksAndMessages(null);

        final String finalMsg = resultMsg;
        this.handlerGb.post(new Runnable() {
            @Override
            public void run() {
                tvResult.setText(finalMsg);
            }
        });

        this.handlerGb.postDelayed(new Runnable() {
            @Override
            public void run() {
                tvResult.setText("");
            }
        }, 5000);


    }

    /**
     * Created lazily on the main looper by result and reused, so later calls can cancel the
     * callbacks it still holds.
     */
    private Handler handlerGb = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_FIRST_USER from the lesson picker is handled, and its result extra holds a
        // server reply in the same JSON form as an upload reply.
        if (resultCode == RESULT_FIRST_USER) {
            result(jsonParserList(data.getStringExtra("result")));
        }
    }

    @Override
    public void onInit(int status) {
    }

    /**
     * Offers 등원 and 하원 in a list dialog, and the choice replaces the whole input text.
     */
    private class OnBtnInOutClick implements View.OnClickListener {
        private final CharSequence[] items = {"등원", "하원"};

        @Override
        public void onClick(View v) {

            AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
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

    /**
     * Uploads a capture off the main thread. The first argument is the member text, possibly with
     * a 등원, 하원, GO or BA prefix, and the second is the photo path. The server reply text, or "" on
     * any failure, goes to onPostExecute on the UI thread.
     */
    private class AttCheck extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            tvResult.setText("조회 중 ...");
        }

        @Override
        protected String doInBackground(String... data) {
            String eventKind = "";
            String result = "";

            if (data == null) {
                data[0] = "";
            }

            // This holds the prefix of the last event (등원, 하원, GO or BA). The confirmation resend in
            // jsonParserList prepends it to attNo.
            LAST_EVENT_KIND = "";

            // The prefix is removed with replaceAll and mapped to the event kind, so GO12345
            // becomes attNo 12345 with eventKind G. Text without a known prefix is sent as is,
            // with an empty eventKind.
            if (data[0].startsWith("등원")) {
                data[0] = data[0].replaceAll("등원", "");
                eventKind = "I"; // I: 등원, O: 하원, G: 외출, B: 복귀
                LAST_EVENT_KIND = "등원";
            } else if (data[0].startsWith("하원")) {
                data[0] = data[0].replaceAll("하원", "");
                eventKind = "O";
                LAST_EVENT_KIND = "하원";
            } else if (data[0].startsWith("GO")) {
                data[0] = data[0].replaceAll("GO", "");
                eventKind = "G";
                LAST_EVENT_KIND = "GO";
            } else if (data[0].startsWith("BA")) {
                data[0] = data[0].replaceAll("BA", "");
                eventKind = "B";
                LAST_EVENT_KIND = "BA";
            }

            // The token saved in preferences identifies the login for this upload. If it is
            // missing, "" is sent.
            String tokenKey = pref.getValue("tokenKey", "");

            try {
                Log.i("api ver", "" + Build.VERSION.SDK_INT);

                FileBody fileBody = new FileBody(new File(data[1]));
                // 구버전 방식 요청 엔티티 (전송에는 사용하지 않음)
                MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                multipartEntity.addPart("file1", fileBody);
                multipartEntity.addPart("tokenKey", new StringBody(URLEncoder.encode(tokenKey, "UTF-8")));
                multipartEntity.addPart("attNo", new StringBody(URLEncoder.encode(data[0], "UTF-8")));
                multipartEntity.addPart("eventKind", new StringBody(URLEncoder.encode(eventKind, "UTF-8")));
                multipartEntity.addPart("displayCode", new StringBody(URLEncoder.encode(DISPLAY_CODE, "UTF-8")));
                multipartEntity.addPart("modelCode", new StringBody(URLEncoder.encode(MODEL_CODE, "UTF-8")));
                multipartEntity.addPart("attConfirmYn", new StringBody(URLEncoder.encode(ATT_CONFIRM_YN, "UTF-8")));
                multipartEntity.addPart("version", new StringBody(URLEncoder.encode(VERSION, "UTF-8")));
                multipartEntity.addPart("c", new StringBody(URLEncoder.encode(AES256Util.aesEncode(Utility.getNow()), "UTF-8")));

                Log.i("ver", "new ver");
                OkHttpClient client = new OkHttpClient();
                // The new request sends the form fields as raw text. Only c is URL-encoded, so the
                // server receives it percent-encoded inside the multipart body.
                RequestBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addPart(createFilePart("file1", fileBody))
                        .addFormDataPart("tokenKey", tokenKey)
                        .addFormDataPart("attNo", data[0])
                        .addFormDataPart("eventKind", eventKind)
                        .addFormDataPart("displayCode", DISPLAY_CODE)
                        .addFormDataPart("modelCode", MODEL_CODE)
                        .addFormDataPart("attConfirmYn", ATT_CONFIRM_YN)
                        .addFormDataPart("version", VERSION)
                        .addFormDataPart("c", URLEncoder.encode(AES256Util.aesEncode(Utility.getNow()), "UTF-8"))
                        .build();

                Request request = new Request.Builder()
                        .url("https://att.academy.example/att/attPhotoChk.do")
                        .post(requestBody)
                        .build();

                // The call blocks until the reply or a failure. Any exception, including a missing
                // file or no connection, leaves result as "".
                okhttp3.Response response = client.newCall(request).execute();

                result = response.body().string();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        // image upload 용 파일 파트 생성
        private MultipartBody.Part createFilePart(String partName, FileBody fileBody) {
            // Sends the photo as application/octet-stream under the file's own name, for example
            // yyyyMMdd_HHmmss_12345.jpg.
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), fileBody.getFile());

            return MultipartBody.Part.createFormData(partName, fileBody.getFile().getName(), requestBody);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // A failed upload ("") parses to null, which result() shows and speaks as an
            // unstable network. The busy flag and the input are reset below either way.
            result(jsonParserList(s));

            // Clearing the flag re-enables the keypad and capture buttons. The input then goes
            // back to empty at 35 SP for the next member.
            PROC_STATUS = false;

            tvInput.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);
            tvInput.setText("");
        }
    }

    /**
     * Builds the Apache client used below API 22, with HTTP/1.1, UTF-8 content, and http on port
     * 80 and https on port 443 over a thread-safe connection manager. If setup throws, a default
     * client is returned instead.
     */
    private HttpClient getHttpClient() {
        try {
            HttpParams httpParams = new BasicHttpParams();

            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParams, "UTF-8");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(httpParams, registry);
            return new DefaultHttpClient(manager, httpParams);
        } catch (Exception e) {
            return new DefaultHttpClient();
        }
    }
}
