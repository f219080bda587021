/*
 * Receives GCM pushes and turns regular messages into posted notifications. The nested
 * GcmBroadcastReceiver forwards each broadcast intent to this IntentService while holding a wake
 * lock. onHandleIntent processes the intent on the service's worker thread, posts a notification
 * through GCMNotificationCreator when notifications are enabled, and then releases the wake lock
 * with completeWakefulIntent.
 */
package ch.ellevio.notification.gcm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

@SuppressLint("NewApi")
public class GCMReceiver extends IntentService
{
    public static final int NOTIFICATION_ID = 1;
    private static String TAG = "GCMReceiver";
    private NotificationManager mNotificationManager;
    private IDsLoader loader;
    private Context m_context;
    /**
     * The name passed to IntentService names its worker thread. The system starts services through
     * the no-argument constructor below.
     */
    public GCMReceiver(Context context) 
    {
        super(IDsLoader.getInstance(context).getSenderID());
        loader = IDsLoader.getInstance(context);
        m_context = context;
    }
    
    public GCMReceiver() 
    {
    	super("");
    }
	
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Send-error and deleted types are ignored; only regular messages reach sendNotification.
        if (!extras.isEmpty()) 
        {  // has effect of unparcelling Bundle
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) 
            {
            	// Error messages
            } 
            else 
            	if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) 
                {
            	// Deleted messages
            } 
                else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) 
                {
                	Log.v("GCMReceiver", extras.toString());
                	String notifMsg = extras.getString("message");
                	
                	// Messages whose sender is "google.com/iid" are skipped and produce no
                	// notification.
                	if (!extras.getString("from").equals("google.com/iid"))
                	{
                		sendNotification(getApplicationContext(), notifMsg);
                	}
                }
        }
        
        // Runs on every path, so the wake lock taken by startWakefulService is always released.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
    
    /**
     * allows us to receive the message
     * but first re-route us to the consuming service
     **/
    public static class GcmBroadcastReceiver extends WakefulBroadcastReceiver 
    {
        public void onReceive(Context context, Intent intent) 
        {
        	Log.i("GcmBroadcastReceiver", "Start Action");
            ComponentName comp = new ComponentName(context, GCMReceiver.class);
            startWakefulService(context,(intent.setComponent(comp)));
            setResultCode(Activity.RESULT_OK);
        }
    }
    
    @SuppressLint("NewApi")
    private void sendNotification(final Context context,String msg) 
    {
    	loader = IDsLoader.getInstance(context);
    	// Nothing is posted when the preference is off or getNotification returns null. Otherwise
    	// the id is lastID, so a repeated id replaces the earlier notification with that id.
    	if (CommonUtilities.getNotifEnable(context))
    	{
    		mNotificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
    		Notification notif = GCMNotificationCreator.getNotification(context, msg);
    		if (notif != null)
    			mNotificationManager.notify(GCMNotificationCreator.lastID, notif);       
    	}
    }
}
