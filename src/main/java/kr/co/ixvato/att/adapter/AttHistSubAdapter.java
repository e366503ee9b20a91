/*
 * Binds each AttHistItemVO of the history list to one row, filling six text fields from the item's
 * getters. A row is inflated from the layout id given to the constructor only when the list passes
 * no view to reuse.
 */
package kr.co.ixvato.att.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import kr.co.ixvato.att.R;
import kr.co.ixvato.att.vo.AttHistItemVO;

/**
 * One history row: number, name, grade, lesson, kind (등원/하원/외출/복귀) and time.
 */
public class AttHistSubAdapter extends ArrayAdapter<AttHistItemVO> {
	/**
	 * Layout used for every row this adapter inflates.
	 */
	private final int layoutResourceId;

	public AttHistSubAdapter(Context context, int layoutResourceId, ArrayList<AttHistItemVO> list, Context mContext) {
		super(context, layoutResourceId, list);
		this.layoutResourceId = layoutResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already has this layout, so only its text changes; all six fields are set
		// on every call, so nothing from the previous item stays visible.
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
		}
		AttHistItemVO vo = getItem(position);
		((TextView) row.findViewById(R.id.hist_no)).setText(vo.getNo());
		((TextView) row.findViewById(R.id.hist_name)).setText(vo.getMembName());
		((TextView) row.findViewById(R.id.hist_grade)).setText(vo.getGrade());
		((TextView) row.findViewById(R.id.hist_lesson)).setText(vo.getLessonName());
		((TextView) row.findViewById(R.id.hist_kind)).setText(vo.getAttIoTypeVw());
		((TextView) row.findViewById(R.id.hist_time)).setText(vo.getLogHm());
		return row;
	}
}
