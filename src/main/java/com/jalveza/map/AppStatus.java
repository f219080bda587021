/*
 * Process-wide singleton that checks network connectivity and shows a no-connection dialog.
 * getInstance records the caller's context, which showAlertDialog later uses, so getInstance must
 * be called with a live screen context before the dialog is shown.
 */
package com.jalveza.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.jalveza.R;

public class AppStatus {

	static Context app_context;
	private static AppStatus instance = new AppStatus ();

	ConnectivityManager connectivityManager;
	NetworkInfo wifiInfo, mobileInfo;

	/**
	 * Holds the last computed result and is returned unchanged when a check throws; it is false
	 * until the first successful check.
	 */
	boolean connected = false;

	public static AppStatus getInstance(Context context) {
		app_context = context;
		return instance;
	}

	private AppStatus() {}
	
	public Boolean isOnline(Context context) {
	    try {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // Online only when an active network exists and reports itself both available and
            // connected.
            connected = networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
            return connected;

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("CheckConnectivity Exception: " + e.getMessage());
            Log.v("connectivity", e.toString());
        }
        return connected;
	}

	public void showAlertDialog() {

		AlertDialog.Builder dialog_builder = new AlertDialog.Builder(app_context); 
		dialog_builder.setTitle(R.string.app_name);
		dialog_builder.setMessage(R.string.STATION_NO_CONN);
		dialog_builder.setCancelable(true);

		// The listener does nothing; pressing the button still closes the dialog.
		dialog_builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int id) { 
			}   });

		AlertDialog alert_dialog = dialog_builder.create();
		alert_dialog.show();
	}

}
