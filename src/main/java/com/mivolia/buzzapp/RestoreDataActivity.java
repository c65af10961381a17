package com.mivolia.buzzapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * Shown by SocketService while the first connection after sign-in restores the messages, groups
 * and group messages; closes when the service broadcasts action_restore_data_done, or at once when
 * the restore has already ended.
 */
public class RestoreDataActivity extends BaseActivity {

	public static boolean isRestoreDone;

	private BroadcastReceiver restoreDoneReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_restore_data);
		setTitle(R.string.restore_data_title);
		registerReceiver(restoreDoneReceiver, new IntentFilter("action_restore_data_done"));
		if (isRestoreDone)
			finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(restoreDoneReceiver);
	}
}
