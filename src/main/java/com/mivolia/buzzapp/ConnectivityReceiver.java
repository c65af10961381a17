/*
 * Reacts to network broadcasts by going through every network the ConnectivityManager reports and
 * stopping or restarting SocketService to match. A WiFi entry is judged by its state, taken from
 * the Intent extra or from whether it is connected. A mobile entry is judged only by whether it is
 * connected. A restart is a stop followed by a start, and both network types are checked in turn,
 * so one broadcast can restart the service twice.
 */
package com.mivolia.buzzapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.mivolia.buzzapp.util.Utility;

public class ConnectivityReceiver extends BroadcastReceiver {

	private final static String TAG = "ConnectivityReceiver";

	 Intent socketintent ;
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e(TAG, "network BroadcastReceiver..");
		
	    ConnectivityManager cm =
	            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	 
	    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
	    // restart the socket service whenever a network comes up, stop it when it goes down
	    for (NetworkInfo ni : netInfo) {
	        if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
	        	String wifistate = "No State";
	        	// Without a WiFi state extra (a connectivity change) a connected WiFi reads as enabled.
	        	int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, ni.isConnected() ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_UNKNOWN);
				switch (state) {
				// Disabled WiFi stops the service even if mobile data is up, though a later mobile
				// entry in the loop can start it again.
				case WifiManager.WIFI_STATE_DISABLED: {
					
					wifistate = "WIFI_STATE_DISABLED";
					Intent socketintent = new Intent(context,
								SocketService.class);
						context.stopService(socketintent);
					break;
				}
				case WifiManager.WIFI_STATE_ENABLED: {
					if (Utility.haveNetworkConnection(context)) {
						Intent socketintent = new Intent(context,
								SocketService.class);
						// Stopping first means the service is created anew rather than just
						// receiving another start command.
						context.stopService(socketintent);
						
						context.startService(socketintent);
					} else {
						Intent socketintent = new Intent(context,
								SocketService.class);
						context.stopService(socketintent);
						
					}
					wifistate = "WIFI_STATE_ENABLED";
					break;
				}
			}
				Log.e(TAG, "wifi "+wifistate);
	        }
	        if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
	        {
	           if(ni.isConnected())
	           {
	        	   Log.e(TAG, "MOBILE ");
	        	     socketintent = new Intent(context,
	        			SocketService.class);
	        	context.stopService(socketintent);
				
				context.startService(socketintent);
	           }else if(!Utility.haveNetworkConnection(context)){
	        	   socketintent = new Intent(context,
	        			SocketService.class);
	        	context.stopService(socketintent);
	           }
	        }
	    }
	}

}
