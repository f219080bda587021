package com.jalveza.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalveza.R;
import com.jalveza.object.BookmarkItem;

import java.util.List;

/**
 * Rows of the drawer's bookmark section. The adapter reads the caller's list itself, so refilling
 * that list and notifying is enough to show the new bookmarks.
 */
public class DrawerBookmarkAdapter extends ArrayAdapter<BookmarkItem> {

	/**
	 * Holds the row's title view in its tag, so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		public TextView text;
	}

	public DrawerBookmarkAdapter(Context context, int layoutResourceId, List<BookmarkItem> objects) {
		super(context, layoutResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		if (v == null) {
			// Same row as the menu entries, without the logo.
			v = LayoutInflater.from(getContext()).inflate(R.layout.drawer_menu_item, parent, false);
			holder = new ViewHolder();
			holder.text = (TextView) v.findViewById(R.id.social_title);
			v.findViewById(R.id.social_logo).setVisibility(View.GONE);

			// A row marked for deletion is drawn in the selected colour. In edit mode the list
			// itself activates the tapped row (multiple choice), so the colour shows at once.
			StateListDrawable background = new StateListDrawable();
			background.addState(new int[] { android.R.attr.state_activated },
					new ColorDrawable(getContext().getResources().getColor(R.color.expandable_list_selected)));
			background.addState(StateSet.WILD_CARD, new ColorDrawable(Color.TRANSPARENT));
			v.setBackground(background);

			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		BookmarkItem item = getItem(position);
		holder.text.setText(item.getTitle());
		v.setActivated(item.isSelected());
		return v;
	}
}
