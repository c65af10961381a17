package com.mivolia.buzzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** Runs the app in Robolectric against the stand-in server, with the waits its background work needs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	protected static SharedPreferences pref() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Runs the main looper until the condition holds (background tasks and the server answer meanwhile). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		fail("timed out waiting");
	}

	/** Waits for the activity to start another one, checks its class and returns its intent. */
	protected static Intent waitForStart(final Activity from, Class<? extends Activity> expected) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(from).getNextStartedActivity();
				return next[0] != null;
			}
		});
		assertEquals(expected.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/** Registers an account on the server as the sign-up form would, confirmed or not; returns its user id. */
	protected static int registerAccount(String userName, String password, String phone, boolean confirmed) throws Exception {
		String id = post("api_register", "User_Name=" + userName + "&User_Email=" + userName + "@mail.example&User_Password="
				+ password + "&Name=Test+User&MobileNo=" + phone + "&Country_ID=1&State_ID=1&Register_Type=o&Facebook_Id=")
				.replaceAll(".*\"User_ID\":(\\d+).*", "$1");
		if (confirmed)
			post("api_confirm_registration", "User_ID=" + id + "&Confirm_Code=" + StubServer.confirmCode(userName));
		return Integer.parseInt(id);
	}

	protected static String post(String script, String form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("http://api.example/apis/API2/" + script + ".php").openConnection();
		conn.setDoOutput(true);
		OutputStream out = conn.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		return new java.util.Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}
}
