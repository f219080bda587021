// Stand-in for the Google Analytics v3 SDK (not served by any registry): the parameter names the
// app sets.
package com.google.analytics.tracking.android;

public class Fields {

	/** Measurement Protocol parameter of the screen name. */
	public static final String SCREEN_NAME = "&cd";
}
