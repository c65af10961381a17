/*
 * Static wrappers that send error, info and warning messages to Android's log under one fixed tag.
 */
package com.mivolia.buzzapp.util;

import android.util.Log;

/** The app's log, under one tag. */
public class L {
	private static final String TAG = "BuzzApp";

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}
}
