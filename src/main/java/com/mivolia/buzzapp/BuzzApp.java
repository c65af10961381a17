/*
 * Application subclass holding process-wide static state: the NativeLib instance set in onCreate,
 * the shared DBSource, a busy flag that CallReceiver reads, and caller fields.
 */
package com.mivolia.buzzapp;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melviria.NativeLib;
import com.mivolia.buzzapp.database.DBSource;

public class BuzzApp extends Application {
	public static NativeLib nativeLib;
	public static DBSource dbSource;
	/**
	 * When true, CallReceiver answers a new call with busy instead of opening a call screen.
	 */
	public static boolean isBusy = false;
	public static int callerip,callerport;
	@Override
	public void onCreate() {
		super.onCreate();
		nativeLib=NativeLib.getInstance();
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	}
	/**
	 * Returns 1 when the active network is Wi-Fi, and 2 for any other network or for no network.
	 */
	public static int getnetworkstate(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context
		        .getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI) 
		{
			return 1;
		}
		else return 2;
	}
	
}
