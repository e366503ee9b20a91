/*
 * Opens MenuActivity after a stored login and checks the version label, the camera button's plan
 * notice and permission request, both answers to the logout dialog, and whether an update alert
 * appears.
 */
package kr.co.ixvato.att;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

import kr.co.ixvato.att.util.RbPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

	/**
	 * The same preference storage the app reads, kept to check what logout clears or keeps.
	 */
	private RbPreference pref;

	@Before
	public void login() throws Exception {
		Kiosk.server();
		pref = Kiosk.login("academy");
	}

	/** The menu, past the permission request it makes on opening. */
	private MenuActivity menu() {
		MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
		// Tests below assert that no activity was started, so anything started while the menu
		// opened must not stay in the queue.
		shadowOf(activity).clearNextStartedActivities();
		return activity;
	}

	@Test
	public void showsVersion() {
		assertEquals("v3.41", ((TextView) menu().findViewById(R.id.textViewVersion)).getText().toString());
	}

	@Test
	public void cameraOnFreePlanShowsNoticeAndStays() throws Exception {
		// Overwrites the academy login from login() with the free account's stored values.
		Kiosk.login("free");
		// With both permissions granted, the click gets past the permission request that
		// cameraWithoutPermissionsRequestsThem sees otherwise.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
		MenuActivity activity = menu();
		activity.findViewById(R.id.btnMenuCheckCam).performClick();
		// Read right after the click with no wait, so the notice must be shown without a server
		// round trip.
		assertEquals("카메라출결 기능은 실속형 요금제부터 사용이 가능합니다", Kiosk.dialogMessage());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void cameraWithoutPermissionsRequestsThem() {
		MenuActivity activity = menu();
		activity.findViewById(R.id.btnMenuCheckCam).performClick();
		String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.CAMERA, requested[0]);
		assertEquals(Manifest.permission.READ_MEDIA_IMAGES, requested[1]);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void logoutConfirmClearsEverything() {
		MenuActivity activity = menu();
		activity.findViewById(R.id.btnMenuLogout).performClick();
		assertEquals("로그아웃 하시겠습니까?", Kiosk.dialogMessage());
		// press() also idles the main looper, so the work the positive button posted has run
		// before the asserts.
		Kiosk.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("", pref.getValue("tokenKey", ""));
		assertEquals("", pref.getValue("membId", ""));
		assertEquals("", pref.getValue("compName", ""));
		assertEquals("", pref.getValue("priceType", ""));
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// With membId cleared, a fresh MainActivity starts nothing and shows the form, unlike
		// storedIdSkipsTheForm.
		MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(shadowOf(login).getNextStartedActivity());
		assertTrue(login.findViewById(R.id.loginbutton).isShown());
	}

	@Test
	public void logoutCancelKeepsEverything() {
		MenuActivity activity = menu();
		String token = pref.getValue("tokenKey", "");
		activity.findViewById(R.id.btnMenuLogout).performClick();
		Kiosk.press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(token, pref.getValue("tokenKey", ""));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void newerVersionOnServerAsksToUpdate() throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		PackageInfo info = pm.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), 0);
		// Reinstalling the package with versionCode 74 is the only difference from
		// sameVersionAsksNothing, which gets no alert, so this code brings the update dialog.
		info.versionCode = 74;
		shadowOf(pm).installPackage(info);
		menu();
		// The version check finishes in the background after the menu opens, hence the wait.
		Kiosk.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("업데이트 안내", shadowOf(update).getTitle().toString());
		Kiosk.press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(update.isShowing());
	}

	@Test
	public void sameVersionAsksNothing() throws Exception {
		menu();
		// No alert is expected, so there is nothing to wait for; settle() gives the background
		// check a fixed time to show one.
		Kiosk.settle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
