/*
 * Drives MainActivity's login form against AttServer. An empty id alerts, a good login stores the
 * reply in RbPreference and opens the menu, a wrong password alerts and stores nothing, and a
 * stored id skips the form.
 */
package kr.co.ixvato.att;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import kr.co.ixvato.att.util.RbPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void server() throws Exception {
		// Reloads the server's data before each test, dropping tokens handed out earlier.
		Kiosk.server();
	}

	private MainActivity loginWith(String id, String password) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.membId)).setText(id);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		// Returns right after the click while the login request runs in the background, so callers
		// wait for its effect.
		activity.findViewById(R.id.loginbutton).performClick();
		return activity;
	}

	@Test
	public void loginFormShowsTitleAndEmptyIdAlerts() throws Exception {
		MainActivity activity = loginWith("", "1234");
		assertEquals("샘플 출결서비스 v3.41", ((TextView) activity.findViewById(R.id.textView4)).getText().toString());
		Kiosk.waitFor(() -> Kiosk.dialogMessage() != null);
		assertEquals("아이디와 비밀번호를 입력해 주세요.", Kiosk.dialogMessage());
	}

	@Test
	public void goodLoginStoresTokenAndOpensMenu() throws Exception {
		MainActivity activity = loginWith("academy", "1234");
		Kiosk.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(MenuActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		RbPreference pref = new RbPreference(activity);
		// AttServer hands out UUID.randomUUID().toString(): 32 hex digits plus 4 hyphens gives 36.
		assertEquals(36, pref.getValue("tokenKey", "").length());
		assertEquals("샘플학원", pref.getValue("compName", ""));
		assertEquals("P", pref.getValue("priceType", ""));
		assertEquals("academy", pref.getValue("membId", ""));
	}

	@Test
	public void wrongPasswordAlerts() throws Exception {
		MainActivity activity = loginWith("academy", "wrong");
		// Waits for this exact text, the resultMsg AttServer sends when the password does not
		// match, not just for any dialog.
		Kiosk.waitFor(() -> "로그인 정보가 올바르지 않습니다.".equals(Kiosk.dialogMessage()));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("", new RbPreference(activity).getValue("tokenKey", ""));
	}

	@Test
	public void storedIdSkipsTheForm() throws Exception {
		// Stores membId without touching the form, so the next MainActivity goes straight to the
		// menu and finishes itself.
		Kiosk.login("academy");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(true, activity.isFinishing());
	}
}
