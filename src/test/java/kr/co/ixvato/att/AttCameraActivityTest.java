/*
 * Robolectric tests of the camera attendance screen and the camera direction screen. Before each
 * test the academy account is logged in and camera and image permissions are granted. A confirmed
 * number takes a picture, saves it in the app's pictures directory, uploads it with the event and
 * speaks the result. The tests check preview rotation and size, the saved image's dimensions,
 * offline and unreachable-server handling, a model without a front camera, and the direction
 * screen's keypad and menu button.
 */
package kr.co.ixvato.att;

import static kr.co.ixvato.att.AttActivityTest.NUMBER_1111;
import static kr.co.ixvato.att.AttActivityTest.press;
import static kr.co.ixvato.att.AttActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stub.AttServer;

@RunWith(RobolectricTestRunner.class)
public class AttCameraActivityTest {

	@Before
	public void login() throws Exception {
		Kiosk.server();
		Kiosk.login("academy");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
	}

	private static File[] pictures(android.content.Context activity) {
		File[] files = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
		// listFiles() returns null when the directory cannot be listed, and that case counts as no
		// pictures.
		return files == null ? new File[0] : files;
	}

	/** The screen's camera previews, turned as CamPreview works it out, at 640x480. */
	private static void assertPreviewing(Activity activity, int displayOrientation) {
		// Reads the private mCamera field by reflection to inspect the camera the screen opened.
		Camera camera = ReflectionHelpers.getField(activity, "mCamera");
		assertTrue(shadowOf(camera).isPreviewing());
		// The preview must run at the expected rotation and at 640x480.
		assertEquals(displayOrientation, shadowOf(camera).getDisplayOrientation());
		Camera.Size size = camera.getParameters().getPreviewSize();
		assertEquals(640, size.width);
		assertEquals(480, size.height);
	}

	/**
	 * Opens the camera screen from the menu and records an arrival for 1111. The preview is
	 * checked before and after the picture, so a capture that leaves it stopped fails.
	 */
	private static AttCameraActivity takeArrival(int displayOrientation) throws Exception {
		AttCameraActivity activity = Kiosk.fromMenu(R.id.btnMenuCheckCam, AttCameraActivity.class);
		assertPreviewing(activity, displayOrientation);
		press(activity, NUMBER_1111);
		press(activity, R.id.button_ok);
		// Waits for the success ending of the message rather than any text, so an error message
		// does not end the wait.
		Kiosk.waitFor(() -> text(activity, R.id.text_result).endsWith("처리되었습니다."));
		assertPreviewing(activity, displayOrientation);
		return activity;
	}

	@Test
	public void numberAndOkTakesSavesUploadsAndSpeaks() throws Exception {
		AttCameraActivity activity = takeArrival(90);
		assertEquals("홍길동님 등원 처리되었습니다.", text(activity, R.id.text_result));
		assertEquals("홍길동님 등원", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		assertEquals("", text(activity, R.id.text_input));
		File[] files = pictures(activity);
		assertEquals(1, files.length);
		// The saved file name ends with the entered number.
		assertTrue(files[0].getName().endsWith("_1111.jpg"));
		Bitmap portrait = BitmapFactory.decodeFile(files[0].getPath());
		// In portrait the 640x480 frame is saved turned, 480 wide and 640 high, to match the
		// 90-degree preview.
		assertEquals(480, portrait.getWidth());
		assertEquals(640, portrait.getHeight());
		AttServer.Event event = AttServer.events.get(0);
		assertEquals("I", event.kind);
		// The uploaded photo must be non-empty and the same size as the file saved on the device.
		assertTrue(Files.size(Paths.get(event.photo)) > 0);
		assertEquals(Files.size(files[0].toPath()), Files.size(Paths.get(event.photo)));
	}

	@Test
	public void landscapeDisplayAtRotationZeroKeepsTheFrameUpright() throws Exception {
		// Landscape gives display orientation 0, and the saved picture keeps the frame's 640x480.
		// The direction screen previews at 0 as well.
		RuntimeEnvironment.setQualifiers("+land");
		Bitmap saved = BitmapFactory.decodeFile(pictures(takeArrival(0))[0].getPath());
		assertEquals(640, saved.getWidth());
		assertEquals(480, saved.getHeight());
		assertPreviewing(Kiosk.fromMenu(R.id.btnMenuCheckCamConfig, AttCameraConfigActivity.class), 0);
	}

	@Test
	public void goOutSendsG() throws Exception {
		AttCameraActivity activity = Kiosk.fromMenu(R.id.btnMenuCheckCam, AttCameraActivity.class);
		// The go-out button is shown only after the screen's start-up work, hence the wait.
		Kiosk.waitFor(() -> activity.findViewById(R.id.button_box2).getVisibility() == View.VISIBLE);
		press(activity, NUMBER_1111);
		press(activity, R.id.button_goout_ca);
		Kiosk.waitFor(() -> !AttServer.events.isEmpty());
		assertEquals("G", AttServer.events.get(0).kind);
	}

	@Test
	public void emptyInputOrKindWithoutNumberTakesNoPicture() throws Exception {
		// Neither empty input nor a kind alone may take a picture or send an event.
		AttCameraActivity activity = Kiosk.fromMenu(R.id.btnMenuCheckCam, AttCameraActivity.class);
		press(activity, R.id.button_ok);
		press(activity, R.id.button_in, R.id.button_ok);
		Kiosk.settle();
		assertEquals(0, pictures(activity).length);
		assertTrue(AttServer.events.isEmpty());
	}

	@Test
	public void offlineCaptureLeavesTheKeypadWorkingAndUnreachableServerIsShown() throws Exception {
		AttCameraActivity activity = Kiosk.fromMenu(R.id.btnMenuCheckCam, AttCameraActivity.class);
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network, OK shows the check-connection dialog instead of taking a
		// picture. The network is then restored and the server stopped for the second attempt.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		press(activity, NUMBER_1111);
		press(activity, R.id.button_ok);
		assertEquals("인터넷 연결상태를 확인해 주세요.", Kiosk.dialogMessage());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		AttServer.stop();
		// The keypad must still work after the offline attempt: the digits stay and 2 is appended,
		// giving 11112.
		press(activity, R.id.button_2);
		assertEquals("11112", text(activity, R.id.text_input));
		press(activity, R.id.button_ok);
		Kiosk.waitFor(() -> text(activity, R.id.text_result).startsWith("인터넷"));
		assertEquals("인터넷 상태가 불안정 합니다. 다시 시도해 주세요.", text(activity, R.id.text_result));
	}

	@Test
	public void modelWithoutAFrontCameraClosesTheScreen() throws Exception {
		// With this model set, the screen reports that there is no front camera in a toast and
		// finishes.
		ShadowBuild.setModel("TS-122");
		AttCameraActivity activity = Kiosk.fromMenu(R.id.btnMenuCheckCam, AttCameraActivity.class);
		Kiosk.settle();
		assertEquals("No front facing camera found.", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void directionScreenTakesAPictureForAChosenKindAndNumberAndGoesToTheMenu() throws Exception {
		AttCameraConfigActivity activity = Kiosk.fromMenu(R.id.btnMenuCheckCamConfig, AttCameraConfigActivity.class);
		assertPreviewing(activity, 90);
		press(activity, R.id.btnInOut);
		// Choosing the first kind from the dialog list makes the input show that kind followed by
		// the digits, as in 등원19.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		press(activity, R.id.button_1, R.id.button_9);
		assertEquals("등원19", text(activity, R.id.text_input));
		press(activity, R.id.button_ok);
		// OK clears the input and leaves the preview running at 90 degrees.
		assertEquals("", text(activity, R.id.text_input));
		assertPreviewing(activity, 90);

		press(activity, R.id.btnGoMenu);
		// The menu button starts MenuActivity and finishes this screen.
		assertEquals(MenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
