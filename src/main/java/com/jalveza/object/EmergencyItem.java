package com.jalveza.object;

import android.graphics.drawable.Drawable;

/**
 * One emergency service: its name, its phone number and its icon.
 */
public class EmergencyItem {

	private String title;
	private String number;
	private Drawable icon;

	public EmergencyItem(String title, String number, Drawable icon) {
		this.title = title;
		this.number = number;
		this.icon = icon;
	}

	public String getTitle() {
		return title;
	}

	public String getNumber() {
		return number;
	}

	public Drawable getIcon() {
		return icon;
	}
}
