/*
 * Checks where SplashActivity leads. When signed out, its two buttons start LoginActivity and
 * RegisterUserActivity. When signed in, it finishes and starts ChatListActivity, which starts
 * SocketService; once that service is created, its connection shows up in the is_socket_connect
 * preference.
 */
package com.mivolia.buzzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;


import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

	private static void open(Activity from, Class<? extends Activity> expected) throws Exception {
		// Waits until from has started expected, then builds that activity from the same intent,
		// so a failure in its setup fails the test.
		Robolectric.buildActivity(expected, waitForStart(from, expected)).setup();
	}

	@Test
	public void signedOutOffersSignInAndSignUp() throws Exception {
		Activity splash = Robolectric.setupActivity(SplashActivity.class);
		splash.findViewById(R.id.signin_btn).performClick();
		open(splash, LoginActivity.class);
		splash.findViewById(R.id.signup_btn).performClick();
		open(splash, RegisterUserActivity.class);
	}

	@Test
	public void signedInOpensTheChatList() throws Exception {
		signInAs(7);
		Activity splash = Robolectric.setupActivity(SplashActivity.class);
		assertTrue(splash.isFinishing());
		Intent chats = waitForStart(splash, ChatListActivity.class);
		Robolectric.buildActivity(ChatListActivity.class, chats).setup();

		// The chat list starts the socket service; as the host would, create it: it joins the chat relay.
		Intent socket = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(SocketService.class.getName(), socket.getComponent().getClassName());
		// Starts the command with flags 0 and start id 1.
		Robolectric.buildService(SocketService.class, socket).create().startCommand(0, 1);
		// The connection is made asynchronously, so the test waits on the preference.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pref().getBoolean("is_socket_connect", false);
			}
		});
	}
}
