package kr.co.ixvato.att;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import kr.co.ixvato.att.util.RbPreference;
import kr.co.ixvato.att.util.Utility;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stub.AttServer;

/** Test helpers: the server stand-in, a stored login, and waiting for the app's background work. */
final class Kiosk {

	/** Starts the server stand-in (once) with fresh data. */
	static void server() throws Exception {
		AttServer.start();
	}

	/**
	 * Logs in at the server as MainActivity does and stores what it stores, then starts the app at
	 * MainActivity (the network check reads its context), which goes on to the menu.
	 */
	static RbPreference login(String id) throws Exception {
		JSONObject json = new JSONObject(Utility.sendServerSSLNew("https://att9.service.example/att/getTokenKey.do",
				Arrays.asList(new BasicNameValuePair("membId", id), new BasicNameValuePair("password", "1234"))));
		RbPreference pref = new RbPreference(RuntimeEnvironment.getApplication());
		pref.put("membId", id);
		pref.put("tokenKey", json.getString("tokenKey"));
		pref.put("compName", json.getString("compName"));
		pref.put("priceType", json.getString("priceType"));
		shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).clearNextStartedActivities();
		return pref;
	}

	/** Opens a screen the way the menu does, through its button. */
	static <T extends Activity> T fromMenu(int button, Class<T> screen) {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.findViewById(button).performClick();
		Intent open = shadowOf(menu).getNextStartedActivity();
		assertEquals(screen.getName(), open.getComponent().getClassName());
		return Robolectric.buildActivity(screen, open).setup().get();
	}

	/** Runs the main looper until the condition holds, while background threads do their work. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Lets background work that should change nothing finish. */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Presses a button of the alert shown last and runs what it posted. */
	static void press(int whichButton) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(whichButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the dialog shown last, or null. */
	static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView message = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}
}
