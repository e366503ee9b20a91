/*
 * Robolectric tests of today's attendance history screen. Events are recorded by posting straight
 * to the server as the number screen does, then the screen is opened from the menu and its list
 * adapter is inspected. Rows are newest first, with a running number rather than the student's
 * number, and the input field filters them by name, including Hangul initial consonants.
 */
package kr.co.ixvato.att;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import kr.co.ixvato.att.util.AES256Util;
import kr.co.ixvato.att.util.RbPreference;
import kr.co.ixvato.att.util.Utility;
import kr.co.ixvato.att.vo.AttHistItemVO;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AttHistActivityTest {

	private RbPreference pref;

	@Before
	public void login() throws Exception {
		Kiosk.server();
		pref = Kiosk.login("academy");
	}

	/** Records an event at the server as the number screen does. */
	private void record(String number, String eventKind) {
		// getInstance() must run before aesEncode so the key is prepared; the c value is the
		// encoded current time.
		AES256Util.getInstance();
		Utility.sendServerSSLNew("https://attendance-new.example/att/attNumberChk.do", Arrays.asList(
				new BasicNameValuePair("tokenKey", pref.getValue("tokenKey", "")), new BasicNameValuePair("attNo", number),
				new BasicNameValuePair("eventKind", eventKind), new BasicNameValuePair("attConfirmYn", "N"),
				new BasicNameValuePair("version", "75"), new BasicNameValuePair("c", AES256Util.aesEncode(Utility.getNow()))));
	}

	private static ListAdapter rows(AttHistActivity activity) {
		return ((ListView) activity.findViewById(R.id.listview_bus_sub)).getAdapter();
	}

	/**
	 * Joins a row's number, name and kind text with spaces, so one assertion checks a whole row.
	 */
	private static String row(AttHistActivity activity, int position) {
		AttHistItemVO item = (AttHistItemVO) rows(activity).getItem(position);
		return item.getNo() + " " + item.getMembName() + " " + item.getAttIoTypeVw();
	}

	@Test
	public void listsTodayNewestFirstAndFiltersByInitials() {
		record("1111", "I");
		record("2222", "G");
		AttHistActivity activity = Kiosk.fromMenu(R.id.btnMenuCheckHist, AttHistActivity.class);
		assertEquals(2, rows(activity).getCount());
		// With two events, row 0 holds the later one, numbered 2, and row 1 the earlier, numbered
		// 1. For example, 2222 shows as 2 and 1111 as 1.
		assertEquals("2 김철수 외출", row(activity, 0));
		assertEquals("1 홍길동 등원", row(activity, 1));
		ListView list = activity.findViewById(R.id.listview_bus_sub);
		TextView kind = rows(activity).getView(1, null, list).findViewById(R.id.hist_kind);
		assertEquals("등원", kind.getText().toString());

		EditText input = activity.findViewById(R.id.input);
		// The initials match only one row's name; clearing the field brings both rows back.
		input.setText("ㅎㄱ");
		assertEquals(1, rows(activity).getCount());
		assertEquals("1 홍길동 등원", row(activity, 0));
		input.setText("");
		assertEquals(2, rows(activity).getCount());
	}

	@Test
	public void pullToRefreshShowsAnEventRecordedMeanwhile() {
		record("1111", "I");
		AttHistActivity activity = Kiosk.fromMenu(R.id.btnMenuCheckHist, AttHistActivity.class);
		assertEquals(1, rows(activity).getCount());
		record("3333", "I");
		// onRefresh is called directly and the main looper is idled for a second so the reloaded
		// list is in place; the new event becomes row 0, numbered 2.
		activity.onRefresh();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(2, rows(activity).getCount());
		assertEquals("2 한가람 등원", row(activity, 0));
	}

	@Test
	public void noRecordsShowEmptyListWithoutAlertAndFilterKeepsItEmpty() {
		AttHistActivity activity = Kiosk.fromMenu(R.id.btnMenuCheckHist, AttHistActivity.class);
		// With no events the list gets no adapter and no alert appears; filtering leaves it
		// without one.
		assertNull(rows(activity));
		assertNull(Kiosk.dialogMessage());
		((EditText) activity.findViewById(R.id.input)).setText("ㅎ");
		assertNull(rows(activity));
	}

	@Test
	public void refusedTokenAlerts() {
		// When the server refuses the stored token, the screen shows the load-failure alert.
		pref.put("tokenKey", "expired");
		Kiosk.fromMenu(R.id.btnMenuCheckHist, AttHistActivity.class);
		assertEquals("정보를 가져오는데 실패 하였습니다.", Kiosk.dialogMessage());
	}
}
