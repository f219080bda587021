package com.jalveza.object;

/**
 * One bookmarked resort in the drawer. The selected flag marks it for deletion while the drawer is
 * in edit mode.
 */
public class BookmarkItem {

	private String resortId;
	private String title;
	private boolean selected;

	public BookmarkItem(String resortId, String title) {
		this.resortId = resortId;
		this.title = title;
	}

	public String getResortId() {
		return resortId;
	}

	public String getTitle() {
		return title;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
