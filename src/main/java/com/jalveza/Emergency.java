/*
 * Shows the emergency contacts list built from index-aligned resource arrays and locks the screen
 * to portrait. On devices with a phone radio, tapping a row animates it between a collapsed height
 * of 40 dp and an expanded height of 80 dp, with a highlight while open. The last tapped row is
 * remembered so that opening another row collapses it.
 */
package com.jalveza;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ch.ellevio.lib.UnitConverter;

import com.jalveza.object.EmergencyItem;
import com.jalveza.utils.EmergencyAdapter;

import java.util.ArrayList;

public class Emergency extends JalvezaFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	private ListView listView;
	private View openView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		View v = inflater.inflate(R.layout.emergency, container, false);
		listView = (ListView) v.findViewById(R.id.emergencyList);
		TextView title = (TextView) v.findViewById(R.id.fragment_title);
		title.setText(getString(R.string.menu_emergency));

		
		initList();
		
		return v;
	}

	@Override
	protected void onCreateHeaderMenu(LayoutInflater inflater, ViewGroup container) {

	}

	/**
	 * Titles drive the loop, so the number and icon arrays must be at least as long as the title
	 * array.
	 */
	private void initList() {
		ArrayList<EmergencyItem> items = new ArrayList<EmergencyItem>();

		String[] title = getResources().getStringArray(R.array.emergency_title);
		String[] number = getResources().getStringArray(R.array.emergency_number);
		TypedArray icon = getResources().obtainTypedArray(R.array.emergency_icon);

		for (int i = 0; i < title.length; i++) {
			EmergencyItem item = new EmergencyItem(title[i], number[i], icon.getDrawable(i));
			items.add(item);
		}
		icon.recycle();

		EmergencyAdapter adapter = new EmergencyAdapter(getActivity(), 0, items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		TelephonyManager telephonyManager = (TelephonyManager) getActivity().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		// Only devices able to make calls expand the item
		if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {

			// A height above 40 dp in pixels means the row is expanded, so the tap collapses it.
			// Otherwise it expands, and the previously opened row, if different, is collapsed.
			if (view.getLayoutParams().height > UnitConverter.convertToDPPixel(40, getActivity())) {
				expandView(view, false);
			} else {
				expandView(view, true);
				if (openView != null && openView != view) {
					expandView(openView, false);
				}
			}
			openView = view;
		}

	}

	/**
	 * Targets are given in dp and converted to pixels before the animation computes its change.
	 */
	private void expandView(View v, boolean expand) {
		int targetHeight;

		if (!expand) {
			targetHeight = 40;
			v.setBackgroundColor(Color.TRANSPARENT);
		} else {
			targetHeight = 80;
			v.setBackgroundColor(getResources().getColor(R.color.emergency_selected));
		}

		DropDownAnim anim = new DropDownAnim(v, UnitConverter.convertToDPPixel(targetHeight, getActivity()));
		anim.setDuration(150);

		v.startAnimation(anim);
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Grows or shrinks a view's layout height linearly with the interpolated time. For example,
	 * from 120 px toward 240 px the offset is 120, so at time 0.5 the height is 180 px.
	 */
	public class DropDownAnim extends Animation {
		private final View view;
		private final int offsetHeight;
		private final int originalHeight;

		public DropDownAnim(View view, int targetHeight) {
			this.view = view;
			// Both values are read from the current layout height when the animation is built, so
			// a row caught mid-animation starts from its partial height.
			offsetHeight = targetHeight - view.getLayoutParams().height;
			originalHeight = view.getLayoutParams().height;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			int newHeight = (int) (offsetHeight * interpolatedTime);
			view.getLayoutParams().height = originalHeight + newHeight;
			view.requestLayout();
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
		}

		@Override
		public boolean willChangeBounds() {
			return true;
		}
	}

}
