/*
 * Shows a live camera preview on a SurfaceView and keeps its orientation and size matched to the
 * screen. The constructor registers the view as its own holder callback. When the surface is
 * created, the camera is attached and started. Every surface change runs refreshCamera, which
 * stops the preview and lets setCamera work out the display orientation and force a 640x480
 * picture and preview size before the preview restarts. The context sits in a static field shared
 * by every instance and must be an Activity, because setCamera casts it to reach the window's
 * display.
 */
package kr.co.ixvato.att;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

public class CamPreview extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "PhoneState";
	private int width;
	private int height;
	/**
	 * Static, so each new CamPreview overwrites it for all instances; setCamera and setResolution
	 * both read it.
	 */
	private static Context myContext;
    private SurfaceHolder mHolder;
    /**
     * Camera bound to the surface; setCamera replaces it, and surfaceCreated tolerates it being
     * null.
     */
    private Camera mCamera;

    
    public CamPreview(Context context, Camera camera) {
        super(context);
        myContext = context;
        mCamera = camera;

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        mHolder = getHolder();
        mHolder.addCallback(this);
        // SURFACE_TYPE_PUSH_BUFFERS is deprecated and ignored on API 11 and later, where the value
        // is set automatically.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }
    
    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, now tell the camera where to draw the preview.
        try {
        	// A null camera skips the preview; a failure in setPreviewDisplay is only logged and
        	// the preview is not started.
        	if(mCamera!=null){
        		mCamera.setPreviewDisplay(holder);
        		mCamera.startPreview();
        	}
            
        } catch (IOException e) {
            Log.d(VIEW_LOG_TAG, "Error setting camera preview: " + e.getMessage());
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder){
        // empty. Take care of releasing the Camera preview in your activity.
    }
    
    public void refreshCamera(Camera camera) {
	    // Returns early before the surface exists or when no camera is given, so nothing is
	    // stopped or changed.
	    if (mHolder.getSurface() == null || camera == null) {
	          // preview surface or camera does not exist yet
	          return;
	      }
	      // stop preview before making changes
	      try {
	          // Stops the previously held camera; any exception, for example when no preview is
	          // running, is ignored so the refresh goes on.
	          mCamera.stopPreview();
	      } catch (Exception e){
	      }

	      // set preview size and make any resize, rotate or
	      // reformatting changes here
	      // start preview with new settings
	      setCamera(camera);
	      // setCamera has just stored the argument in mCamera, so the camera passed in is the one
	      // attached and started here.
	      try {
	    	  mCamera.setPreviewDisplay(mHolder);
	    	  mCamera.startPreview();
	
	      } catch (Exception e){
	          Log.d(VIEW_LOG_TAG, "Error starting camera preview: " + e.getMessage());
	      }
    }

    /**
     * Runs on every size or format change; w and h go unused because setCamera reads the display
     * size again itself.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
      // If your preview can change or rotate, take care of those events here.
      // Make sure to stop the preview before resizing or reformatting it.
    	refreshCamera(mCamera);
    }

    public void setCamera(Camera camera) {
        int degrees = 0;
        int result = 0;

        // Throws ClassCastException if the stored context is not an Activity.
        Display display = ((Activity) myContext).getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        degrees = 0; // 카메라 각도

        Log.i(TAG, "DISPLAY = " + Build.DISPLAY);
        Log.i(TAG, "MODEL = " + Build.MODEL);

        width = display.getWidth();
        height = display.getHeight();
        Log.i(TAG, "rotation = " + rotation);
        Log.i(TAG, "width = " + width);
        Log.i(TAG, "height = " + height);

        // When the reported rotation disagrees with the screen's aspect, the rotation is remapped,
        // and the mapping depends on the build's display string. In this branch, ROTATION_0 on a
        // screen wider than tall becomes ROTATION_270, and each case is shifted back a quarter
        // turn.
        if (Build.DISPLAY.indexOf("LMY48V") > -1 
        		|| Build.DISPLAY.indexOf("muPAD_7M.KOR_20160607") > -1 
        		|| (Build.DISPLAY.indexOf("LMY47V") > -1 && Build.DISPLAY.indexOf("T280XXU0AP") < 0)
        		) {
            if (rotation == Surface.ROTATION_0 && width > height) {
                rotation = Surface.ROTATION_270;
            } else if (rotation == Surface.ROTATION_90 && height > width) {
                rotation = Surface.ROTATION_0;
            } else if (rotation == Surface.ROTATION_180 && width > height) {
                rotation = Surface.ROTATION_90;
            } else if (rotation == Surface.ROTATION_270 && height > width) {
                rotation = Surface.ROTATION_180;
            }
        } else if(Build.DISPLAY.indexOf("ST-PAD2_R20160108") > -1){
            if (rotation == Surface.ROTATION_0 && width < height) {
                rotation = Surface.ROTATION_180;
            } else if (rotation == Surface.ROTATION_90 && height < width) {
                rotation = Surface.ROTATION_270;
            } else if (rotation == Surface.ROTATION_180 && width < height) {
                rotation = Surface.ROTATION_0;
            } else if (rotation == Surface.ROTATION_270 && height < width) {
                rotation = Surface.ROTATION_90;
            }

        } else {
            // Default mapping: a landscape screen reporting ROTATION_0 becomes ROTATION_90, and
            // each case is shifted forward a quarter turn.
            if (rotation == Surface.ROTATION_0 && width > height) {
                rotation = Surface.ROTATION_90;
            } else if (rotation == Surface.ROTATION_90 && height > width) {
                rotation = Surface.ROTATION_180;
            } else if (rotation == Surface.ROTATION_180 && width > height) {
                rotation = Surface.ROTATION_270;
            } else if (rotation == Surface.ROTATION_270 && height > width) {
                rotation = Surface.ROTATION_0;
            }

        }

        // Any value other than the four Surface constants leaves degrees at 0.
        switch( rotation ) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        // Converts the screen angle into the preview's clockwise turn: degrees 0 gives 90, 90
        // gives 0, 180 gives 270, and 270 gives (450-270)%360 = 180.
        result = (450 - degrees) % 360 ;
        camera.setDisplayOrientation(result);

        // 카메라 해상도는 무조건 640X480
        setResolution(camera);
        mCamera = camera;
    }

    /**
     * Picks a picture size close to 4:3 from the supported list and writes it into the given
     * parameters only. A null list does nothing, and a list with no 4:3 entry only logs an error.
     */
    public static void initialCameraPictureSize(Context context,
            Camera.Parameters parameters) {

        List<Camera.Size> supportedPictureSizes =
                parameters.getSupportedPictureSizes();

        if (supportedPictureSizes != null) {
            Camera.Size size = null;
            for (Camera.Size s : supportedPictureSizes) {
                // Accepts a size when its height is within 10% of its width of width*3/4. For
                // 640x480, |480-480| = 0 < 64 passes; for 1920x1080, |1440-1080| = 360 is not
                // below 192.
                if (Math.abs((s.width / 4.0f) * 3.0f - s.height)
                        < s.width * 0.1f) {
                    // The first match is taken whatever its width, and later matches replace it
                    // only if they are taller and narrower than 3000. For 4000x3000 followed by
                    // 2048x1536, the first is kept because 1536 < 3000.
                    if (size == null
                            || ((s.height > size.height)
                            && (s.width < 3000))) {
                        size = s;
                    }
                }
            }
            if (size != null) {
                parameters.setPictureSize(size.width, size.height);
            } else {
                Log.e("CameraSettings", "No supported picture size found");
            }
        }
    }

    private void setResolution(Camera camera) {
        try{
            Camera.Parameters params = camera.getParameters();

            WindowManager wm = (WindowManager) myContext.getSystemService(Context.WINDOW_SERVICE);
            Display d = wm.getDefaultDisplay();

            int screenWidth = d.getWidth();   // deprecated
            int screenHeight = d.getHeight(); // deprecated

            // Always 640x480, whatever the screen size. Any exception from reading or applying the
            // parameters is swallowed, leaving the camera's earlier settings in place.
            params.setPictureSize(640, 480);
            params.setPreviewSize(640, 480);
            camera.setParameters(params);


        }catch(Exception e){
        }
    }
}
