// Stand-in for the Facebook SDK's AccessToken (com.facebook): no account is signed in unless a
// test sets one with setCurrentAccessToken.
package com.facebook;

public final class AccessToken {

	private static AccessToken current;

	private final String token;
	private final String userId;

	public AccessToken(String token, String userId) {
		this.token = token;
		this.userId = userId;
	}

	public String getToken() {
		return token;
	}

	public String getUserId() {
		return userId;
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	/** Used by tests to sign an account in (or out with null); trackers are told of the change. */
	public static void setCurrentAccessToken(AccessToken accessToken) {
		AccessToken old = current;
		current = accessToken;
		// Trackers are told at once even when the token is unchanged; the SDK broadcasts only
		// actual changes.
		AccessTokenTracker.dispatchChange(old, accessToken);
	}
}
