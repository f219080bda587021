/*
 * Runs the main menu screen. onCreate registers the device for push messages, sends an analytics
 * screen view and routes nine buttons to onClick. It also shows a notification dialog when the
 * launching intent carries one, warns once the season cutoff has passed and configures the image
 * loader. On Android 6.0 and later it asks for fine location, and the location listener is started
 * from the permission callback. Each button starts DrawerActivity with a category index, the
 * station dialog's detail button starts it with a station id, and bookmark changes are pushed once
 * push registration reports back.
 */
package com.jalveza;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import ch.ellevio.notification.gcm.GCMRegister;
import ch.ellevio.notification.gcm.OnGCMRegister;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.jalveza.utils.LocationListener;
import com.jalveza.webservice.BookmarkUtils;

import java.util.Calendar;

/**
 * Activité Principale, qui affiche le menu au lancement de l'activite
 */
public class Home extends Activity implements View.OnClickListener, OnGCMRegister {

	/**
	 * Extra key under which onClick passes the selected menu index to DrawerActivity.
	 */
	public static final String INTENT_CATEG_INDEX = "intent-categ-index";
	private static final String GA_LOCAL_TAG = "Home menu";
	/**
	 * DAY, MONTH and YEARS form the cutoff that checkSummerSeasonMessage compares the current time
	 * with.
	 */
	private static final int DAY = 1;
	private static final int MONTH = 4; // May (months are zero-based)
	private static final int YEARS = 2017;
	/**
	 * Request code sent with the location permission request. onRequestPermissionsResult does not
	 * check it.
	 */
	private static final int LOCATION_REQUEST = 600;
	private static final String[] LOCATION_PERMS = { android.Manifest.permission.ACCESS_FINE_LOCATION };
	
	private Tracker tracker;
	
	@SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        Log.i("Home", "Creation de la home");
        
        // GCMRegister
		GCMRegister.register(getApplicationContext(), this);
	
        tracker = GoogleAnalytics.getInstance(this).getTracker("UA-00000000-0");
        tracker.set("&cd", GA_LOCAL_TAG);
        tracker.send(MapBuilder.createAppView().build());
        
 		((Button)findViewById(R.id.home_resorts)).setOnClickListener(this);
 		((Button)findViewById(R.id.home_map)).setOnClickListener(this);
 		((Button)findViewById(R.id.home_favoris)).setOnClickListener(this);
 		((Button)findViewById(R.id.home_activity)).setOnClickListener(this);
 		((Button)findViewById(R.id.home_highlight)).setOnClickListener(this);
 		((Button)findViewById(R.id.home_event)).setOnClickListener(this);
 		((Button)findViewById(R.id.home_offer)).setOnClickListener(this);
 		((Button)findViewById(R.id.home_emergency)).setOnClickListener(this);
 		((Button)findViewById(R.id.home_social)).setOnClickListener(this);
 		
 		Bundle bundle = this.getIntent().getExtras();
 		if (bundle != null)
 			Log.i("Home", "has an bundle");
 		
 		// The station notification is checked first, so an intent holding both extras gets the
 		// dialog with the detail button. An intent with only notification_text gets the plain
 		// dialog, and an intent with neither shows nothing.
 		if (bundle != null && bundle.containsKey("notification_station"))
 		{
 			Log.i("Home", "Get params stations");
 			String StationID = bundle.getString("notification_station");
 			String TextNotif = bundle.getString("notification_text");
 			
 			showDialogNotification(StationID,TextNotif); 	
 		}
 		else if (bundle != null && bundle.containsKey("notification_text"))
 		{
 			Log.i("Home", "Get params text");
 			String TextNotif = bundle.getString("notification_text");
 			
 			showDialogNotification(TextNotif); 	
 		}
 		
 		checkSummerSeasonMessage();
 		configureImageLoader(getApplicationContext());
 		
 		// Runtime permission requests exist only from API 23. On older versions no permission
 		// callback arrives, so this class does not start the location listener there.
 		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				requestPermissions(LOCATION_PERMS, LOCATION_REQUEST);
    }

    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.d("Home", "Start location service");
		LocationListener.getInstance(getApplicationContext()).start();
	}

    /**
     * Sets default display options on the global ImageLoader: views are reset before each load,
     * and images are cached both in memory and on disk.
     */
    public static void configureImageLoader(Context context)
    {
    	ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
    	    		
        DisplayImageOptions.Builder builder_display = new DisplayImageOptions.Builder();
        builder_display.resetViewBeforeLoading(true);
        builder_display.cacheInMemory(true);
        builder_display.cacheOnDisc(true);
        builder.defaultDisplayImageOptions(builder_display.build());
        ImageLoaderConfiguration config = builder.build();
        ImageLoader.getInstance().init(config);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Sends analytics hits queued locally each time the menu returns to the foreground.
        GAServiceManager.getInstance().dispatchLocalHits();
    }
    
    /**
     * Show notification that has no station attach
     * @param notif_text
     */
    private void showDialogNotification(String notif_text)
    {
    	Log.i("Jalveza Hiver", "showDialogNotification ... ");
    	// ouvre une fenetre alert de type message notification
    	AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
		builder.setTitle(R.string.app_name).setMessage(notif_text)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
				}
			});
		AlertDialog dial = builder.create();
		dial.show();
    }
    
    /**
     * Show notification attached to a station, with a button opening it
     * @param station_id
     * @param notif_text
     */
    private void showDialogNotification(final String station_id, String notif_text)
    {
    	Log.i("Jalveza Hiver", "showDialogNotification ...");
    	AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
		builder.setTitle(R.string.app_name).setMessage(notif_text)
		.setPositiveButton(getString(R.string.notif_detail), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// Opens the drawer with the station id under the same notification_station key
				// this activity reads from its own extras. The negative button only dismisses the
				// dialog.
				Intent intent = new Intent(Home.this, DrawerActivity.class);
				intent.putExtra("notification_station", station_id);
				startActivity(intent);
				}
			})
		.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
				}
			});
		AlertDialog dial = builder.create();
		dial.show();
    }
    
    /**
     * Method which the get the current date, when the date exceed the 1st May,
     * show to the user that the info do not correspond to the dates.
     */
    private void checkSummerSeasonMessage(){
    	
    	// Both calendars start at the current instant, and only date, month, year and hour are
    	// overwritten, so the cutoff keeps the current minutes, seconds and milliseconds. Once
    	// that cutoff has passed, the alert appears on every creation of this activity.
    	Calendar calend = Calendar.getInstance();
    	calend.set(Calendar.DATE, DAY);
    	calend.set(Calendar.MONTH, MONTH);
    	calend.set(Calendar.YEAR, YEARS);
    	calend.set(Calendar.HOUR_OF_DAY, 0);
    	
    	
    	Calendar now = Calendar.getInstance();
    
    
    	if(now.getTime().after(calend.getTime()))
    		{
    		AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);
    		builder.setTitle(android.R.string.dialog_alert_title).setMessage(R.string.alert_season_date);
    		
    		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
    		{
    			public void onClick(DialogInterface dialog, int which) {
    				dialog.dismiss();
    		        }
    		});
    		AlertDialog dial = builder.create();
    		dial.show();
    		}
    
    }
    
	@Override
	public void onClick(View v) {
		// Buttons map to indexes 0 to 8 in the order they are registered in onCreate. An id not
		// listed keeps 0, the resorts index.
		int index = 0;
		
		switch (v.getId()) {
		case R.id.home_resorts:
			index = 0;
			break;
		case R.id.home_map:
			index = 1;
			break;
		case R.id.home_favoris:
			index = 2;
			break;
		case R.id.home_activity:
			index = 3;
			break;
		case R.id.home_highlight:
			index = 4;
			break;
		case R.id.home_event:
			index = 5;
			break;
		case R.id.home_offer:
			index = 6;
			break;
		case R.id.home_emergency:
			index = 7;
			break;
		case R.id.home_social:
			index = 8;
			break;
		}
		
		// Each click starts a new DrawerActivity, and this activity is not finished.
		Intent intent = new Intent(this, DrawerActivity.class);
		intent.putExtra(INTENT_CATEG_INDEX, index);
		startActivity(intent);
	}

	@Override
	public void OnGCMRegisterIsRegistred(String DeviceRegistID) {
		// Called back by GCMRegister with the device registration id, which is only logged here.
		Log.i("Home", "OnGCMRegisterIsRegistred : " + DeviceRegistID);
		
		// Push bookmarks once registered
		BookmarkUtils utils = new BookmarkUtils(this);
		utils.sendBookmarkChange();  
		
	}
}
