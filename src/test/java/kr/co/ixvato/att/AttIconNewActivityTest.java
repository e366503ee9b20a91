/*
 * Robolectric tests of the icon attendance screen. A spinner picks a lesson, gridView1 shows that
 * lesson's students who have not arrived and gridView2 those who have. Tapping a student records
 * an arrival and moves the icon. A confirmed long tap on an arrived student cancels it. The tests
 * also cover the ask-first option kept in the iconConfirmYn preference and a refused token ending
 * the session.
 */
package kr.co.ixvato.att;

import static kr.co.ixvato.att.AttActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.Menu;
import android.widget.GridView;
import android.widget.Spinner;

import androidx.appcompat.view.menu.MenuBuilder;

import kr.co.ixvato.att.util.Item;
import kr.co.ixvato.att.util.RbPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import stub.AttServer;

@RunWith(RobolectricTestRunner.class)
public class AttIconNewActivityTest {

	private RbPreference pref;

	@Before
	public void login() throws Exception {
		Kiosk.server();
		pref = Kiosk.login("academy");
	}

	private static GridView grid(AttIconNewActivity activity, int id) {
		return activity.findViewById(id);
	}

	private static int count(AttIconNewActivity activity, int id) {
		// A grid with no adapter yet counts as empty, so waits can begin before the first load.
		return grid(activity, id).getAdapter() == null ? 0 : grid(activity, id).getAdapter().getCount();
	}

	/** Opens the screen and chooses the first lesson (초등 수학: 홍길동 and 김철수). */
	private static AttIconNewActivity chooseMath() throws Exception {
		AttIconNewActivity activity = Kiosk.fromMenu(R.id.btnMenuCheckIcon, AttIconNewActivity.class);
		Spinner spinner = activity.findViewById(R.id.spinner1);
		// Position 1 is the first lesson after the spinner's leading entry; the wait ends once
		// both of its students are shown.
		spinner.setSelection(1);
		Kiosk.waitFor(() -> count(activity, R.id.gridView1) == 2);
		return activity;
	}

	private static void tap(AttIconNewActivity activity, int id, int position) {
		GridView grid = grid(activity, id);
		// Goes through performItemClick so the grid's item click listener runs as it would for a
		// real tap.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}

	private static Menu options(AttIconNewActivity activity) {
		// The menu is built by hand and both callbacks run, so the confirm items show the state
		// the screen would give them.
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void lessonStudentsTapToArriveAndLongTapToCancel() throws Exception {
		AttIconNewActivity activity = chooseMath();
		Spinner spinner = activity.findViewById(R.id.spinner1);
		// The spinner holds four entries: the lesson at position 1 and the unclassified entry
		// last, at position 3.
		assertEquals(4, spinner.getAdapter().getCount());
		assertEquals("초등 수학", spinner.getAdapter().getItem(1));
		assertEquals("미분류", spinner.getAdapter().getItem(3));
		Item first = (Item) grid(activity, R.id.gridView1).getAdapter().getItem(0);
		assertEquals("홍길동\n120P", first.getTitle());
		assertTrue(first.getImage() != null);

		// A tap sends the arrival with lesson L01 and moves the student from gridView1 to
		// gridView2.
		tap(activity, R.id.gridView1, 0);
		Kiosk.waitFor(() -> count(activity, R.id.gridView2) == 1);
		assertEquals(1, count(activity, R.id.gridView1));
		assertEquals("홍길동님 등원", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		assertEquals("L01", AttServer.events.get(0).lessonCode);

		GridView out = grid(activity, R.id.gridView2);
		// The long-click listener is called directly. Confirming cancels the arrival, removes the
		// event at the server and returns the student to gridView1.
		out.getOnItemLongClickListener().onItemLongClick(out, null, 0, 0);
		Kiosk.press(DialogInterface.BUTTON_POSITIVE);
		Kiosk.waitFor(() -> count(activity, R.id.gridView1) == 2);
		assertEquals(0, count(activity, R.id.gridView2));
		assertTrue(AttServer.events.isEmpty());
	}

	@Test
	public void confirmOptionAsksFirstAndStaysChecked() throws Exception {
		AttIconNewActivity activity = chooseMath();
		Menu menu = options(activity);
		assertTrue(menu.findItem(R.id.action_confirmYnN).isChecked());
		// Choosing the Y item saves "Y" in iconConfirmYn, so a tap now asks first and sends
		// nothing until the dialog is answered.
		activity.onOptionsItemSelected(menu.findItem(R.id.action_confirmYnY));
		assertEquals("Y", pref.getValue("iconConfirmYn", ""));

		tap(activity, R.id.gridView1, 0);
		assertEquals("등원처리 하시겠습니까?", Kiosk.dialogMessage());
		Kiosk.settle();
		assertTrue(AttServer.events.isEmpty());

		// A newly opened screen reads the saved preference and shows the Y item checked.
		AttIconNewActivity again = Kiosk.fromMenu(R.id.btnMenuCheckIcon, AttIconNewActivity.class);
		assertTrue(options(again).findItem(R.id.action_confirmYnY).isChecked());
	}

	@Test
	public void refusedTokenEndsTheSession() {
		// A refused token shows the session-expired toast, starts MainActivity and clears the
		// stored membId.
		pref.put("tokenKey", "expired");
		AttIconNewActivity activity = Kiosk.fromMenu(R.id.btnMenuCheckIcon, AttIconNewActivity.class);
		assertEquals("세션이 만료 되었습니다. 다시 로그인 하시기 바랍니다.", ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", pref.getValue("membId", ""));
	}
}
