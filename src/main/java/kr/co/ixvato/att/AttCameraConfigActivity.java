/*
 * Shows a live front-camera preview next to a keypad, so a user can type a code or pick one of two
 * dialog options and then take a picture when the input passes a check. onResume sets the context,
 * builds a preview view through initialize, opens the first front-facing camera and hands it to
 * that preview. onPause stops and releases the camera and detaches the preview, so every resume
 * starts with a fresh preview and a newly opened camera. The OK button fires the picture callback,
 * which decodes the JPEG and picks a rotation from the display's orientation, then clears the
 * input and restarts the preview.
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
import android.os.Bundle;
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

import kr.co.ixvato.att.util.RbPreference;

/**
 * Serves as the click listener for the nine keypad buttons and the menu button; the OK and in/out
 * buttons use separate listeners.
 */
public class AttCameraConfigActivity extends Activity implements View.OnClickListener {

    private Context myContext;
    /**
     * cameraPreview holds the CamPreview view built in initialize; cameraPadding is a black layout
     * whose width initialize sets to 1.
     */
    private LinearLayout cameraPreview, cameraPadding;

    private CamPreview mPreview;
    private Camera mCamera;
    /**
     * Created in onResume only after the camera opens; captureListener passes it as the JPEG
     * callback.
     */
    private Camera.PictureCallback mPicture;

    /**
     * Index from findFrontFacingCamera, or -1 when no front camera is reported; it is recomputed
     * on every resume.
     */
    private int mCurrentCameraId;

    private TextView textView_Input;
    private TextView tvResult;
    private Button button1, button2, button3, button4, button5, button6, button7, button8, button9;
    private Button btn_GoMenu;
    private RbPreference pref = null;

    /**
     * Takes a picture only when the input is not empty and not exactly "등" or "하". A typed "12" or
     * the dialog choice "등원" captures, while "등" alone does not. Rejected input only changes the
     * text size: 35dip when empty, 80dip otherwise.
     */
    View.OnClickListener captureListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            tvResult.setText("");
            if (textView_Input.getText() != null
                    && !textView_Input.getText().equals("")
                    && !textView_Input.getText().equals("등")
                    && !textView_Input.getText().equals("하")) {
                // Only the JPEG callback is supplied; the shutter and raw callbacks are null.
                mCamera.takePicture(null, null, mPicture);
                return;
            }
            textView_Input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textView_Input.getText().equals("") ? 35 : 80);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_att_cam_config);
        pref = new RbPreference(this);

        TextView textView_CompName = findViewById(R.id.compName);
        textView_CompName.setText("카메라방향 보정하기");

        // Each keypad button appends its label through onClick below.
        button1 = findViewById(R.id.button_1);
        button1.setOnClickListener(this);
        button2 = findViewById(R.id.button_2);
        button2.setOnClickListener(this);
        button3 = findViewById(R.id.button_3);
        button3.setOnClickListener(this);
        button4 = findViewById(R.id.button_4);
        button4.setOnClickListener(this);
        button5 = findViewById(R.id.button_5);
        button5.setOnClickListener(this);
        button6 = findViewById(R.id.button_6);
        button6.setOnClickListener(this);
        button7 = findViewById(R.id.button_7);
        button7.setOnClickListener(this);
        button8 = findViewById(R.id.button_8);
        button8.setOnClickListener(this);
        button9 = findViewById(R.id.button_9);
        button9.setOnClickListener(this);
        btn_GoMenu = findViewById(R.id.btnGoMenu);
        btn_GoMenu.setOnClickListener(this);

        textView_Input = findViewById(R.id.text_input);
        tvResult = findViewById(R.id.text_result);
        // OK goes through the input check in captureListener, and the in/out button opens the
        // two-item chooser.
        findViewById(R.id.button_ok).setOnClickListener(captureListener);
        findViewById(R.id.btnInOut).setOnClickListener(new OnBtnInOutClick());
    }

    @Override
    public boolean onKeyDown(int iKeyCode, KeyEvent event) {
        switch (iKeyCode) {
            case KeyEvent.KEYCODE_BACK:
                startActivity(new Intent(getApplicationContext(), MenuActivity.class));
                finish();
                return false;

            default:
                return false;
        }
    }

    /**
     * Scans indices 0 to getNumberOfCameras()-1 and returns the first one reporting front facing.
     * It returns -1 if there is none, for example on a device with only a back camera.
     */
    private int findFrontFacingCamera() {
        int cameraId = -1;
        // Search for the front facing camera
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

    /**
     * A new callback is built each time onResume opens a camera.
     */
    private Camera.PictureCallback getPictureCallback() {
        return new Camera.PictureCallback() {

            @Override
            public void onPictureTaken(byte[] data, Camera camera) {

                Bitmap rotatedBitmap = null;
                Bitmap bitmap =
                        BitmapFactory.decodeByteArray(data, 0, data.length);

                Camera.CameraInfo info =
                        new Camera.CameraInfo();
                Camera.getCameraInfo(mCurrentCameraId, info);
                // myContext is this activity, set in onResume, so the cast holds.
                Display display = ((Activity) myContext).
                        getWindowManager().getDefaultDisplay();
                int rotation = display.getRotation();
                int width = display.getWidth();
                int height = display.getHeight();
                int adjustedRotation;
                // Normalizes rotation by display shape. A portrait-shaped display at rotation 0
                // (height > width) keeps adjustedRotation 0, but a landscape-shaped one at
                // rotation 0 becomes adjustedRotation 1.
                if (rotation == Surface.ROTATION_0 && width > height) {
                    adjustedRotation = Surface.ROTATION_90;
                } else if (rotation == Surface.ROTATION_90 && height > width) {
                    adjustedRotation = Surface.ROTATION_180;
                } else if (rotation == Surface.ROTATION_180 && width > height) {
                    adjustedRotation = Surface.ROTATION_270;
                } else if (rotation == Surface.ROTATION_270 && height > width) {
                    adjustedRotation = Surface.ROTATION_0;
                } else {
                    adjustedRotation = rotation;
                }

                // Angle per adjustedRotation: 0 → 270°, 2 → 90°, 3 → 180°, anything else (1) → 0°.
                if (adjustedRotation == Surface.ROTATION_0) {
                    rotatedBitmap = rotate(bitmap, 270);
                } else if (adjustedRotation == Surface.ROTATION_180) {
                    rotatedBitmap = rotate(bitmap, 90);
                } else if (adjustedRotation == Surface.ROTATION_270) {
                    rotatedBitmap = rotate(bitmap, 180);
                } else {
                    rotatedBitmap = rotate(bitmap, 0);
                }

                // Clears the input after every capture, so the next code must be entered again.
                // The size follows the same empty/non-empty rule as captureListener, with 35 or
                // 70sp.
                textView_Input.setText("");
                textView_Input.setTextSize(TypedValue.COMPLEX_UNIT_SP, textView_Input.getText().equals("") ? 35 : 70);
                // Gives the same camera back to the preview, since a camera stops previewing after
                // takePicture.
                mPreview.refreshCamera(mCamera);
            }
        };
    }

    /**
     * Rotates the whole source about the origin with filtering, and createBitmap shifts the result
     * back into positive bounds. A 640x480 source rotated by 90 or 270 comes back 480x640, and an
     * angle of 0 keeps the same size.
     */
    public static Bitmap rotate(Bitmap source, int angle) {

        int w = source.getWidth();
        int h = source.getHeight();

        Matrix mtx = new Matrix();
        mtx.postRotate(angle);

        return Bitmap.createBitmap(source, 0, 0, w, h, mtx, true);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the screen on while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must be set before initialize, which casts it to Activity and builds the preview with
        // it.
        myContext = this;
        initialize();

        // do we have a camera?
        if (!hasCamera(myContext)) {
            Toast.makeText(myContext, "Sorry, your phone does not have a camera!", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // mCamera is null on the first resume and after every onPause release, so the camera is
        // reopened here. An id of -1 means there is no front camera, and the screen closes.
        if (mCamera == null) {
            if (mCurrentCameraId < 0) {
                Toast.makeText(this, "No front facing camera found.",
                        Toast.LENGTH_LONG).show();
                finish();
            } else {
                // The preview was built in initialize with a null camera and receives the opened
                // one here.
                mCamera = Camera.open(mCurrentCameraId);
                mPicture = getPictureCallback();
                mPreview.refreshCamera(mCamera);
            }
        }
    }

    /**
     * Returns true when either FEATURE_CAMERA or the broader FEATURE_CAMERA_ANY system feature is
     * present.
     */
    private boolean hasCamera(Context context) {
        // check if the device has camera
        if (context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA)) {
            return true;
        } else if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Runs on every resume: it refreshes the front camera id, gives the padding layout width 1 and
     * a black background, and adds a new CamPreview. releaseCamera removes that view again on
     * pause, so preview views do not pile up across resumes.
     */
    public void initialize() {

        mCurrentCameraId = findFrontFacingCamera();

        cameraPreview = findViewById(R.id.camera_preview);
        cameraPadding = findViewById(R.id.camera_padding);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cameraPreview.getLayoutParams();
        LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) cameraPadding.getLayoutParams();

        int rotation = ((Activity) myContext).getWindowManager().getDefaultDisplay().getRotation();
        WindowManager windowManager = (WindowManager) myContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int scWidth = display.getWidth();
        int scHeight = display.getHeight();

        if (rotation == Surface.ROTATION_0) {
            params2.width = 1;
        } else {
            params2.width = 1;
        }

        cameraPadding.setLayoutParams(params2);
        cameraPadding.setBackgroundColor(Color.BLACK);

        cameraPreview.setBackgroundColor(Color.BLACK);

        cameraPreview.setLayoutParams(params);
        mPreview = new CamPreview(myContext, mCamera);
        cameraPreview.addView(mPreview);

    }

    /**
     * to release the camera and preview
     */
    private void releaseCamera() {
        // The preview is stopped before the camera is released. Setting mCamera to null is what
        // makes onResume reopen it.
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        // Removes the preview view added in initialize.
        cameraPreview.removeView(mPreview);
        mPreview = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    @Override
    public void onClick(View view) {
        // The menu button goes to MenuActivity; any other button routed here is a keypad button
        // whose label is appended. For example, input "12" plus a button labelled "3" gives "123".
        if (view.equals(btn_GoMenu)) {
            startActivity(new Intent(getApplicationContext(), MenuActivity.class));
            finish();
        } else {
            textView_Input.setText(textView_Input.getText() + ((Button) view).getText().toString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Shows a dialog with the two items. The chosen item replaces the whole input, discarding any
     * typed digits, and captureListener then accepts it.
     */
    private class OnBtnInOutClick implements View.OnClickListener {

        private final CharSequence[] items = {"등원", "하원"};

        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
            builder.setTitle("등/하원");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    textView_Input.setText(items[item]);
                }
            });
            builder.show();

        }

    }
}
