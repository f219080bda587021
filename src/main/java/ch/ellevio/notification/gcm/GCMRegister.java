package ch.ellevio.notification.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Gets the GCM registration id off the UI thread, keeps it, registers the device on the
 * notification server, then tells the listener on the UI thread. The listener is not told when
 * no id could be had.
 */
public class GCMRegister
{
	private static String registrationID = null;

	public static void register(final Context context, final OnGCMRegister listener)
	{
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params)
			{
				String regId;
				try
				{
					regId = GoogleCloudMessaging.getInstance(context).register(IDsLoader.getInstance(context).getSenderID());
				}
				catch (IOException e)
				{
					Log.e(CommonUtilities.DEBUG_TAG, "register() - " + e.getMessage());
					return null;
				}
				registrationID = regId;
				CommonUtilities.registerOnServer(context, regId);
				return regId;
			}

			@Override
			protected void onPostExecute(String regId)
			{
				if (regId != null)
					listener.OnGCMRegisterIsRegistred(regId);
			}
		}.execute();
	}

	/**
	 * The id of the last successful registration, null before it.
	 */
	public static String getRegistationID()
	{
		return registrationID;
	}
}
