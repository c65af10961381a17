package com.mivolia.buzzapp;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

	private static void open(Activity from, Class<? extends Activity> expected) throws Exception {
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
		Users user = new Users();
		user._ID = 7;
		user.isVerified = true;
		Utility.storeLoginDetails(user, pref());
		Activity splash = Robolectric.setupActivity(SplashActivity.class);
		assertTrue(splash.isFinishing());
		open(splash, ChatListActivity.class);
	}
}
