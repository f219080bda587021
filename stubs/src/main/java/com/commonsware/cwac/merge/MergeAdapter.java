// Stand-in for cwac-merge's MergeAdapter (not served by any registry): a small replacement that
// shows its pieces (single views and adapters) one after another in one list.
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MergeAdapter extends BaseAdapter {

	/** The pieces in list order; a view added alone is wrapped in a one-row adapter. */
	private final List<ListAdapter> pieces = new ArrayList<ListAdapter>();

	/** A change in any piece is a change of the merged list. */
	private final DataSetObserver pieceObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	/** Adds one row showing this view; it is not clickable. */
	public void addView(View view) {
		pieces.add(new SingleViewAdapter(view));
	}

	public void addAdapter(ListAdapter adapter) {
		adapter.registerDataSetObserver(pieceObserver);
		pieces.add(adapter);
	}

	@Override
	public int getCount() {
		int count = 0;
		for (ListAdapter piece : pieces) {
			count += piece.getCount();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		Row row = rowAt(position);
		return row == null ? null : row.piece.getItem(row.position);
	}

	@Override
	public long getItemId(int position) {
		Row row = rowAt(position);
		return row == null ? -1 : row.piece.getItemId(row.position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Row row = rowAt(position);
		return row == null ? null : row.piece.getView(row.position, convertView, parent);
	}

	/** Each piece keeps its own view types, so rows are only recycled within their piece. */
	@Override
	public int getViewTypeCount() {
		int count = 0;
		for (ListAdapter piece : pieces) {
			count += piece.getViewTypeCount();
		}
		return Math.max(count, 1);
	}

	@Override
	public int getItemViewType(int position) {
		int typeOffset = 0;
		for (ListAdapter piece : pieces) {
			int size = piece.getCount();
			if (position < size) {
				int type = piece.getItemViewType(position);
				return type < 0 ? type : typeOffset + type;
			}
			position -= size;
			typeOffset += piece.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		for (ListAdapter piece : pieces) {
			if (!piece.areAllItemsEnabled()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		Row row = rowAt(position);
		return row == null ? false : row.piece.isEnabled(row.position);
	}

	/** A row of the merged list: the piece it comes from and its position in that piece. */
	private static class Row {

		final ListAdapter piece;
		final int position;

		Row(ListAdapter piece, int position) {
			this.piece = piece;
			this.position = position;
		}
	}

	/** The row at a position of the merged list, or null past its end. */
	private Row rowAt(int position) {
		for (ListAdapter piece : pieces) {
			int size = piece.getCount();
			if (position < size) {
				return new Row(piece, position);
			}
			position -= size;
		}
		return null;
	}

	/** One row holding a fixed view. */
	private static class SingleViewAdapter extends BaseAdapter {

		private final View view;

		SingleViewAdapter(View view) {
			this.view = view;
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return view;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return view;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}
	}
}
