/*
 * Grid adapter that puts each Item's bitmap and title into one cell. The cell layout passed to the
 * constructor is inflated only when the grid offers no view to reuse.
 */
package kr.co.ixvato.att.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import kr.co.ixvato.att.R;

/**
 * Shows each student's picture and title in the given cell layout (row_grid).
 */
public class CustomGridViewAdapter extends ArrayAdapter<Item> {
	private final int layoutResourceId;

	public CustomGridViewAdapter(Context context, int layoutResourceId, ArrayList<Item> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
		}
		// Image and title are both set on every call, so a reused cell never keeps the previous
		// item's picture.
		Item item = getItem(position);
		((ImageView) row.findViewById(R.id.item_image)).setImageBitmap(item.getImage());
		((TextView) row.findViewById(R.id.item_text)).setText(item.getTitle());
		return row;
	}
}
