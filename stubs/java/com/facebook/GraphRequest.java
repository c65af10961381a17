// Stand-in for the Facebook SDK's GraphRequest (com.facebook): no Graph API behind it; a friends
// request answers, on the main thread, with the friends a test gave the token's account (setFriends),
// else with empty data.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class GraphRequest {

	public interface GraphJSONArrayCallback {
		void onCompleted(JSONArray objects, GraphResponse response);
	}

	private static final Map<String, JSONArray> friends = new HashMap<String, JSONArray>();

	private final GraphJSONArrayCallback callback;
	private final AccessToken accessToken;
	private Bundle parameters = new Bundle();

	private GraphRequest(AccessToken accessToken, GraphJSONArrayCallback callback) {
		this.accessToken = accessToken;
		this.callback = callback;
	}

	/** Used by tests: the friends ({id, name} objects) of the account with this Facebook user id. */
	public static void setFriends(String userId, JSONArray list) {
		friends.put(userId, list);
	}

	public static GraphRequest newMyFriendsRequest(AccessToken accessToken,
			GraphJSONArrayCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	public void setParameters(Bundle parameters) {
		// Stored but never read, unlike the real request, which sends them.
		this.parameters = parameters;
	}

	public void executeAsync() {
		if (callback == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				JSONArray list = accessToken == null ? null : friends.get(accessToken.getUserId());
				// Never null here; the SDK passes null data when the request fails.
				callback.onCompleted(list == null ? new JSONArray() : list, new GraphResponse());
			}
		});
	}
}
