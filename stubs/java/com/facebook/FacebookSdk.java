// Stand-in for the Facebook SDK's FacebookSdk (com.facebook): nothing to set up, there is no
// network or account behind this stand-in.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

	private FacebookSdk() {
	}

	public static void sdkInitialize(Context context) {
		// Nothing to initialise.
	}
}
