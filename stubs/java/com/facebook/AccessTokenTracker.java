// Stand-in for the Facebook SDK's AccessTokenTracker (com.facebook): a tracker starts tracking
// when made and hears of every AccessToken.setCurrentAccessToken. Trackers are held weakly.
package com.facebook;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class AccessTokenTracker {

	private static final List<WeakReference<AccessTokenTracker>> trackers =
			new ArrayList<WeakReference<AccessTokenTracker>>();

	public AccessTokenTracker() {
		synchronized (trackers) {
			// Held weakly, with no stopTracking: a tracker hears until it is collected, whereas
			// the SDK keeps it until stopTracking.
			trackers.add(new WeakReference<AccessTokenTracker>(this));
		}
	}

	protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken,
			AccessToken currentAccessToken);

	static void dispatchChange(AccessToken oldAccessToken, AccessToken currentAccessToken) {
		List<AccessTokenTracker> live = new ArrayList<AccessTokenTracker>();
		synchronized (trackers) {
			for (int i = trackers.size() - 1; i >= 0; i--) {
				AccessTokenTracker tracker = trackers.get(i).get();
				if (tracker == null) {
					trackers.remove(i);
				} else {
					live.add(0, tracker);
				}
			}
		}
		for (AccessTokenTracker tracker : live) {
			tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
		}
	}
}
