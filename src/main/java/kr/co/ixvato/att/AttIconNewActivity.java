/*
 * Runs a lesson attendance screen with two grids of students: one of students waiting to check in
 * and one of students already checked in. In onCreate the lesson list is loaded synchronously into
 * a spinner. Picking a lesson starts StudentListTask, which fetches the students, downloads their
 * photos and splits them into gridArrayIn and gridArrayOut; studentSett then binds those lists to
 * the grids. Tapping a tile runs AttProc, and long-pressing a check-out tile runs AttCancelProc;
 * on success each moves or removes the tile. The click listeners share choiceVo and attEventKind
 * with the tasks, and failures generally end in tokenFail, which clears preferences and returns to
 * MainActivity.
 */
package kr.co.ixvato.att;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import kr.co.ixvato.att.util.AES256Util;
import kr.co.ixvato.att.util.CustomGridViewAdapter;
import kr.co.ixvato.att.util.HttpsNew;
import kr.co.ixvato.att.util.Item;
import kr.co.ixvato.att.util.RbPreference;
import kr.co.ixvato.att.util.SSLConnect;
import kr.co.ixvato.att.util.Utility;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the speech init callback so that this activity can be passed as the listener when
 * myTTS is built in onCreate.
 */
public class AttIconNewActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {
	/**
	 * Base address for every request path below and for the SSL call made in onCreate.
	 */
	private static final String DOMAIN = "https://att9.attendance.example";
	/**
	 * Fallback photo, downloaded at most once into noImage and used for any student whose own
	 * image fails to load.
	 */
	private static final String NO_IMAGE = "https://school.attendance.example/images/animals/rect/no_img.png";
	GridView gridViewIn;
	Item choiceVo;
	GridView gridViewOut;
	/**
	 * Cached across lesson reloads; it stays null until the first StudentListTask runs.
	 */
	private Bitmap noImage = null;
	CustomGridViewAdapter customGridAdapter;
	CustomGridViewAdapter customGridAdapterOut;

	/**
	 * Static reference set in onCreate, used by the listeners for network checks and for building
	 * confirmation dialogs.
	 */
	private static Context mContext;

	private Menu menu;
	private TextToSpeech myTTS;

	/**
	 * App version as a string, sent as the "version" parameter with each attendance and cancel
	 * request.
	 */
	private static String VERSION;

	private RbPreference pref = null;

	/**
	 * The spinner fires one selection event when its adapter is first set; this flag lets the
	 * listener swallow that event so no student list loads until the user picks a lesson.
	 */
	private boolean isFirstStart = true;
	
	/**
	 * Mirrors the stored "iconConfirmYn" preference; when true, check-in and check-out taps ask
	 * for confirmation before sending.
	 */
	private boolean confirmYn =false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_att_icon_new);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 화면 꺼짐
																				// 방지
		pref = new RbPreference(this);
		myTTS = new TextToSpeech(this, this);
		AES256Util.getInstance();
		SSLConnect ssl = new SSLConnect();
		// Called before any request is made; its return value is not used.
		ssl.postHttps(DOMAIN, 1000, 1000);

		mContext = this;
		VERSION = String.valueOf(Utility.getAppVersion(this));

		// Any stored value other than exactly "Y", including the empty default, leaves
		// confirmation off.
		if (pref.getValue("iconConfirmYn", "")!=null && pref.getValue("iconConfirmYn", "").equals("Y")) {
			confirmYn=true;
		}
		
		
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(pref.getValue("compName", ""));
		getSupportActionBar().setElevation(1f);
		// Runs on the UI thread and blocks until the lesson request completes, because
		// initLessonList waits on the task with get().
		initLessonList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	/**
	 * Parallel lists: the spinner shows mArGeneral, and the same position in mArGeneralItem holds
	 * that entry's code, so the two must always be appended together.
	 */
	ArrayList<String> mArGeneral;
	ArrayList<Item> mArGeneralItem;
	Spinner mSpinner;

	/**
	 * Builds the spinner entries as a prompt entry, then one entry per lesson returned by the
	 * server, then a final unclassified entry, and attaches the selection listener.
	 */
	public void initLessonList() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("tokenKey", pref.getValue("tokenKey", "")));
		// The "c" parameter is the current time from Utility.getNow, encrypted with AES256Util.
		nameValuePairs.add(new BasicNameValuePair("c", AES256Util.aesEncode(Utility.getNow())));
		String result = null;

		try {

			mArGeneralItem = new ArrayList<Item>();
			mArGeneral = new ArrayList<String>();
			// 바로추가
			mArGeneralItem.add(new Item(null, "수업선택", "none", ""));
			mArGeneral.add("수업을 선택 하세요.");

			// get() waits for the background request, so this line holds the UI thread until the
			// response arrives.
			result = new HttpsNew().execute(DOMAIN + "/att/attLessonList.do", nameValuePairs).get();

			JSONArray arr = new JSONArray(result);
			for (int cnt = 0; cnt < arr.length(); cnt++) {
				JSONObject jsonObj = arr.getJSONObject(cnt);
				mArGeneralItem.add(new Item(null, jsonObj.getString("lessonName"), jsonObj.getString("lessonCode"), ""));

				mArGeneral.add(jsonObj.getString("lessonName"));
			}
		} catch (Exception e) {
			// Any failure, whether from the request or from JSON parsing, calls tokenFail and
			// finishes the activity. Execution still falls through below, so the spinner is built
			// from whatever entries were added.
			tokenFail();
			e.printStackTrace();
		}
		// The unclassified entry with code "not" is always last. For example, with two lessons the
		// positions are 0 for the prompt, 1 and 2 for the lessons, and 3 for this entry.
		mArGeneralItem.add(new Item(null, "미분류", "not", ""));
		mArGeneral.add("미분류");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				mArGeneral);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinner = findViewById(R.id.spinner1);
		mSpinner.setAdapter(adapter);
		mSpinner.setOnItemSelectedListener(new MyOnItemSelectedListener());

	}

	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// The first selection event comes from the initial spinner setup and is ignored
			if (!isFirstStart) {
				if (!Utility.checkNetworkMsg(mContext)) {
					return;
				}
				// pos indexes mArGeneralItem directly because it is kept in the same order as the
				// adapter's labels.
				Item t = mArGeneralItem.get(pos);

				new StudentListTask().execute(t.getCode());
			}
			isFirstStart = false;
		}

		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to MenuActivity and finishes this screen instead of using the default back
		// behaviour.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(this.getApplicationContext(), MenuActivity.class);
			startActivity(intent);
			finish();
			return false;
		}
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Checks whichever of the two confirm options matches confirmYn, and stores the menu so
		// onOptionsItemSelected can clear both checks later.
		if (confirmYn==true) {
			MenuItem confirmItem = menu.findItem(R.id.action_confirmYnY);
			confirmItem.setChecked(true);
		} else {
			MenuItem confirmItem = menu.findItem(R.id.action_confirmYnN);
			confirmItem.setChecked(true);
		}
		this.menu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// Both options are unchecked first, then the selected one is re-checked below, so the pair
		// acts like a radio group. This depends on menu having been stored by
		// onPrepareOptionsMenu.
		menu.findItem(R.id.action_confirmYnN).setChecked(false);		menu.findItem(R.id.action_confirmYnY).setChecked(false);
		
		if (id == android.R.id.home) {
			Intent intent = new Intent(this.getApplicationContext(), MenuActivity.class);
			startActivity(intent);
			finish();
		} else if (id == R.id.action_confirmYnY) {
			// Persisted so the choice is restored by the check in onCreate on the next launch.
			pref.put("iconConfirmYn", "Y");
			item.setChecked(true);
			confirmYn=true;
		} else if (id == R.id.action_confirmYnN) {
			pref.put("iconConfirmYn", "N");
			item.setChecked(true);
			confirmYn=false;
		} 
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Downloads the URL and decodes it into a Bitmap. It returns null when any exception occurs or
	 * when the stream cannot be decoded, and it always disconnects in finally. It does network I/O
	 * on the calling thread and is only called from StudentListTask.doInBackground.
	 */
	private Bitmap filesTask(String download_file_url) {
		Bitmap bm = null;
		URL myFileUrl;
		HttpURLConnection conn = null;
		try {
			myFileUrl = new URL(download_file_url);
			conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setDoInput(true);
			conn.connect();
			InputStream is = conn.getInputStream();
			bm = BitmapFactory.decodeStream(is);
		} catch (Exception e) { // Catch the download exception
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		return bm;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		myTTS.shutdown();
	}

	// ------------------------------------------------------
	private class StudentListTask extends AsyncTask<String, Void, Void> {
		/**
		 * Created together with the task, shown in onPreExecute and dismissed in onPostExecute; it
		 * is not cancelable, so the screen cannot be used while students load.
		 */
		ProgressDialog asyncDialog = new ProgressDialog(AttIconNewActivity.this);

		@Override
		protected void onPreExecute() {
			// 다이얼로그바 생성
			asyncDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			asyncDialog.setMessage("로딩중입니다..");
			asyncDialog.setCancelable(false);
			// 다이얼로그바 보여주기
			asyncDialog.show();

			super.onPreExecute();

		}

		@Override
		protected Void doInBackground(String... lessonCode) {
			// Fresh lists replace the previous lesson's lists; they are filled on the background
			// thread and read by studentSett only after onPostExecute.
			gridArrayIn = new ArrayList<Item>();
			gridArrayOut = new ArrayList<Item>();
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			nameValuePairs.add(new BasicNameValuePair("tokenKey", pref.getValue("tokenKey", "")));
			nameValuePairs.add(new BasicNameValuePair("lessonCode", lessonCode[0]));
			JSONArray arr;
			String result = null;
			try {
				result = Utility.sendServerSSLNew(DOMAIN + "/att/attLessonStudList.do", nameValuePairs);
				arr = new JSONArray(result);

				// The fallback image is fetched only on the first load, then reused.
				if (noImage == null) {
					noImage = filesTask(NO_IMAGE);
				}

				for (int cnt = 0; cnt < arr.length(); cnt++) {
					JSONObject jsonObj = arr.getJSONObject(cnt);
					String imgUrl = jsonObj.getString("imgUrl");

					if (imgUrl != null && imgUrl.startsWith("http:")) {
						imgUrl = imgUrl.replaceFirst("http", "https");
					}
					// Photos are downloaded one at a time, so load time grows with the number of
					// students.
					Bitmap bitmap = filesTask(imgUrl);
					if (bitmap == null) {
						bitmap = noImage;
					}
					String allowPointStr = "";
					// When points are enabled, the tile title becomes the name, a newline, the
					// points and "P"; for example, 30 points gives name + "\n30P".
					if (jsonObj.getString("iconAttPntYn").equals("Y")) {
						allowPointStr = "\n" + jsonObj.getString("point") + "P";
					} 
					
					// Both flags "N" puts the student in the check-in grid; inYn "Y" with outYn
					// "N" puts them in the check-out grid. Any other combination, such as outYn
					// "Y", appears in neither grid.
					if (jsonObj.getString("inYn").equals("N") && jsonObj.getString("outYn").equals("N")) {
						gridArrayIn.add(new Item(bitmap, jsonObj.getString("membName")+allowPointStr, jsonObj.getString("membNo"),
								jsonObj.getString("lessonCode")));
					} else if (jsonObj.getString("inYn").equals("Y") && jsonObj.getString("outYn").equals("N")) {
						gridArrayOut.add(new Item(bitmap, jsonObj.getString("membName"), jsonObj.getString("membNo"),
								jsonObj.getString("lessonCode")));
					}

				}

			} catch (Exception e) {
				// tokenFail shows a Toast and starts an activity, so it is posted to the UI
				// thread. onPostExecute still runs afterwards and binds the partly filled lists.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						tokenFail();
					}
				});
				e.printStackTrace();
			}

			return null;
		}

		protected void onPostExecute(Void unused) {
			// 다이얼로그바 닫기
			asyncDialog.dismiss();
			super.onPostExecute(unused);
			studentSett();

		}
	}

	// ------------------------------------------------------

	ArrayList<Item> gridArrayIn = null;
	ArrayList<Item> gridArrayOut = null;

	/**
	 * Looks the grid views up once, but builds new adapters on every call because StudentListTask
	 * replaces both lists.
	 */
	private void studentSett() {
		if (gridViewIn == null) {
			gridViewIn = findViewById(R.id.gridView1);
			gridViewOut = findViewById(R.id.gridView2);
		}
		customGridAdapter = new CustomGridViewAdapter(this, R.layout.row_grid, gridArrayIn);
		gridViewIn.setAdapter(customGridAdapter);
		gridViewIn.setOnItemClickListener(mMessageClicked);
		customGridAdapterOut = new CustomGridViewAdapter(this, R.layout.row_grid, gridArrayOut);
		gridViewOut.setAdapter(customGridAdapterOut);
		gridViewOut.setOnItemClickListener(mMessageClickedOut);
		gridViewOut.setOnItemLongClickListener(mMessageClickedOutLong);
	}

	/**
	 * "I" means check-in and "O" means check-out; the click listeners set it, and AttProc reads it
	 * both to send eventKind and to choose which list to update.
	 */
	String attEventKind = "I";
	String lessonCode = "";

	// 등원 터치
	private final AdapterView.OnItemClickListener mMessageClicked = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
			
			// Stored in a field because the confirmation dialog and AttProc read the tapped item
			// later.
			choiceVo = (Item) parent.getAdapter().getItem(position);

			attEventKind = "I";
			lessonCode = choiceVo.getCode();

			if (!Utility.checkNetworkMsg(mContext)) {
				return;
			}
			if (confirmYn) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
				alertDialogBuilder.setTitle(choiceVo.getTitle());
				alertDialogBuilder.setMessage("등원처리 하시겠습니까?");
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setPositiveButton("예", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// The grid position travels through the task and comes back as its result,
						// so the same index can be removed on success.
						new AttProc().execute(position);
					}
				});
				alertDialogBuilder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			} else {
				new AttProc().execute(position);
			}
		}
	};

	// 하원 터치
	private final AdapterView.OnItemClickListener mMessageClickedOut = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
			
			choiceVo = (Item) parent.getAdapter().getItem(position);

			attEventKind = "O";
			
			if (!Utility.checkNetworkMsg(mContext)) {
				return;
			}
			
			if (confirmYn) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
				alertDialogBuilder.setTitle(choiceVo.getTitle());
				alertDialogBuilder.setMessage("하원처리 하시겠습니까?");
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setPositiveButton("예", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						new AttProc().execute(position);
					}
				});
				alertDialogBuilder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			} else {
				new AttProc().execute(position);
			}

		}
	};

	/**
	 * Sends a check-in or check-out for choiceVo. The result is the position on success, -99 when
	 * the response is null or empty, and -1 when the flag is false or an exception occurs.
	 */
	private class AttProc extends AsyncTask<Integer, Void, Integer> {
		ProgressDialog asyncDialog = new ProgressDialog(AttIconNewActivity.this);

		@Override
		protected void onPreExecute() {
			// 다이얼로그바 생성
			asyncDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			asyncDialog.setMessage("처리중입니다..");
			asyncDialog.setCancelable(false);
			// 다이얼로그바 보여주기
			asyncDialog.show();

			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... position) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("tokenKey", pref.getValue("tokenKey", "")));
			nameValuePairs.add(new BasicNameValuePair("membNo", choiceVo.getCode()));
			nameValuePairs.add(new BasicNameValuePair("eventKind", attEventKind));
			nameValuePairs.add(new BasicNameValuePair("version", VERSION));
			nameValuePairs.add(new BasicNameValuePair("lessonCode", choiceVo.getLessonCode()));
			nameValuePairs.add(new BasicNameValuePair("c", AES256Util.aesEncode(Utility.getNow())));

			String result = null;
			JSONObject jsonObj = null;
			try {
				result = Utility.sendServerSSLNew(DOMAIN + "/att/attIconChk.do", nameValuePairs);
				if (result != null && !result.equals("")) {
					jsonObj = new JSONObject(result);
					if (jsonObj.getBoolean("flag")) {
						// Speaks the server-supplied message; QUEUE_FLUSH drops any speech still
						// queued.
						myTTS.speak(jsonObj.getString("ttsMsg"), TextToSpeech.QUEUE_FLUSH, null);
						return position[0];
					}
				} else {
					// -99: empty server response, treated as an unstable connection
					return -99;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}
			return -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// 다이얼로그바 닫기
			asyncDialog.dismiss();
			super.onPostExecute(result);

			// A non-negative result is a grid position and is routed by attEventKind; -99 shows a
			// retry prompt; anything else, including a false flag, goes to tokenFail.
			if (result > -1) {
				if (attEventKind.equals("I")) {
					AttInOk(result);
				} else {
					AttOutOk(result);
				}
			} else if (result == -99) {
				myTTS.speak("인터넷 상태가 불안정합니다. 다시 시도해 주세요.", TextToSpeech.QUEUE_FLUSH, null);
				showAlert("인터넷 상태가 불안정 합니다. 다시 시도해 주세요.");
			} else {
				tokenFail();
			}
		}
	}

	/**
	 * Same request shape as AttProc but posts to the cancel endpoint, with no -99 case: an empty
	 * response fails JSON parsing and returns -1, which leads to tokenFail.
	 */
	private class AttCancelProc extends AsyncTask<Integer, Void, Integer> {
		ProgressDialog asyncDialog = new ProgressDialog(AttIconNewActivity.this);

		@Override
		protected void onPreExecute() {
			// 다이얼로그바 생성
			asyncDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			asyncDialog.setMessage("처리중입니다..");
			asyncDialog.setCancelable(false);
			// 다이얼로그바 보여주기
			asyncDialog.show();

			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... position) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("tokenKey", pref.getValue("tokenKey", "")));
			nameValuePairs.add(new BasicNameValuePair("membNo", choiceVo.getCode()));
			nameValuePairs.add(new BasicNameValuePair("eventKind", attEventKind));
			nameValuePairs.add(new BasicNameValuePair("lessonCode", choiceVo.getLessonCode()));
			nameValuePairs.add(new BasicNameValuePair("version", VERSION));
			nameValuePairs.add(new BasicNameValuePair("c", AES256Util.aesEncode(Utility.getNow())));

			JSONObject jsonObj;
			try {
				String result = Utility.sendServerSSLNew(DOMAIN + "/att/attIconCancelChk.do", nameValuePairs);
				jsonObj = new JSONObject(result);
				if (jsonObj.getBoolean("flag")) {
					myTTS.speak(jsonObj.getString("ttsMsg"), TextToSpeech.QUEUE_FLUSH, null);
					return position[0];
				}
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}

			return -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// 다이얼로그바 닫기
			asyncDialog.dismiss();
			super.onPostExecute(result);
			if (result > -1) {

				AttInCancelOk(result);
			} else {
				tokenFail();
			}
		}
	}

	// 등록취소터치
	private final AdapterView.OnItemLongClickListener mMessageClickedOutLong = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
			
			// Long-press exists only on the check-out grid, so cancelling always starts from a
			// checked-in student.
			choiceVo = (Item) parent.getAdapter().getItem(position);

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AttIconNewActivity.this);
			alertDialogBuilder.setTitle("등원취소 확인");
			alertDialogBuilder.setMessage(choiceVo.getTitle() + " 원생 등원을 취소 하시겠습니까?");
			alertDialogBuilder.setPositiveButton("예", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					new AttCancelProc().execute(position);

				}
			});
			alertDialogBuilder.setNegativeButton("아니오", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 취소버튼을 누를경우 다이얼로그창을 닫으면 다이얼로그 창도 닫히긴 하지만 자동으로 닫혀도록 이벤트를 줬기때문에 생략가능
				}
			});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();

			// Returning true consumes the long press, so the grid does not also deliver a normal
			// click for it.
			return true;
		}
	};

	/**
	 * Undoes a check-in: it removes the tile at the returned position from the check-out list and
	 * appends a copy of choiceVo to the check-in list, refreshing each adapter after its list
	 * changes.
	 */
	private void AttInCancelOk(int result) {
		gridArrayOut.remove(result);
		gridViewOut.clearChoices();

		customGridAdapterOut.notifyDataSetChanged();
		gridArrayIn.add(new Item(choiceVo.getImage(), choiceVo.getTitle(), choiceVo.getCode(), choiceVo.getLessonCode()));
		customGridAdapter.notifyDataSetChanged();

	}

	// 본동작.등원완료
	private void AttInOk(int result) {
		// Removes by index first, then appends a copy built from choiceVo, so the title keeps any
		// points suffix from the check-in grid.
		gridArrayIn.remove(result);

		gridViewIn.clearChoices();
		customGridAdapter.notifyDataSetChanged();
		gridArrayOut.add(new Item(choiceVo.getImage(), choiceVo.getTitle(), choiceVo.getCode(), choiceVo.getLessonCode()));
		customGridAdapterOut.notifyDataSetChanged();
	}

	// 하원완료
	private void AttOutOk(int result) {
		// A checked-out student is only removed, so they appear in neither grid until the lesson
		// is reloaded.
		gridArrayOut.remove(result);
		gridViewOut.clearChoices();
		customGridAdapterOut.notifyDataSetChanged();
	}

	/**
	 * Posts to the UI thread, so it can be called from any thread; the OK button only closes the
	 * dialog.
	 */
	public void showAlert(final String msg) {
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(AttIconNewActivity.this);
				builder.setTitle("알림");
				builder.setMessage(msg).setCancelable(false).setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs the version check every time the screen returns to the foreground.
		Utility.versionCheck(this, this);
		
	}

	/**
	 * Clears every stored preference, including tokenKey and iconConfirmYn, then opens
	 * MainActivity and finishes this screen.
	 */
	public void tokenFail() {
		Toast toast = Toast.makeText(getApplicationContext(), "세션이 만료 되었습니다. 다시 로그인 하시기 바랍니다.", Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		pref.removeAll();
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	/**
	 * Empty, so no speak call waits for or checks the engine's init status.
	 */
	@Override
	public void onInit(int status) {

	}
}
