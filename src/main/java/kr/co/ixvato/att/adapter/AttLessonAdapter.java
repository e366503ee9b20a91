package kr.co.ixvato.att.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import kr.co.ixvato.att.R;
import kr.co.ixvato.att.util.AES256Util;
import kr.co.ixvato.att.util.HttpsNew;
import kr.co.ixvato.att.util.RbPreference;
import kr.co.ixvato.att.util.Utility;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Lesson rows of the lesson popup: name and inTime–outTime, in red when that kind is already
 * recorded (dupYn "Y"). Choosing a row records it for that lesson and hands the server's reply
 * back to the screen that opened the popup (result code 1, extras "result" and "attNo").
 */
public class AttLessonAdapter extends ArrayAdapter<HashMap<String, String>> {
	private static final String LESSON_CHK_URL = "https://att9.academy.example/att/attLessonChk.do";

	private final int layoutResourceId;
	private final Activity activity;

	public AttLessonAdapter(Context context, int layoutResourceId, ArrayList<HashMap<String, String>> list, Context mContext) {
		super(context, layoutResourceId, list);
		this.layoutResourceId = layoutResourceId;
		this.activity = (Activity) mContext;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
		}
		final HashMap<String, String> lesson = getItem(position);
		TextView name = row.findViewById(R.id.lesson_name);
		name.setText(lesson.get("lessonName"));
		name.setTextColor("Y".equals(lesson.get("dupYn")) ? Color.RED : Color.BLACK);
		((TextView) row.findViewById(R.id.lesson_time)).setText(lesson.get("inTime") + " ~ " + lesson.get("outTime"));
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				choose(lesson);
			}
		});
		return row;
	}

	private void choose(final HashMap<String, String> lesson) {
		ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("tokenKey", new RbPreference(activity).getValue("tokenKey", "")));
		data.add(new BasicNameValuePair("seq", lesson.get("seq")));
		data.add(new BasicNameValuePair("attNo", lesson.get("attNo")));
		data.add(new BasicNameValuePair("lessonCode", lesson.get("lessonCode")));
		data.add(new BasicNameValuePair("attKind", lesson.get("attKind")));
		data.add(new BasicNameValuePair("c", AES256Util.aesEncode(Utility.getNow())));
		new HttpsNew() {
			@Override
			protected void onPostExecute(String result) {
				Intent intent = new Intent();
				// A failed request (null) goes on as "", which the screens show as an unstable network.
				intent.putExtra("result", result == null ? "" : result);
				intent.putExtra("attNo", lesson.get("attNo"));
				activity.setResult(Activity.RESULT_FIRST_USER, intent);
				activity.finish();
			}
		}.execute(LESSON_CHK_URL, data);
	}
}
