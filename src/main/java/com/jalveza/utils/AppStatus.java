/*
 * Singleton that reports whether the device has a usable network connection and shows a one-button
 * notice dialog. Call getInstance before showAlertDialog, because the dialog is built on the
 * context that call stores. isOnline uses only the context passed to it.
 */
package com.jalveza.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.jalveza.R;

public class AppStatus {

	private static AppStatus instance = new AppStatus();
	static Context app_context;
	ConnectivityManager connectivityManager;
	NetworkInfo wifiInfo, mobileInfo;
	boolean connected = false;

	private AppStatus() {

	}

	/**
	 * Overwrites the shared static context on every call, so the dialog uses whichever context was
	 * passed last.
	 */
	public static AppStatus getInstance(Context ctx) {
		app_context = ctx;
		return instance;
	}

	public Boolean isOnline(Context context) {
		// Starts from the previous result, so if the lookup throws, the last known state is
		// returned, or false before any successful check.
		Boolean conn = connected;
		try {
			connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager
					.getActiveNetworkInfo();
			connected = networkInfo != null && networkInfo.isAvailable()
					&& networkInfo.isConnected();
			conn = connected;

		}
		catch (Exception e) {
			e.printStackTrace();
			System.out.println("CheckConnectivity Exception: " + e.getMessage());
			Log.v("connectivity", e.toString());
		}
		return conn;
	}

	public void showAlertDialog() {

		AlertDialog.Builder dialog_builder = new AlertDialog.Builder(app_context);

		dialog_builder.setTitle(R.string.app_name);
		dialog_builder.setMessage(R.string.STATION_NO_CONN);
		dialog_builder.setCancelable(true);

		dialog_builder.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface d, int id) {

					}
				});
		dialog_builder.create();
		dialog_builder.show();
	}
}
