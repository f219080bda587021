/*
 * Builds and sends the device registration request for push notifications, and holds the
 * preference key names the package shares. buildRegisterURL gathers the register URL and app name
 * from IDsLoader, the app version, the device's Android ID and the locale language, and
 * URL-encodes each into a query string. registerOnServer sends that URL as an HTTP GET, reads the
 * body with convertStreamToString and then marks the device registered through GCMRegistrar.
 * Failures in these steps are logged or printed and not rethrown, so callers never see an
 * exception from them.
 */
package ch.ellevio.notification.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Helper class used to communicate with the notification server.
 */
public final class CommonUtilities 
{
	public static final String REGISTER_URL 			= "registerUrl";
	public static final String SENDER_ID				= "sender_id";
	public static final String APP_NAME 				= "app_name";
	public static final String NOTIFICATIONS_ENABLE 	= "notifEnable";
	public static final String CUSTOM_NOTIFICATION 		= "custom_notification";
	public static final String COMPLETE_TEXT_URL		= "completeTextUrl";
	public static final String ID_ARTICLE_URL			= "idArticleUrl";
	public static final String MAIN_ACTIVITY_CLASS		= "mainApplicationClass";
	public static final String NOTIFICATION_ACTIVITY_CLASS	= "notificationApplicationClass";
	
	public static final String LOLIPOP_ICONE 				= "lolipop_notif_icon";
	public static final String LOLIPOP_BACKCOLOR_RED 		= "lolipop_backcolor_red";
	public static final String LOLIPOP_BACKCOLOR_GREEN 		= "lolipop_backcolor_green";
	public static final String LOLIPOP_BACKCOLOR_BLUE 		= "lolipop_backcolor_blue";
	
	public static final String DEBUG_TAG		= "GCM";
	/**
	 * A constant true, so every DEBUG-guarded log call in registerOnServer runs.
	 */
	public static final boolean DEBUG 			= true;
	
	public static String NOTIF_ICON 			= "ic_stat_notif_icon";
	public static String NOTIF_ICON_LOLIPOP 	= "ic_stat_notif_icon";
	
	/**
	 * Reads the key spelled "NOTIFICATIONS_ENABLE" from the default shared preferences; when that
	 * key has never been written, notifications count as enabled.
	 */
	public static boolean getNotifEnable(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("NOTIFICATIONS_ENABLE", true);
	}
	
	/**
	 * Build the URL for register the current device to the server
	 * @param regId
	 * @return string URL (!null)
	 */
	public static String buildRegisterURL(final Context context,final String regId)
	{
		IDsLoader idsLoader = IDsLoader.getInstance(context);
		
		String url 			= idsLoader.getRegisterUrl();
		String appName 		= idsLoader.getAppName();
		// Stays empty when the package lookup fails, so appversion is then sent with an empty
		// value.
		String appVersion 	= "";
		
		try 
		{
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}
		
		// deviceId and deviceUid read the same ANDROID_ID setting, so devicename and deviceuid
		// carry the same value.
		String deviceId 	= Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID); 
		String deviceUid 	= Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID); 
		// The three push flags are sent as enabled whatever getNotifEnable returns.
		String notifEnabledString = "enabled";
		
		Log.i("Notification", "-----------------------------------------");
		Log.i("Notification", "Device ID : "+deviceId);
		Log.i("Notification", "regId : "+regId);
		Log.i("Notification", "-----------------------------------------");
		
		Log.i("Notification", url);
		
		// The query starts with "?", so url is expected to carry no query of its own. Every value
		// passes through encodeParameter, so spaces become "+" and reserved characters become
		// percent escapes; for example, an app name "My App" is sent as "My+App".
		String params = "";
		params += "?task=register";
		params += "&appname="		+ encodeParameter(appName);
		params += "&appversion="	+ encodeParameter(appVersion);
		params += "&deviceuid="		+ encodeParameter(deviceUid);
		params += "&devicetoken="	+ encodeParameter(regId);
		params += "&devicename="	+ encodeParameter(deviceId);
		params += "&devicemodel="	+ encodeParameter("Android");
		// SDK_INT as a decimal string, for example "21" on Lollipop.
		params += "&deviceversion="	+ encodeParameter(String.valueOf(Build.VERSION.SDK_INT));
		params += "&pushbadge="		+ encodeParameter(notifEnabledString);
		params += "&pushalert="		+ encodeParameter(notifEnabledString);
		params += "&pushsound="		+ encodeParameter(notifEnabledString);
		params += "&lang="			+ encodeParameter(Locale.getDefault().getLanguage());

		Log.i("Registry params : ", params);
		
		return (url+params);
	}
	
	/**
	 * Encode parameters to make it java url friendly
	 * @param Parameter
	 * @return encoded parameter
	 */
	public static String encodeParameter(String Parameter)
	{
		// Returned unchanged if UTF-8 is reported unsupported, so the parameter is then sent
		// empty.
		String encode = "";
		try 
		{
			encode = URLEncoder.encode(Parameter,"utf-8");
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		return encode;
	}

	/**
	 * Register this account/device pair within the server.
	 */
	public static void registerOnServer(final Context context, String regId) 
	{
		// Build the url for register operation
		String url = buildRegisterURL(context,regId);
		Log.i("Registre URL", "Url : "+url);
		
		try
		{
			// Send the values to the server
			HttpClient httpclient = new DefaultHttpClient();
			// HttpClient.execute blocks the calling thread until the response arrives, so this
			// method needs to run off the main thread.
			HttpGet httpget = new HttpGet(url);
			HttpResponse response = httpclient.execute(httpget);
			String result = convertStreamToString(response.getEntity().getContent());
			Log.i("Notification",result);
			
			// Mark the device as registered on the server
	        GCMRegistrar.setRegisteredOnServer(context, true);
	        
	        if (CommonUtilities.DEBUG) Log.d(DEBUG_TAG, "onRegistered() -  Response: " + result);
	    
		}
		catch (Exception e) 
		{
			if (CommonUtilities.DEBUG) Log.e(DEBUG_TAG,"onRegistered() - "+e.getMessage());
		}
	}
	
	/**
	 * Convert stream result to String
	 * @param is
	 * @return Result
	 */
	public static String convertStreamToString(InputStream is) {
		// Decodes with the platform default charset. Each line gets a trailing "\n", so a body
		// "ok" becomes "ok\n" and an empty body gives "". On a read error, the lines read so far
		// are returned.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// Closed in finally, so the stream is released even when reading fails.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
