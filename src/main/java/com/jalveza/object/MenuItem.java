package com.jalveza.object;

import android.graphics.drawable.Drawable;

/**
 * One entry of the drawer menu: its logo and its title.
 */
public class MenuItem {

	private Drawable image;
	private String title;

	public MenuItem(Drawable image, String title) {
		this.image = image;
		this.title = title;
	}

	public Drawable getImage() {
		return image;
	}

	public String getTitle() {
		return title;
	}
}
