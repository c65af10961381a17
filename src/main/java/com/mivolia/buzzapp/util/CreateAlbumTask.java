/*
 * doInBackground sends the album through HttpCalls.onCreateAlbum, reads request.contents as JSON,
 * and sets the isCreated flag. onPostExecute reads that flag on the UI thread to pick the listener
 * method. The same album object is updated in place and passed back.
 */
package com.mivolia.buzzapp.util;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.mivolia.buzzapp.listeners.OnCreateAlbumListener;
import com.mivolia.buzzapp.models.Albums;

import org.json.JSONObject;

/** Creates the album on the server (HttpCalls.onCreateAlbum) and hands it back with its new ID. */
public class CreateAlbumTask extends AsyncTask<Void, Void, String> {
	private Context context;
	private OnCreateAlbumListener callback;
	private Albums album;
	private boolean isCreated;

	public CreateAlbumTask(Context context, OnCreateAlbumListener callback, Albums album) {
		this.context = context;
		this.callback = callback;
		this.album = album;
	}

	@Override
	protected String doInBackground(Void... params) {
		HttpCalls request = new HttpCalls();
		try {
			request.onCreateAlbum(PreferenceManager.getDefaultSharedPreferences(context).getInt("user_id", 0), album);
			JSONObject json = new JSONObject(request.contents);
			// On "ok", in any letter case, the album takes the server's Album_ID and starts with
			// no cover and zero photos.
			if (json.getString("status").equalsIgnoreCase("ok")) {
				album.ID = json.getString("Album_ID");
				album.coverPath = "";
				album.coverThumbPath = "";
				album.counter = 0;
				isCreated = true;
			}
			// The server message is passed on in both cases; a reply without one gives "Invalid
			// response".
			return json.optString("message", "Invalid response");
		} catch (Exception e) {
			L.e("create album: " + e);
			// Any exception, including a reply that is not JSON, leaves isCreated false and
			// reports "Error " plus the exception message.
			return "Error " + e.getMessage();
		}
	}

	@Override
	protected void onPostExecute(String message) {
		if (isCreated)
			callback.onCreatedAlbum(message, album);
		else
			callback.onFailed(message);
	}
}
