/*
 * Robolectric tests of the number-keypad attendance screen and its lesson popup. Each test logs in
 * through Kiosk, presses keypad buttons and waits for the result text. It then checks the shown
 * and spoken message and the events AttServer recorded. The press and text helpers and NUMBER_1111
 * are also used by the camera screen tests. The cases cover arrival, an unknown number, input
 * without a number, an unreachable server, go-out with a name confirmation, and the two-lesson
 * popup with choice, failure and cancel.
 */
package kr.co.ixvato.att;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import stub.AttServer;

@RunWith(RobolectricTestRunner.class)
public class AttActivityTest {

	@Before
	public void server() throws Exception {
		// Every case starts from this call; the offline cases stop AttServer only after it.
		Kiosk.server();
	}

	/**
	 * The account is logged in before setup() builds and starts the screen. Tests open different
	 * accounts ("check", "academy") to get different screens.
	 */
	private AttActivity open(String account) throws Exception {
		Kiosk.login(account);
		return Robolectric.buildActivity(AttActivity.class).setup().get();
	}

	/**
	 * Clicks the views in the given order, like taps on the keypad; an id not on the screen throws
	 * NullPointerException.
	 */
	static void press(Activity activity, int... ids) {
		for (int id : ids) {
			activity.findViewById(id).performClick();
		}
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Four presses of the 1 key, the number of the student who has a single lesson.
	 */
	static final int[] NUMBER_1111 = { R.id.button_1, R.id.button_1, R.id.button_1, R.id.button_1 };

	@Test
	public void arrivalByNumberIsShownSpokenAndRecorded() throws Exception {
		AttActivity activity = open("academy");
		press(activity, R.id.button_in);
		// The kind is pressed before the digits, and the input shows the kind word followed by the
		// number, as in 등원1111.
		press(activity, NUMBER_1111);
		assertEquals("등원1111", text(activity, R.id.text_input));
		// The reply comes back asynchronously, so the test waits on the result text instead of
		// checking at once.
		press(activity, R.id.button_ok);
		Kiosk.waitFor(() -> !text(activity, R.id.text_result).isEmpty());
		assertEquals("홍길동님 등원 처리되었습니다.", text(activity, R.id.text_result));
		assertEquals("홍길동님 등원", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		assertEquals(1, AttServer.events.size());
		assertEquals("I", AttServer.events.get(0).kind);
		assertEquals("L01", AttServer.events.get(0).lessonCode);
		assertEquals("", text(activity, R.id.text_input));
	}

	@Test
	public void unknownNumberIsReported() throws Exception {
		AttActivity activity = open("academy");
		// A number that is not registered produces the message and no event.
		press(activity, R.id.button_9, R.id.button_9, R.id.button_ok);
		Kiosk.waitFor(() -> !text(activity, R.id.text_result).isEmpty());
		assertEquals("등록되지 않은 번호입니다.", text(activity, R.id.text_result));
		assertTrue(AttServer.events.isEmpty());
	}

	@Test
	public void kindWithoutNumberOrEmptyInputIsNotSent() throws Exception {
		AttActivity activity = open("academy");
		// OK on empty input, then a kind with no digits. Neither may send, and settle() gives any
		// late request a chance to appear before the checks.
		press(activity, R.id.button_ok);
		press(activity, R.id.button_in, R.id.button_ok);
		assertEquals("등원", text(activity, R.id.text_input));
		Kiosk.settle();
		assertEquals("", text(activity, R.id.text_result));
		assertTrue(AttServer.events.isEmpty());
	}

	@Test
	public void unreachableServerIsShownAndSpoken() throws Exception {
		AttActivity activity = open("academy");
		// The server is stopped after the screen has opened, so only the check request fails; the
		// same message is both shown and spoken.
		AttServer.stop();
		press(activity, NUMBER_1111);
		press(activity, R.id.button_ok);
		Kiosk.waitFor(() -> !text(activity, R.id.text_result).isEmpty());
		assertEquals("인터넷 상태가 불안정 합니다. 다시 시도해 주세요.", text(activity, R.id.text_result));
		assertEquals("인터넷 상태가 불안정 합니다. 다시 시도해 주세요.", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
	}

	@Test
	public void recheckByNameAfterGoOutThenYesRecordsG() throws Exception {
		// Under this account a name confirmation appears before anything is sent, and only the
		// positive button records kind G.
		Kiosk.login("goback");
		AttActivity activity = Kiosk.fromMenu(R.id.btnMenuCheckID, AttActivity.class);
		// The go-out row becomes visible only after the screen's start-up work, hence the wait
		// before pressing it.
		Kiosk.waitFor(() -> activity.findViewById(R.id.button_box2).getVisibility() == View.VISIBLE);
		press(activity, NUMBER_1111);
		press(activity, R.id.button_goout);
		Kiosk.waitFor(() -> Kiosk.dialogMessage() != null);
		assertEquals("[윤서연]님이 맞습니까?", Kiosk.dialogMessage());
		assertTrue(AttServer.events.isEmpty());
		Kiosk.press(DialogInterface.BUTTON_POSITIVE);
		Kiosk.waitFor(() -> !text(activity, R.id.text_result).isEmpty());
		assertEquals("윤서연님 외출 처리되었습니다.", text(activity, R.id.text_result));
		assertEquals(1, AttServer.events.size());
		assertEquals("G", AttServer.events.get(0).kind);
	}

	@Test
	public void goOutRowOnlyWhereAllowedAndSendsG() throws Exception {
		// With the "check" account the go-out row stays hidden even after pending work has
		// settled.
		AttActivity other = open("check");
		Kiosk.settle();
		assertEquals(View.GONE, other.findViewById(R.id.button_box2).getVisibility());

		AttActivity activity = open("academy");
		Kiosk.waitFor(() -> activity.findViewById(R.id.button_box2).getVisibility() == View.VISIBLE);
		press(activity, NUMBER_1111);
		press(activity, R.id.button_goout);
		Kiosk.waitFor(() -> !text(activity, R.id.text_result).isEmpty());
		assertEquals("홍길동님 외출 처리되었습니다.", text(activity, R.id.text_result));
		assertEquals("G", AttServer.events.get(0).kind);
	}

	/** 등원 for 김철수, who has two lessons: the screen opens the lesson popup; its intent. */
	private static Intent arriveWithTwoLessons(AttActivity activity) throws Exception {
		// Arrival for 2222, who has two lessons: instead of recording, the screen starts the popup
		// for a result, and the test captures that intent.
		press(activity, R.id.button_in, R.id.button_2, R.id.button_2, R.id.button_2, R.id.button_2, R.id.button_ok);
		Kiosk.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	@Test
	public void twoLessonsOpenThePopupAndTheChoiceComesBack() throws Exception {
		AttActivity activity = open("academy");
		Intent opened = arriveWithTwoLessons(activity);
		// The popup is built from the captured intent because Robolectric does not launch started
		// activities itself.
		AttLessonPopActivity popup = Robolectric.buildActivity(AttLessonPopActivity.class, opened).setup().get();
		ListView list = popup.findViewById(R.id.listview_lesson_sub);
		assertEquals(2, list.getAdapter().getCount());
		// Row 1 is the second lesson; its time text is inTime, " ~ " and outTime, as in 16:30 ~
		// 18:00.
		View second = list.getAdapter().getView(1, null, list);
		assertEquals("초등 영어", ((TextView) second.findViewById(R.id.lesson_name)).getText().toString());
		assertEquals("16:30 ~ 18:00", ((TextView) second.findViewById(R.id.lesson_time)).getText().toString());
		assertTrue(AttServer.events.isEmpty());

		// Clicking the row sends the record request; the popup finishes with result code 1 and the
		// student's number in attNo.
		second.performClick();
		Kiosk.waitFor(popup::isFinishing);
		assertEquals(1, shadowOf(popup).getResultCode());
		Intent result = shadowOf(popup).getResultIntent();
		assertEquals("2222", result.getStringExtra("attNo"));
		// The result is passed back by hand with the same intent and code 1. The screen then shows
		// and speaks the outcome, and the event carries the chosen lesson L02.
		shadowOf(activity).receiveResult(opened, 1, result);
		Kiosk.waitFor(() -> !text(activity, R.id.text_result).isEmpty());
		assertEquals("김철수님 등원 처리되었습니다.", text(activity, R.id.text_result));
		assertEquals("김철수님 등원", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		assertEquals("L02", AttServer.events.get(0).lessonCode);
	}

	@Test
	public void popupChoiceOnUnreachableServerIsShown() throws Exception {
		AttActivity activity = open("academy");
		Intent opened = arriveWithTwoLessons(activity);
		AttLessonPopActivity popup = Robolectric.buildActivity(AttLessonPopActivity.class, opened).setup().get();
		ListView list = popup.findViewById(R.id.listview_lesson_sub);
		// Stopping the server after the popup opened makes the row's request fail. The screen then
		// shows the unstable-network message.
		AttServer.stop();
		list.getAdapter().getView(1, null, list).performClick();
		Kiosk.waitFor(popup::isFinishing);
		shadowOf(activity).receiveResult(opened, 1, shadowOf(popup).getResultIntent());
		Kiosk.waitFor(() -> !text(activity, R.id.text_result).isEmpty());
		assertEquals("인터넷 상태가 불안정 합니다. 다시 시도해 주세요.", text(activity, R.id.text_result));
	}

	@Test
	public void popupCancelRecordsNothing() throws Exception {
		AttActivity activity = open("academy");
		AttLessonPopActivity popup = Robolectric.buildActivity(AttLessonPopActivity.class, arriveWithTwoLessons(activity)).setup().get();
		// Cancel finishes the popup at once with RESULT_CANCELED, and no event appears even after
		// pending work runs.
		press(popup, R.id.button_choice_cancel);
		assertTrue(popup.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(popup).getResultCode());
		Kiosk.settle();
		assertTrue(AttServer.events.isEmpty());
	}
}
