/*
 * Button whose typeface comes from the bold font asset when it is inflated from layout XML.
 */
package com.jalveza.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class VSButtonBold extends Button {
	
	public VSButtonBold(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	public VSButtonBold(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public VSButtonBold(Context context) {
		super(context);
		init(null);
	}

	/**
	 * Only the XML constructors pass attributes, so a button built in code keeps the default
	 * typeface; each instance loads the asset again.
	 */
	private void init(AttributeSet attrs) {

		if (attrs != null) {
	        Typeface custom_font = Typeface.createFromAsset(getContext().getAssets(),  "fonts/Transat_Text_Bold.ttf");
	        setTypeface(custom_font);
		}
	}
}
