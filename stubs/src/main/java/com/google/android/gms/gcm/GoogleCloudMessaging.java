// Stand-in for Google Cloud Messaging of Google Play services (not served by any registry):
// register issues a random registration id once and keeps it in the app's SharedPreferences, where
// com.google.android.gcm.GCMRegistrar reads it; nothing leaves the machine.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	/** Same file and key as com.google.android.gcm.GCMRegistrar reads. */
	private static final String PREFS_NAME = "com.google.android.gcm";
	private static final String KEY_REG_ID = "regId";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	/** The state lives in SharedPreferences, so each call may hand out a new object. */
	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	/**
	 * The first call issues a new random id; later calls return the same one.
	 */
	public String register(String... senderIds) throws IOException {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String regId = prefs.getString(KEY_REG_ID, "");
		if (regId.length() == 0) {
			regId = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_REG_ID, regId).commit();
		}
		return regId;
	}

	/** The intent's "message_type" extra; a plain message when it has none. */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
