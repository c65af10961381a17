/*
 * Started, unbound Android service that publishes its instance through a static accessor and a
 * running flag, and holds public download and chat media upload manager fields.
 */
package com.mivolia.buzzapp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mivolia.buzzapp.util.ChatMediaUploadManager;
import com.mivolia.buzzapp.util.DownloadManager;

public class MediaService extends Service {

	private static MediaService mediaService;

	public DownloadManager downloadMgr;
	
	public ChatMediaUploadManager cmuMgr;
	
	public static boolean isRunning; 
	
	public static MediaService getInstance()
	{
		return mediaService;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mediaService = this;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Set on each start; START_STICKY lets the system recreate the service after killing it.
		isRunning = true;
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		isRunning = false;
	}

}
