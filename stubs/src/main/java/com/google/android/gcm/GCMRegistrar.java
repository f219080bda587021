// Stand-in for the GCM client library (not served by any registry): reads the registration id that
// the GoogleCloudMessaging stand-in issued and keeps the "registered on server" flag, both in the
// app's SharedPreferences; nothing leaves the machine.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

public final class GCMRegistrar {

	/** Same file and key as com.google.android.gms.gcm.GoogleCloudMessaging writes. */
	private static final String PREFS_NAME = "com.google.android.gcm";
	private static final String KEY_REG_ID = "regId";
	private static final String KEY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/** The id GoogleCloudMessaging.register issued, or "" before any registration. */
	public static String getRegistrationId(Context context) {
		return getPrefs(context).getString(KEY_REG_ID, "");
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		getPrefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
