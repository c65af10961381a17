package com.mivolia.buzzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.Utility;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	private static Intent open(Activity from, Class<? extends Activity> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(expected, next).setup();
		return next;
	}

	@Test
	public void signedOutOffersSignInAndSignUp() {
		Activity splash = Robolectric.setupActivity(SplashActivity.class);
		splash.findViewById(R.id.signin_btn).performClick();
		open(splash, LoginActivity.class);
		splash.findViewById(R.id.signup_btn).performClick();
		open(splash, RegisterUserActivity.class);
	}

	@Test
	public void signedInOpensTheChatList() {
		Users user = new Users();
		user._ID = 7;
		user.username = "maria";
		user.isVerified = true;
		Utility.storeLoginDetails(user, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
		Activity splash = Robolectric.setupActivity(SplashActivity.class);
		assertTrue(splash.isFinishing());
		open(splash, ChatListActivity.class);
	}
}
