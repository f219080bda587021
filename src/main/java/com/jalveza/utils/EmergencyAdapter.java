package com.jalveza.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.ellevio.lib.UnitConverter;

import com.jalveza.object.EmergencyItem;

import java.util.List;

/**
 * Rows of the emergency list: icon, title and number on one 40 dp line. The row's height is set in
 * pixels on its layout params, which Emergency reads and animates to open (80 dp) or close the row.
 * Icon and texts stay on the top 40 dp, so an opened row only grows below them.
 */
public class EmergencyAdapter extends ArrayAdapter<EmergencyItem> {

	private static final int ROW_HEIGHT_DP = 40;
	private static final int PADDING_DP = 8;

	/**
	 * Holds the row's child views in its tag, so recycled rows skip the lookups.
	 */
	private static class ViewHolder {
		public ImageView icon;
		public TextView title;
		public TextView number;
	}

	public EmergencyAdapter(Context context, int layoutResourceId, List<EmergencyItem> objects) {
		super(context, layoutResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		int rowHeight = UnitConverter.convertToDPPixel(ROW_HEIGHT_DP, getContext());
		if (v == null) {
			int padding = UnitConverter.convertToDPPixel(PADDING_DP, getContext());
			LinearLayout row = new LinearLayout(getContext());
			row.setOrientation(LinearLayout.HORIZONTAL);

			holder = new ViewHolder();
			holder.icon = new ImageView(getContext());
			holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			holder.icon.setPadding(padding, padding, padding, padding);
			row.addView(holder.icon, new LinearLayout.LayoutParams(rowHeight, rowHeight));

			holder.title = new TextView(getContext());
			holder.title.setGravity(Gravity.CENTER_VERTICAL);
			holder.title.setSingleLine(true);
			row.addView(holder.title, new LinearLayout.LayoutParams(0, rowHeight, 1));

			holder.number = new TextView(getContext());
			holder.number.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			holder.number.setPadding(padding, 0, padding, 0);
			row.addView(holder.number, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, rowHeight));

			row.setTag(holder);
			v = row;
		} else {
			holder = (ViewHolder) v.getTag();
		}
		// A row is shown closed; a recycled one may have been opened by Emergency.
		v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, rowHeight));
		v.setBackgroundColor(Color.TRANSPARENT);

		EmergencyItem item = getItem(position);
		holder.icon.setImageDrawable(item.getIcon());
		holder.title.setText(item.getTitle());
		holder.number.setText(item.getNumber());
		return v;
	}
}
