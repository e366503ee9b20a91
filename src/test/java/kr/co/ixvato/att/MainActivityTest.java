package kr.co.ixvato.att;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void loginFormShowsTitleAndEmptyIdAlerts() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("샘플 출결서비스 v3.41", ((TextView) activity.findViewById(R.id.textView4)).getText().toString());

		activity.findViewById(R.id.loginbutton).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("아이디와 비밀번호를 입력해 주세요.", shadowOf(alert).getMessage().toString());
	}
}
