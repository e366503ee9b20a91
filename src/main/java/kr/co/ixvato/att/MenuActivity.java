/*
 * Main menu shown after login; each button opens one attendance screen and closes the menu.
 * Permission checks pick CAMERA plus READ_MEDIA_IMAGES on API 33 and up, or CAMERA plus
 * WRITE_EXTERNAL_STORAGE below that. If either permission is missing, the check requests both and
 * returns false. The camera button opens its screen only when that check passes and the saved
 * priceType is not "F". Logout clears every preference, so MainActivity shows the login form
 * again. Back asks before closing, and every resume triggers a version check.
 */
package kr.co.ixvato.att;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import kr.co.ixvato.att.util.AES256Util;
import kr.co.ixvato.att.util.RbPreference;
import kr.co.ixvato.att.util.Utility;

public class MenuActivity  extends Activity implements View.OnClickListener{
	/**
	 * Reference to this activity kept for Utility.versionCheck in onResume.
	 */
	private MenuActivity menuActivity;
	private Context mContext;
	private Button btnCheckID;
	private Button btnCheckQr;
	private Button btnCheckCamera;
	private Button btnCheckIcon;
    private Button btnCheckHist;
    private Button btnLogout;

    private Button btnCheckCameraConfig;

    private RbPreference pref = null;

    /**
     * Request code used for both permission sets.
     */
    public final int MY_PERMISSIONS_REQUEST_CAMERA = 1;
    public final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 2;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);
        pref = new RbPreference(this);

		mContext = this;
		menuActivity = this;
		
		AES256Util.getInstance();
		
		btnCheckID = findViewById(R.id.btnMenuCheckID);
		btnCheckID.setOnClickListener(this);
		btnCheckCamera = findViewById(R.id.btnMenuCheckCam);
		btnCheckCamera.setOnClickListener(this);

		btnCheckIcon = findViewById(R.id.btnMenuCheckIcon);
	    btnCheckIcon.setOnClickListener(this);

        btnCheckHist = findViewById(R.id.btnMenuCheckHist);
        btnCheckHist.setOnClickListener(this);

        btnCheckCameraConfig = findViewById(R.id.btnMenuCheckCamConfig);
        btnCheckCameraConfig.setOnClickListener(this);

        btnLogout = findViewById(R.id.btnMenuLogout);
        btnLogout.setOnClickListener(this);

        //버전명
        String versionName = Utility.getVersionName(mContext);

        TextView textViewVersion = findViewById(R.id.textViewVersion);
        textViewVersion.setText("v" + versionName);

        // 안드로이드 버전별 카메라 사용 권한 체크한다
        checkPermission();
	}

    /**
     * 안드로이드 버전별 카메라/갤러리 사용수 있는 권한을 체크한다.
     */
    public boolean checkPermission(){
        // TIRAMISU is API 33, the level where media-read permissions replaced the storage
        // permission for images.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 안드로이드 버전 13 이상
            return checkPermission33();
        }else{
            // 안드로이드 버전 12  이하
            return checkPermission32();
        }
    }

    /**
     * 안드로이드 버전 12 이하에서는 카메라 및 저장소 사용권한만 체크한다.
     */
    public boolean checkPermission32(){
        // True only when both permissions are granted; one missing permission is enough to trigger
        // the request below.
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED)
        ){
            return true;
        }else{
            Toast.makeText(MenuActivity.this, "카메라출결은 권한을 허용하여야 사용이 가능합니다. ", Toast.LENGTH_SHORT).show();
            //권한이 없으면 권한 요청
            if (ActivityCompat.shouldShowRequestPermissionRationale(MenuActivity.this,Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(MenuActivity.this,new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_CAMERA);
            } else {
                ActivityCompat.requestPermissions(MenuActivity.this,new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_CAMERA);
            }
            // The request answers asynchronously, so the click that called this does not navigate
            // even if the user then grants access.
            return false;
        }
    }

    /**
     * 안드로이드 버전 13 이상에서는 카메라 및 사진사용 권한을 체크한다
     */
    public boolean checkPermission33(){
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES)== PackageManager.PERMISSION_GRANTED)
        ){
            return true;
        }else{
            Toast.makeText(MenuActivity.this, "카메라출결은 권한을 허용하여야 사용이 가능합니다. ", Toast.LENGTH_SHORT).show();
            //권한이 없으면 권한 요청
            if (ActivityCompat.shouldShowRequestPermissionRationale(MenuActivity.this,Manifest.permission.CAMERA)) {
                // Same pattern as below API 33, but asking for READ_MEDIA_IMAGES instead of
                // storage write.
                ActivityCompat.requestPermissions(MenuActivity.this,new String[]{Manifest.permission.CAMERA,Manifest.permission.READ_MEDIA_IMAGES}, MY_PERMISSIONS_REQUEST_CAMERA);
            } else {
                ActivityCompat.requestPermissions(MenuActivity.this,new String[]{Manifest.permission.CAMERA,Manifest.permission.READ_MEDIA_IMAGES}, MY_PERMISSIONS_REQUEST_CAMERA);
            }
            return false;
        }
    }

	/**
	 * Each branch either sets an intent, which starts the target and finishes the menu, or leaves
	 * it null to stay here behind a dialog or permission request.
	 */
	@Override public void onClick(View v) {
		Intent intent = null;


        // Views are compared with equals, which for View is identity, so only the exact button
        // instance matches.
        if(v.equals(btnCheckID)) {
            intent = new Intent(MenuActivity.this,AttActivity.class);
        }else if(v.equals(btnCheckQr)){
            intent = null;

            // 카메라 사용권한을 먼저 체크한다.
            checkPermission();
        }else if (v.equals(btnCheckCamera)){

            // 카메라기능 사용권한을 체크한다.
            if( checkPermission()){
                // String.valueOf turns a null value into "null", so only a stored "F" blocks
                // camera attendance; a missing value lets the user through.
                if(String.valueOf(pref.getValue("priceType", "")).equals("F")){
                    // 무료요금체계일 때..
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("알림");
                    builder.setMessage("카메라출결 기능은 실속형 요금제부터 사용이 가능합니다");
                    builder.setCancelable(false);
                    builder.setNegativeButton("확인",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                    intent = null;
                }else{
                    intent = new Intent(MenuActivity.this,AttCameraActivity.class);
                }
            }else{
                intent = null;
            }

        }else if (v.equals(btnCheckIcon)){
            intent = new Intent(MenuActivity.this,AttIconNewActivity.class);
        } else if (v.equals(btnCheckCameraConfig)){
            intent = new Intent(MenuActivity.this,AttCameraConfigActivity.class);
        } else if (v.equals(btnCheckHist)){
            intent = new Intent(MenuActivity.this,AttHistActivity.class);
        } else if (v.equals(btnLogout)){
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("확인");
            builder.setMessage("로그아웃 하시겠습니까?");
            builder.setCancelable(false);
            builder.setPositiveButton("예", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // 로그 아웃
                    pref.removeAll();
                    Intent intent = new Intent(mContext, MainActivity.class);
                    startActivity(intent);
                    // Finishing the menu stops Back from returning to the logged-out menu.
                    finish();
                }
            });

            builder.setNegativeButton("취소",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
            intent = null;
        }

		// The menu is closed after opening any screen, so a new menu has to be started to return
		// here.
		if(intent!= null){
			startActivity(intent);
			finish();
		}
	}
	
	/**
	 * Back opens a confirmation, and the activity closes only on "예". The method returns false for
	 * every key, including Back.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:	
			new AlertDialog.Builder(this)
			.setTitle("알림")
			.setMessage("앱을 종료 하시겠습니까?")
			.setPositiveButton("예", new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface d, int w) {
					finish();
				}
			})
			.setNegativeButton("아니오", null)
			.show();
			break;
		}
		return false;	
	}
	
	// 버전 체크
	public void onResume() { 
        super.onResume();
        // Runs on every resume, including the first one right after onCreate.
        Utility.versionCheck(menuActivity, mContext);
	};
}
