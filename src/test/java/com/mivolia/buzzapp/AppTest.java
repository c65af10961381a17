/*
 * Base class for the app's Robolectric tests: it starts StubServer once per class and clears the
 * app's static database handle before each test. Its helpers sign in by writing login details to
 * the default preferences, poll the main looper until a condition holds, follow the screens the
 * app starts, and call server scripts over HTTP. Phone gives a test a second socket client on the
 * chat relay; it records what it hears, so tests can wait for events and consume them in order.
 * All waiting goes through waitFor, which runs posted work between checks.
 */
package com.mivolia.buzzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.Utility;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

/** Runs the app in Robolectric against the stand-in server, with the waits its background work needs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	/** Each test is a fresh process: the app's static database handle would outlive its files. */
	@Before
	public void forgetTheDatabase() {
		BuzzApp.dbSource = null;
	}

	protected static SharedPreferences pref() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Signs in as this account, as a sign-in leaves it stored. */
	protected static void signInAs(int userId) {
		// Only the id and the verified flag are set before storing, so screens that read the
		// stored login see a verified user with that id.
		Users user = new Users();
		user._ID = userId;
		user.isVerified = true;
		Utility.storeLoginDetails(user, pref());
	}

	/** Runs the main looper until the condition holds (background tasks and the server answer meanwhile). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls for up to ten seconds. Each round idles the main looper so posted callbacks and
		// task results run, checks the condition, then sleeps 20 ms so background threads and the
		// server can make progress. A condition that never holds fails the test.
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
				// getNextStartedActivity consumes the intent it returns, so each poll takes the
				// next start; the array carries it out of the Callable.
				next[0] = shadowOf(from).getNextStartedActivity();
				return next[0] != null;
			}
		});
		assertEquals(expected.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/** Opens the menu from the screen's slide_menu_btn, taps a row and returns what the screen opened. */
	protected static Intent openFromMenu(Activity from, int index, Class<? extends Activity> expected) {
		from.getActionBar().getCustomView().findViewById(R.id.slide_menu_btn).performClick();
		// The menu must be started for a result with request code 1111; the navigation screen's
		// result is then handed back to the origin through receiveResult, after which the origin
		// must have started the expected screen.
		ShadowActivity.IntentForResult menu = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(NavigationActivity.class.getName(), menu.intent.getComponent().getClassName());
		assertEquals(1111, menu.requestCode);
		NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class, menu.intent).setup().get();
		// index is a row position in the menu list, such as Utility.MENU_ALBUMS.
		shadowOf((ListView) nav.findViewById(R.id.menu_list)).performItemClick(index);
		shadowOf(from).receiveResult(menu.intent, shadowOf(nav).getResultCode(), shadowOf(nav).getResultIntent());
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Another user's phone: its own socket client on the chat relay, keeping the events it hears. */
	protected static class Phone implements IOCallback {
		public final int userId;
		private final SocketIO socket;
		/**
		 * Events are added on the socket client's callback thread and read on the test thread, so
		 * every access to heard is synchronized on the list.
		 */
		private final List<Object[]> heard = new ArrayList<Object[]>();

		public Phone(int userId) throws Exception {
			this.userId = userId;
			socket = new SocketIO("http://chat.example:13037/");
			socket.connect(this);
			// Sending the user id and waiting for MyDataStoreInServer ensures the relay has
			// registered this phone before the constructor returns.
			emit("ConnectStoreDetail", new JSONObject().put("User_id", userId));
			await("MyDataStoreInServer");
		}

		/** Sends an event as the app does: the JSON object as a string. */
		public void emit(String event, JSONObject data) {
			socket.emit(event, data.toString());
		}

		/** Runs the main looper until the phone hears the event; returns (and forgets) its first argument. */
		public Object await(final String event) throws Exception {
			final Object[] found = new Object[1];
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					synchronized (heard) {
						// Events are searched in arrival order and the first match is removed, so
						// the next await for the same name gets the next instance; the method
						// returns right after removing, so iteration never continues over the
						// changed list.
						for (Object[] e : heard) {
							if (event.equals(e[0])) {
								heard.remove(e);
								// An event heard with no arguments yields null.
								found[0] = e.length > 1 ? e[1] : null;
								return true;
							}
						}
						return false;
					}
				}
			});
			return found[0];
		}

		/** Whether the phone has heard the event (and not yet handed it out through await). */
		public boolean has(String event) {
			synchronized (heard) {
				for (Object[] e : heard) {
					if (event.equals(e[0]))
						return true;
				}
				return false;
			}
		}

		public void close() {
			socket.disconnect();
		}

		public void on(String event, IOAcknowledge ack, Object... args) {
			// Each heard event is kept as one array with the event name at index 0 followed by its
			// arguments; for example, an event with one JSONArray argument becomes [name, array].
			Object[] e = new Object[args.length + 1];
			e[0] = event;
			System.arraycopy(args, 0, e, 1, args.length);
			synchronized (heard) {
				heard.add(e);
			}
		}

		public void onConnect() {
		}

		public void onDisconnect() {
		}

		public void onMessage(String data, IOAcknowledge ack) {
		}

		public void onMessage(JSONObject json, IOAcknowledge ack) {
		}

		/**
		 * Any socket error is reported through fail on the callback's thread.
		 */
		public void onError(SocketIOException e) {
			fail("the phone could not reach the chat relay: " + e);
		}
	}

	/** Registers an account on the server as the sign-up form would, confirmed or not; returns its user id. */
	protected static int registerAccount(String userName, String password, String phone, boolean confirmed) throws Exception {
		// The User_ID number is cut out of the register reply with a regular expression; for
		// example, a reply containing "User_ID":42 gives "42". The email is built from the user
		// name, and the display name is always Test User.
		String id = post("api_register", "User_Name=" + userName + "&User_Email=" + userName + "@mail.example&User_Password="
				+ password + "&Name=Test+User&MobileNo=" + phone + "&Country_ID=1&State_ID=1&Register_Type=o&Facebook_Id=")
				.replaceAll(".*\"User_ID\":(\\d+).*", "$1");
		// The confirmation code is the one StubServer kept for this user name, so the account ends
		// up confirmed, as if confirmed through the form.
		if (confirmed)
			post("api_confirm_registration", "User_ID=" + id + "&Confirm_Code=" + StubServer.confirmCode(userName));
		return Integer.parseInt(id);
	}

	protected static String post(String script, String form) throws Exception {
		// Every script call is a POST of a URL-encoded form body; reading with the \A delimiter
		// makes the Scanner return the whole reply as a single token.
		HttpURLConnection conn = (HttpURLConnection) new URL("http://api.example/apis/API2/" + script + ".php").openConnection();
		conn.setDoOutput(true);
		OutputStream out = conn.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		return new java.util.Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}
}
