package com.jalveza.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.ellevio.lib.UnitConverter;

import com.jalveza.R;
import com.jalveza.object.EmergencyItem;

import java.util.List;

/**
 * Rows of the emergency list: icon, title and number on one 40 dp line, and below it a 40 dp call
 * button. The row's height is set in pixels on its layout params, which Emergency reads and
 * animates to open (80 dp) or close the row, so the closed row clips the button.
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
		public Button call;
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
			row.setOrientation(LinearLayout.VERTICAL);
			LinearLayout line = new LinearLayout(getContext());
			line.setOrientation(LinearLayout.HORIZONTAL);
			row.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));

			holder = new ViewHolder();
			holder.icon = new ImageView(getContext());
			holder.icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			holder.icon.setPadding(padding, padding, padding, padding);
			line.addView(holder.icon, new LinearLayout.LayoutParams(rowHeight, rowHeight));

			holder.title = new TextView(getContext());
			holder.title.setGravity(Gravity.CENTER_VERTICAL);
			holder.title.setSingleLine(true);
			line.addView(holder.title, new LinearLayout.LayoutParams(0, rowHeight, 1));

			holder.number = new TextView(getContext());
			holder.number.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			holder.number.setPadding(padding, 0, padding, 0);
			line.addView(holder.number, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, rowHeight));

			// Not focusable, so that a tap elsewhere on the row still reaches the list's item click.
			holder.call = new Button(getContext());
			holder.call.setText(R.string.phone_confirm);
			holder.call.setFocusable(false);
			holder.call.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View button) {
					// ACTION_DIAL needs no permission, and Android refuses ACTION_CALL for emergency numbers.
					String number = (String) button.getTag();
					getContext().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
				}
			});
			row.addView(holder.call, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));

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
		holder.call.setTag(item.getNumber());
		return v;
	}
}
