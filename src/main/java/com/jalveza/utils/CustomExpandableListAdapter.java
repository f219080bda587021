/*
 * Expandable list adapter that keeps SimpleExpandableListAdapter's data binding and restyles each
 * group row by its expanded state. The arrow view swaps its drawable and right margin, and the row
 * background switches between a highlight color and transparent. Child rows are left as the base
 * class builds them.
 */
package com.jalveza.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SimpleExpandableListAdapter;

import com.jalveza.R;

import java.util.List;
import java.util.Map;

@SuppressLint("ResourceAsColor")
public class CustomExpandableListAdapter extends SimpleExpandableListAdapter {

	private Context context;

	public CustomExpandableListAdapter(Context context_arg,
			List<? extends Map<String, ?>> groupData, int groupLayout,
			String[] groupFrom, int[] groupTo,
			List<? extends List<? extends Map<String, ?>>> childData,
			int childLayout, String[] childFrom, int[] childTo) {
		super(context_arg, groupData, groupLayout, groupFrom, groupTo,
				childData, childLayout, childFrom, childTo);
		context = context_arg;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View v = super.getGroupView(groupPosition, isExpanded, convertView,
				parent);
		// New params are made on every call because a recycled row may still carry the other
		// state's margin; the alignment rules take effect when the row is a RelativeLayout.
		RelativeLayout.LayoutParams layout_params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layout_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layout_params.addRule(RelativeLayout.CENTER_VERTICAL);
		// Margins are in dp scaled to pixels: on a density-2.0 screen, 17 becomes 34 px when
		// expanded and 20 becomes 40 px when collapsed.
		float scale = context.getResources().getDisplayMetrics().density;

		if (isExpanded) {
			// Expects the group layout's third child to be a RelativeLayout; any other view type
			// throws a ClassCastException here.
			RelativeLayout arrow_image_view = (RelativeLayout) ((ViewGroup) v)
					.getChildAt(2);
			arrow_image_view.setBackgroundResource(R.drawable.list_arrow_red_down);
			layout_params.setMargins(0, 0, (int) (17 * scale), 0);
			arrow_image_view.setLayoutParams(layout_params);
			v.setBackgroundColor(context.getResources().getColor(
					R.color.expandable_list_selected));
		} else {
			RelativeLayout arrow_image_view = (RelativeLayout) ((ViewGroup) v)
					.getChildAt(2);
			arrow_image_view.setBackgroundResource(R.drawable.list_arrow_red);
			layout_params.setMargins(0, 0, (int) (20 * scale), 0);
			arrow_image_view.setLayoutParams(layout_params);
			v.setBackgroundColor(context.getResources().getColor(
					android.R.color.transparent));
		}

		return v;
	}
}
