package com.mivolia.buzzapp;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the GCM message intents and hands them to GcmIntentService under a wake lock, which
 * the service releases with completeWakefulIntent when it is done.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClass(context, GcmIntentService.class);
		startWakefulService(context, service);
	}
}
