package com.mivolia.buzzapp;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.mivolia.buzzapp.database.DBSource;
import com.mivolia.buzzapp.util.Utility;

/**
 * Starts the signed-in user's session right after sign-in or sign-up: the local database, then
 * the chat socket and the media service. Runs on its own from the constructor, so the caller may
 * finish at once.
 */
public class InitUserActivityAsync extends AsyncTask<Void, Void, Void> {

	private Context context;

	public InitUserActivityAsync(Context context) {
		this.context = context.getApplicationContext();
		execute();
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (BuzzApp.dbSource == null)
			BuzzApp.dbSource = DBSource.open(context);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (!Utility.isMyServiceRunning(context, SocketService.class))
			context.startService(new Intent(context, SocketService.class));
		if (!Utility.isMyServiceRunning(context, MediaService.class))
			context.startService(new Intent(context, MediaService.class));
	}
}
