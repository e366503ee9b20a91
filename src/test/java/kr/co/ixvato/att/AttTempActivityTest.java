/*
 * Drives the attendance keypad and the temperature screen it opens against AttServer: an arrival
 * by number becomes a recorded event, and a temperature typed on the second screen is attached to
 * that event on OK. With the server stopped, both screens must show the network message, and the
 * stored login must stay.
 */
package kr.co.ixvato.att;

import static kr.co.ixvato.att.AttActivityTest.NUMBER_1111;
import static kr.co.ixvato.att.AttActivityTest.press;
import static kr.co.ixvato.att.AttActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;

import kr.co.ixvato.att.util.RbPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import stub.AttServer;

@RunWith(RobolectricTestRunner.class)
public class AttTempActivityTest {

	private RbPreference pref;

	@Before
	public void login() throws Exception {
		// Start the server before logging in, because start() clears its tokens and would refuse a
		// token issued earlier.
		Kiosk.server();
		pref = Kiosk.login("academy");
	}

	@Test
	public void arrivalOpensTemperatureEntryWhichRecordsIt() throws Exception {
		AttTempActivity activity = Robolectric.buildActivity(AttTempActivity.class).setup().get();
		press(activity, R.id.button_in);
		press(activity, NUMBER_1111);
		press(activity, R.id.button_ok);
		// The number check replies in the background, so the next screen is started only after
		// AttServer has answered.
		Kiosk.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(TempActivity.class.getName(), open.getComponent().getClassName());
		// start() emptied the event list, so index 0 is this arrival.
		assertEquals("I", AttServer.events.get(0).kind);

		TempActivity temp = Robolectric.buildActivity(TempActivity.class, open).setup().get();
		assertEquals("홍길동님 등원 처리되었습니다.", text(temp, R.id.text_result));
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// The test fires the init callback itself, and what is spoken is the ttsMsg of AttServer's
		// reply.
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("홍길동님 등원", tts.getLastSpokenText());

		press(temp, R.id.button_36, R.id.button_ok);
		// An entry without the decimal digit must neither open a screen nor reach the event; there
		// is no change to wait for, so settle() just gives background work time.
		Kiosk.settle();
		assertNull(shadowOf(temp).getNextStartedActivity());
		assertNull(AttServer.events.get(0).temp);

		press(temp, R.id.button_36, R.id.button_5);
		assertEquals("36.5", text(temp, R.id.text_input));
		press(temp, R.id.button_ok);
		Kiosk.waitFor(() -> shadowOf(temp).peekNextStartedActivity() != null);
		assertEquals(AttTempActivity.class.getName(), shadowOf(temp).getNextStartedActivity().getComponent().getClassName());
		// attTempChk.do writes the value onto the student's newest arrival or departure event.
		assertEquals("36.5", AttServer.events.get(0).temp);
	}

	@Test
	public void unreachableServerIsShownOnBothScreensAndKeepsTheLogin() throws Exception {
		AttTempActivity activity = Robolectric.buildActivity(AttTempActivity.class).setup().get();
		Intent open = new Intent(activity, TempActivity.class).putExtra("attNo", "1111").putExtra("attKind", "I");
		TempActivity temp = Robolectric.buildActivity(TempActivity.class, open).setup().get();
		AttServer.stop();
		press(activity, NUMBER_1111);
		press(activity, R.id.button_ok);
		press(temp, R.id.button_36, R.id.button_5, R.id.button_ok);
		Kiosk.waitFor(() -> !text(activity, R.id.text_result).isEmpty() && !text(temp, R.id.text_result).isEmpty());
		assertEquals("인터넷 상태가 불안정 합니다. 다시 시도해 주세요.", text(activity, R.id.text_result));
		assertEquals("인터넷 상태가 불안정 합니다. 다시 시도해 주세요.", text(temp, R.id.text_result));
		assertNull(shadowOf(temp).getNextStartedActivity());
		assertEquals("academy", pref.getValue("membId", ""));
	}
}
