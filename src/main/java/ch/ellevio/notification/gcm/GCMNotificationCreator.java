/*
 * Turns a pushed message string into an Android Notification. getNotification parses the message
 * as JSON, or wraps plain text into a gcm object whose title and text are that text. It drops
 * messages with no title or text, picks a target URL and activity class from IDsLoader, and wraps
 * the intent in a PendingIntent under a random request code. createNotification then chooses a
 * builder by the optional v16 type and the API level, and getNotification adds sound, lights,
 * vibration and auto-cancel. lastID is left for the caller to use as the notification id.
 */
package ch.ellevio.notification.gcm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import ch.ellevio.lib.ImageLoader;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class GCMNotificationCreator 
{
	/**
	 * Set to a value from -1 to 98 by each getNotification call. GCMReceiver reads it right
	 * afterwards to post the notification under the same number that served as the PendingIntent
	 * request code.
	 */
	public static int lastID = 0;
	
	/**
	 * Copies text fields from the gcm object into the launch intent. For the "com.jalveza.home"
	 * activity only non-empty station and text values are added; for any other activity the text
	 * goes in as notificationMessage even when empty. A failed read falls back to "".
	 */
	private static void extractIntentParams(final Context ctx, Intent intent, JSONObject gcm)
	{
		IDsLoader loader = IDsLoader.getInstance(ctx);
		if (loader.getNotificationActivityClass().equalsIgnoreCase("com.jalveza.home")) 
		{
			if (gcm.has("stationID")) 
			{
				String station = "";
				try {
					station = gcm.getString("stationID");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (station != null && !station.isEmpty())
					intent.putExtra("notification_station", station);
			}
			if (gcm.has("text")) 
			{
				String text = "";
				try {
					text = gcm.getString("text");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (text != null && !text.isEmpty())
					intent.putExtra("notification_text", text);
			}
		}
		else 
		{
			if (gcm.has("text")) 
			{
				String text = "";
				try {
					text = gcm.getString("text");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				intent.putExtra("notificationMessage", text); 
			}
		}
	}
	
	public static Notification getNotification(final Context ctx, String notifMsg)
	{
		JSONObject notif = null;
		JSONObject gcm = null;
		String url = "";
		IDsLoader loader = IDsLoader.getInstance(ctx);
		
		Notification notification = null;
		
		try 
		{
			// Plain text such as "hello" becomes {"gcm":{"title":"hello","text":"hello"}}. A JSON
			// array passes isJSONValid but fails in the JSONObject constructor, which ends in the
			// catch below with a null return.
			if (isJSONValid(notifMsg))
				notif = new JSONObject(notifMsg);
			else
			{
				notif = new JSONObject();
				JSONObject temp = new JSONObject();
				temp.put("title", notifMsg);
				temp.put("text", notifMsg);
				notif.put("gcm", temp);
			}
			
			// Throws when the gcm key is absent or not an object, and the catch turns that into a
			// null return.
			gcm = notif.getJSONObject("gcm");
			// A null result tells GCMReceiver to post nothing.
			if (isGCMEmpty(gcm))
				return null;

			// Priority is completeText, then idArticle, then url, each used only when present and
			// non-empty. For example, completeText "42" gives getCompleteTextUrl() + "42".
			// matches("") is true only for the empty string.
			if (notif.has("completeText")&&!notif.getString("completeText").matches("")) 
				url = loader.getCompleteTextUrl() + notif.getString("completeText");
			
			else if (notif.has("idArticle")&&!notif.getString("idArticle").matches("")) 
				url = loader.getIdArticleUrl() + notif.getString("idArticle");
			
			else if (notif.has("url")&&!notif.getString("url").matches("")) 
				url = notif.getString("url");
			
			Log.i("Notification Center", url);
			
			Intent notificationIntent = null;
			try {
				// With a URL, the configured notification activity class is opened; otherwise the
				// main activity class is. Both are loaded by name through reflection.
				if (url!="") {
					Log.i("NotificationCenter", loader.getNotificationActivityClass());
					notificationIntent = new Intent(ctx, Class.forName(loader.getNotificationActivityClass()));
				} else {
					Log.i("NotificationCenter", loader.getMainActivityClass());
					notificationIntent = new Intent(ctx, Class.forName(loader.getMainActivityClass()));
				}
				
			} catch (ClassNotFoundException e1) {
				e1.printStackTrace();
			}
			
			if (url!=null&&url!="")
				notificationIntent.putExtra("url", url);
			// The text fields are added after the url extra, so the launched activity receives
			// both.
			extractIntentParams(ctx, notificationIntent, gcm);
			
			Random r = new Random();
			// nextInt(100) yields 0 to 99, so lastID ranges from -1 to 98; for example, a draw of
			// 0 gives -1.
			lastID = r.nextInt(100)-1;
			
			// PendingIntents that differ only in extras count as the same one; the varying request
			// code keeps each notification's url extra apart, and when a code repeats,
			// FLAG_UPDATE_CURRENT gives it this notification's extras.
			PendingIntent contentIntent = PendingIntent.getActivity(ctx,lastID,
			        										notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// A builder can throw JSONException, for example on a required title or text that is
			// missing, or on a v16 object without a type. That also ends in a null return.
			notification = createNotification(ctx, loader, gcm, contentIntent);
			// These flags are OR-ed into whatever the builder set, so every notification returned
			// from here has sound, lights, vibration and auto-cancel, including those from the
			// Notification.Builder paths.
			notification.defaults|=Notification.DEFAULT_SOUND;
			notification.defaults|=Notification.DEFAULT_LIGHTS;
			notification.defaults|=Notification.DEFAULT_VIBRATE;
			notification.flags|=Notification.FLAG_AUTO_CANCEL;

		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		return notification;
	}
	
	/**
	 * With a v16 object on API 16 or later, v16.type selects the bigPicture, bigtext or inbox
	 * layout, and any other type gets the simple one. These regex literals contain no
	 * metacharacters, so matches acts as exact equality. Below API 16, or without v16, a top-level
	 * largeIcon selects the big-text builder; otherwise the simple one is used. A v16 object
	 * without a type throws JSONException.
	 */
	@SuppressWarnings("deprecation")
	private static Notification createNotification(final Context ctx,IDsLoader loader, JSONObject gcm, PendingIntent contentIntent) throws JSONException
	{
		Notification notification = null;
		
		Log.i("GCMNotificationCreator", "createNotification");
		
		if (gcm.has("v16")&&Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
		{
			if (gcm.getJSONObject("v16").getString("type").matches("bigPicture"))
			{
				Log.i("GCMNotificationCreator", "Create notification bigPicture");
				notification = createBigPictureNotification(ctx, loader, gcm, gcm.getJSONObject("v16"), contentIntent);
			}
			else if(gcm.getJSONObject("v16").getString("type").matches("bigtext"))
			{
				Log.i("GCMNotificationCreator", "Create notification bigText");
				notification = createBigTextNotification(ctx, loader, gcm, contentIntent);
			}
			else if(gcm.getJSONObject("v16").getString("type").matches("inbox"))
			{
				Log.i("GCMNotificationCreator", "Create notification inBox");
				notification = createInboxNotification(ctx, loader, gcm, gcm.getJSONObject("v16"), contentIntent);
			}
			else
			{
				Log.i("GCMNotificationCreator", "Create notification Simple Notification");
				notification = createSimpleNotification(ctx, loader, gcm, contentIntent);
			}
		}
		else 
		{	
			if (gcm.has("largeIcon")) 
			{
				Log.i("GCMNotificationCreator", "Create notification bigText");
				notification = createBigTextNotification(ctx, loader, gcm, contentIntent);
			}
			else
			{
				Log.i("GCMNotificationCreator", "Create notification Simple Notification");
				notification = createSimpleNotification(ctx, loader, gcm, contentIntent);
			}
		}
					
		return notification;
	}
	
	/**
	 * Title and text are read with getString, so a gcm object missing either one throws, even
	 * though isGCMEmpty accepts a message with only one of them. From API 21 this uses the
	 * Lollipop icon and an accent colour built from the three IDsLoader channels (for example,
	 * 255, 0, 0 gives red). Earlier versions use the plain icon and set no colour.
	 */
	@SuppressWarnings("deprecation")
	private static Notification createSimpleNotification(final Context context,IDsLoader loader, JSONObject gcm, PendingIntent contentIntent) throws JSONException
	{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
        {
        	Log.v("NOTIFICATION ICON", "... set couleur ... "+
										loader.getLolipopBackColor_Red()+" . "
										+loader.getLolipopBackColor_Green()+" . "
										+loader.getLolipopBackColor_Blue());

        	BitmapFactory.decodeResource(context.getResources(),
							                        loader.getNotifIconID());

        	// The light blinks red 300 ms on and 300 ms off; the vibration waits 100 ms, then runs 250 ms.
        	NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
			        .setSmallIcon(loader.getLolipopNotifIconIconID())
			        .setContentTitle(gcm.getString("title"))
			        .setStyle(new NotificationCompat.BigTextStyle().bigText(gcm.getString("text"))) 
			        .setContentText(gcm.getString("text"))
			        .setLights(Color.RED, 300, 300)
			        .setVibrate(new long[] { 100, 250 })
			        .setDefaults(Notification.DEFAULT_SOUND)
			        .setAutoCancel(true)
			        .setColor(Color.rgb(loader.getLolipopBackColor_Red(),
    								loader.getLolipopBackColor_Green(),
    								loader.getLolipopBackColor_Blue())
			        )
			        .setContentIntent(contentIntent);
			        
        	return mBuilder.build();
        } else {
        	NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
			        .setSmallIcon(loader.getNotifIconID())
			        .setContentTitle(gcm.getString("title"))
			        .setStyle(new NotificationCompat.BigTextStyle().bigText(gcm.getString("text"))) 
			        .setContentText(gcm.getString("text"))
			        .setLights(Color.RED, 300, 300)
			        .setVibrate(new long[] { 100, 250 })
			        .setDefaults(Notification.DEFAULT_SOUND)
			        .setAutoCancel(true)
			        .setContentIntent(contentIntent);
			        
        	return mBuilder.build();
        }
	}
	
	/**
	 * Uses the framework Notification.Builder, which needs API 16; createNotification checks this
	 * before calling. A missing ticker, title or text becomes an empty string, but v16.largeIcon
	 * must exist. An empty largeIcon uses the app's notification icon resource, and any other
	 * value is passed to ImageLoader.getBitmap.
	 */
	@SuppressLint("NewApi")
	private static Notification createBigPictureNotification(final Context context,IDsLoader loader, JSONObject gcm, JSONObject v16, PendingIntent contentIntent) throws JSONException
	{
		ImageLoader imageLoader = ImageLoader.getInstance(context);
		
		Notification.Builder builder = new Notification.Builder(context)
			.setTicker(gcm.has("ticker")?gcm.getString("ticker"):"")
			.setContentTitle(gcm.has("title")?gcm.getString("title"):"")
			.setContentText(gcm.has("text")?gcm.getString("text"):"")
			.setSmallIcon(loader.getNotifIconID())
			.setContentIntent(contentIntent)
			.setLargeIcon(v16.getString("largeIcon").matches("")?BitmapFactory.decodeResource(context.getResources(),loader.getNotifIconID()):imageLoader.getBitmap(v16.getString("largeIcon"), null));
		

		Notification.BigPictureStyle bigPictureStyle = new Notification.BigPictureStyle(builder);
		
		// bigPicture and summary are applied only when present and non-empty.
		if (v16.has("bigPicture")&&!v16.getString("bigPicture").matches(""))
			bigPictureStyle.bigPicture(imageLoader.getBitmap(v16.getString("bigPicture"), null));
		if (v16.has("summary")&&!v16.getString("summary").matches(""))
			bigPictureStyle.setSummaryText(v16.getString("summary"));
		
		// BigPictureStyle.build builds through the builder given to its constructor and returns
		// the finished Notification.
		return bigPictureStyle.build();
	}
	
	/**
	 * Serves both the v16 "bigtext" type and the pre-16 top-level largeIcon path from
	 * createNotification.
	 */
	@SuppressLint("NewApi")
	private static Notification createBigTextNotification(final Context context,IDsLoader loader, JSONObject gcm, PendingIntent contentIntent) throws JSONException
	{
		JSONObject v16 = null;
		
		if (gcm.has("v16"))
			v16 = gcm.getJSONObject("v16");
		
		// For example, gcm {"text":"a"} with an empty v16 object gives bigText "a", while the same
		// gcm without v16 gives bigText "".
		String bigText	  = gcm.has("text")?gcm.getString("text"):"";
		String largeIcon  = "";
		
		// With v16, bigText falls back to the top-level text; without v16 it falls back to "".
		// largeIcon only reaches the branch below API 21.
		if (v16!=null) {
			bigText  =  v16.has("bigText")?v16.getString("bigText"):bigText;
			largeIcon =  v16.has("largeIcon")?v16.getString("largeIcon"):"";
		} else {
			bigText  =  gcm.has("bigText")?gcm.getString("bigText"):"";
			largeIcon =  gcm.has("largeIcon")?gcm.getString("largeIcon"):"";
		}
		

        // From API 21, title and text are required, and neither largeIcon nor the ImageLoader is
        // used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
        {
        	Log.v("NOTIFICATION ICON", "... set couleur ... "+
										loader.getLolipopBackColor_Red()+" . "
										+loader.getLolipopBackColor_Green()+" . "
										+loader.getLolipopBackColor_Blue());

        	BitmapFactory.decodeResource(context.getResources(),
							                        loader.getNotifIconID());

        	NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
			        .setSmallIcon(loader.getLolipopNotifIconIconID())
			        .setContentTitle(gcm.getString("title"))
			        .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText)) 
			        .setContentText(gcm.getString("text"))
			        .setLights(Color.RED, 300, 300)
			        .setVibrate(new long[] { 100, 250 })
			        .setDefaults(Notification.DEFAULT_SOUND)
			        .setAutoCancel(true)
			        .setTicker(gcm.has("ticker")?gcm.getString("ticker"):"")
			        .setColor(Color.rgb(loader.getLolipopBackColor_Red(),
    								loader.getLolipopBackColor_Green(),
    								loader.getLolipopBackColor_Blue())
			        )
			        .setContentIntent(contentIntent);
			        
        	return mBuilder.build();
        } else {
        	// Below API 21, a missing title or ticker becomes empty, no content text is set, and
        	// an empty largeIcon falls back to the notification icon resource.
        	ImageLoader imageLoader = ImageLoader.getInstance(context);
			
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(loader.getNotifIconID())
				.setTicker(gcm.has("ticker")?gcm.getString("ticker"):"")
				.setContentTitle(gcm.has("title")?gcm.getString("title"):"")
				.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText))
				.setLargeIcon((largeIcon.matches(""))?BitmapFactory.decodeResource(context.getResources(),loader.getNotifIconID()):imageLoader.getBitmap(largeIcon, null));
			
        	mBuilder.setAutoCancel(true);
        	mBuilder.setContentIntent(contentIntent);
			return mBuilder.build();
        }
	}
	
	/**
	 * Sets up the same header as the big-picture builder, including the required v16.largeIcon.
	 * line1 to line5 are added in that order, each skipped when absent or empty; for example, only
	 * line1 and line3 give a two-line inbox.
	 */
	@SuppressLint("NewApi")
	private static Notification createInboxNotification(final Context context,IDsLoader loader, JSONObject gcm, JSONObject v16, PendingIntent contentIntent) throws JSONException
	{
		ImageLoader imageLoader = ImageLoader.getInstance(context);
		
		Notification.Builder builder = new Notification.Builder(context)
			.setTicker(gcm.has("ticker")?gcm.getString("ticker"):"")
			.setContentTitle(gcm.has("title")?gcm.getString("title"):"")
			.setContentText(gcm.has("text")?gcm.getString("text"):"")
			.setSmallIcon(loader.getNotifIconID())
			.setContentIntent(contentIntent)
			.setLargeIcon(v16.getString("largeIcon").matches("")?BitmapFactory.decodeResource(context.getResources(),loader.getNotifIconID()):imageLoader.getBitmap(v16.getString("largeIcon"), null));
		
		Notification.InboxStyle inboxStyle = new Notification.InboxStyle(builder);
		
		if 		(v16.has("line1")&&!v16.getString("line1").matches(""))
			inboxStyle.addLine(v16.getString("line1"));
		if 		(v16.has("line2")&&!v16.getString("line2").matches(""))
			inboxStyle.addLine(v16.getString("line2"));
		if 		(v16.has("line3")&&!v16.getString("line3").matches(""))
			inboxStyle.addLine(v16.getString("line3"));
		if 		(v16.has("line4")&&!v16.getString("line4").matches(""))
			inboxStyle.addLine(v16.getString("line4"));
		if 		(v16.has("line5")&&!v16.getString("line5").matches(""))
			inboxStyle.addLine(v16.getString("line5"));
		if 		(v16.has("summary")&&!v16.getString("summary").matches(""))
			inboxStyle.setSummaryText(v16.getString("summary"));
		
		return inboxStyle.build();
	}
	
	/**
	 * True when neither title nor text holds a non-empty string. The local flag hasContent is
	 * negated on return.
	 */
	private static boolean isGCMEmpty(JSONObject gcm) throws JSONException
	{
		boolean hasContent =  false;
		
		// The text check runs only when the title gave no content. For example, title "" with text
		// "x" returns false.
		if (gcm.has("title")&&!gcm.getString("title").matches(""))
			hasContent = true;
		if (!hasContent)
			if (gcm.has("text")&&!gcm.getString("text").matches(""))
				hasContent = true;

		return !hasContent;
	}
	
	/**
	 * Test if string is in JSON format
	 * @param test
	 * @return flag if json is valid
	 */
	private static boolean isJSONValid(String test) 
	{
	    try 
	    {
	        new JSONObject(test);
	    } 
	    
	    catch (JSONException ex) 
	    {
	        // in case JSONArray is valid as well
	        try 
	        {
	            // A string that parses only as an array still returns true, and getNotification
	            // then fails to read it as an object.
	            new JSONArray(test);
	        } 
	        catch (JSONException ex1) 
	        {
	            return false;
	        }
	    }
	    
	    return true;
	}
}
