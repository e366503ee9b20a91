package kr.co.ixvato.att;

import static kr.co.ixvato.att.AttActivityTest.NUMBER_1111;
import static kr.co.ixvato.att.AttActivityTest.press;
import static kr.co.ixvato.att.AttActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import org.robolectric.shadows.ShadowTextToSpeech;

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
		return files == null ? new File[0] : files;
	}

	private static AttCameraActivity takeArrival() throws Exception {
		AttCameraActivity activity = Kiosk.fromMenu(R.id.btnMenuCheckCam, AttCameraActivity.class);
		press(activity, NUMBER_1111);
		press(activity, R.id.button_ok);
		Kiosk.waitFor(() -> text(activity, R.id.text_result).endsWith("처리되었습니다."));
		return activity;
	}

	@Test
	public void numberAndOkTakesSavesUploadsAndSpeaks() throws Exception {
		AttCameraActivity activity = takeArrival();
		assertEquals("홍길동님 등원 처리되었습니다.", text(activity, R.id.text_result));
		assertEquals("홍길동님 등원", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		assertEquals("", text(activity, R.id.text_input));
		File[] files = pictures(activity);
		assertEquals(1, files.length);
		assertTrue(files[0].getName().endsWith("_1111.jpg"));
		Bitmap portrait = BitmapFactory.decodeFile(files[0].getPath());
		assertEquals(480, portrait.getWidth());
		assertEquals(640, portrait.getHeight());
		AttServer.Event event = AttServer.events.get(0);
		assertEquals("I", event.kind);
		assertTrue(Files.size(Paths.get(event.photo)) > 0);
		assertEquals(Files.size(files[0].toPath()), Files.size(Paths.get(event.photo)));
	}

	@Test
	public void landscapeDisplayAtRotationZeroKeepsTheFrameUpright() throws Exception {
		RuntimeEnvironment.setQualifiers("+land");
		Bitmap saved = BitmapFactory.decodeFile(pictures(takeArrival())[0].getPath());
		assertEquals(640, saved.getWidth());
		assertEquals(480, saved.getHeight());
	}

	@Test
	public void goOutSendsG() throws Exception {
		AttCameraActivity activity = Kiosk.fromMenu(R.id.btnMenuCheckCam, AttCameraActivity.class);
		Kiosk.waitFor(() -> activity.findViewById(R.id.button_box2).getVisibility() == View.VISIBLE);
		press(activity, NUMBER_1111);
		press(activity, R.id.button_goout_ca);
		Kiosk.waitFor(() -> !AttServer.events.isEmpty());
		assertEquals("G", AttServer.events.get(0).kind);
	}

	@Test
	public void emptyInputTakesNoPicture() throws Exception {
		AttCameraActivity activity = Kiosk.fromMenu(R.id.btnMenuCheckCam, AttCameraActivity.class);
		press(activity, R.id.button_ok);
		Kiosk.settle();
		assertEquals(0, pictures(activity).length);
		assertTrue(AttServer.events.isEmpty());
	}

	@Test
	public void directionScreenTakesAPictureForAChosenKind() throws Exception {
		AttCameraConfigActivity activity = Kiosk.fromMenu(R.id.btnMenuCheckCamConfig, AttCameraConfigActivity.class);
		press(activity, R.id.btnInOut);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("등원", text(activity, R.id.text_input));
		press(activity, R.id.button_ok);
		assertEquals("", text(activity, R.id.text_input));
	}
}
