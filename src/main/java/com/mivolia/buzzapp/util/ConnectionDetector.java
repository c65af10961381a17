/*
 * Instance wrapper that asks Utility.isNetworkAvailable, using the context given at construction.
 */
package com.mivolia.buzzapp.util;

import android.content.Context;

public class ConnectionDetector {
	private Context context;

	public ConnectionDetector(Context context) {
		this.context = context;
	}

	public boolean isConnectingToInternet() {
		return Utility.isNetworkAvailable(context);
	}
}
