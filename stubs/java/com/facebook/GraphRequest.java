// Stand-in for the Facebook SDK's GraphRequest (com.facebook): no Graph API behind it, so every
// request answers, on the main thread, with empty data.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;

public class GraphRequest {

	public interface GraphJSONArrayCallback {
		void onCompleted(JSONArray objects, GraphResponse response);
	}

	private final GraphJSONArrayCallback callback;
	private Bundle parameters = new Bundle();

	private GraphRequest(GraphJSONArrayCallback callback) {
		this.callback = callback;
	}

	public static GraphRequest newMyFriendsRequest(AccessToken accessToken,
			GraphJSONArrayCallback callback) {
		return new GraphRequest(callback);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void executeAsync() {
		if (callback == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(new JSONArray(), new GraphResponse());
			}
		});
	}
}
