/*
 * Stand-in for the device's display surface behind a SurfaceView (the camera preview), a part of the
 * device that is not rebuilt here (see README). Registered in src/test/resources/robolectric.properties
 * beside CameraDevice. Robolectric's own SurfaceView shadow never has a surface and never calls its
 * holder's callbacks; under this one the holder has a surface from the start, as a device's does, and
 * once the SurfaceView is attached to a window the callbacks of its holder are told that the surface
 * was created and then sized, after the layout pass, as a device does.
 */
package stub;

import android.graphics.PixelFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class PreviewSurface extends ShadowSurfaceView {
	@RealObject
	private SurfaceView view;

	private final Surface surface = new Surface();

	private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
		@Override
		public Surface getSurface() {
			return surface;
		}
	};

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Implementation
	@Override
	protected void onAttachedToWindow() {
		view.post(() -> {
			if (!view.isAttachedToWindow()) {
				return;
			}
			holder.getCallbacks().forEach(callback -> callback.surfaceCreated(holder));
			holder.emitSurfaceChanged(PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
		});
	}
}
