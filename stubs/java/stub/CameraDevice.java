/*
 * Stand-in for the kiosk's camera, a device that is not rebuilt here (see README). Registered in
 * src/test/resources/robolectric.properties, so the tests and the start command both run with it.
 * On top of Robolectric's own camera shadow (open, preview) it lists one front camera, tells the
 * package manager that the device has a camera, and hands the JPEG callback of takePicture the
 * bytes of stubs/frame.jpg (a plain placeholder frame), where Robolectric's shadow hands none. As a
 * device does, takePicture fails while no preview runs and stops the preview it takes from.
 */
package stub;

import android.hardware.Camera;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowCamera;

public final class CameraDevice {

	@Implements(Camera.class)
	public static class FrontCamera extends ShadowCamera {
		@RealObject
		private Camera camera;

		@Implementation
		protected static int getNumberOfCameras() {
			return 1;
		}

		@Implementation
		protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
			info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
			info.orientation = 270;
		}

		@Implementation
		@Override
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			if (!isPreviewing()) {
				throw new RuntimeException("takePicture failed");
			}
			stopPreview();
			try {
				jpeg.onPictureTaken(Files.readAllBytes(Paths.get(System.getProperty("stub.dir"), "frame.jpg")), camera);
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
	public static class WithCamera extends ShadowApplicationPackageManager {
		@Implementation
		@Override
		protected boolean hasSystemFeature(String name) {
			return name.startsWith("android.hardware.camera") || super.hasSystemFeature(name);
		}
	}
}
