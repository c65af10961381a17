/*
 * Drives the sign-in screen end to end against the stub server. Each test registers accounts
 * first, then fills the screen and clicks its button, and waits for the next screen, a toast or a
 * dialog. Sign-in state is read back from the shared preferences (user_id, isVerified,
 * isFacebook). A later SplashActivity start checks that this stored state alone is enough to skip
 * sign-in. The nested Contacts provider supplies the address book that sign-in syncs, and the
 * later tests cover an unreachable host, the password-reset dialog and a Facebook hand-off passed
 * in as intent extras.
 */
package com.mivolia.buzzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;

import com.mivolia.buzzapp.util.RequestApiController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class LoginActivityTest extends AppTest {

	/** The device's address book, holding one phone number. */
	public static class Contacts extends ContentProvider {
		/**
		 * Static so a test can set it before Robolectric builds the provider; being static, it
		 * also keeps its value across tests in the same process.
		 */
		static String number;

		public boolean onCreate() {
			return true;
		}

		/**
		 * Answers every query with one row holding number in the phone-number column, whatever the
		 * URI, projection or selection; if number was never set, the row holds null.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER });
			c.addRow(new Object[] { number });
			return c;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private LoginActivity signIn(String userName, String password) {
		// setupActivity runs the screen through create, start and resume, so its views exist
		// before the fields are filled.
		LoginActivity screen = Robolectric.setupActivity(LoginActivity.class);
		((EditText) screen.findViewById(R.id.username)).setText(userName);
		((EditText) screen.findViewById(R.id.passwordEdit)).setText(password);
		// The request started by the click is not awaited here, so callers must wait for a toast,
		// a dialog or the next screen themselves.
		screen.findViewById(R.id.loginButton).performClick();
		return screen;
	}

	private static void waitForToast() throws Exception {
		// Polls until any toast exists, so it returns at once if an earlier toast is still
		// recorded; forgotPasswordChecksTheAddress resets the toasts before its second wait for
		// this reason.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getLatestToast() != null;
			}
		});
	}

	@Test
	public void signInSyncsContactsAndARestartOpensTheChatList() throws Exception {
		int friend = registerAccount("signinfriend", "secret123", "5550101", true);
		int me = registerAccount("signinuser", "secret123", "5550102", true);
		// The contact carries a dash that the registered 5550101 lacks, so the Accepted friendship
		// asserted below only appears if the sync matches numbers across that formatting.
		Contacts.number = "555-0101";
		// Registered under the contacts authority before sign-in is clicked, so the address book
		// is in place when the sync queries it.
		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);

		waitForStart(signIn("signinuser", "secret123"), ChatListActivity.class);
		// The id returned by registration must be the one stored in the preferences.
		assertEquals(me, pref().getInt("user_id", 0));
		String friendship = post("api_list_user", "User_ID=" + me + "&Receiver_User_ID=" + friend);
		assertEquals("Accepted", new JSONObject(friendship).getJSONArray("users").getJSONObject(0).getString("Invite_Status"));

		// A fresh splash screen that finds the stored preferences must go straight on to the chat
		// list.
		Activity restart = Robolectric.setupActivity(SplashActivity.class);
		waitForStart(restart, ChatListActivity.class);
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() throws Exception {
		registerAccount("wrongpass1", "secret123", "5550103", true);
		LoginActivity screen = signIn("wrongpass1", "secret999");
		waitForToast();
		assertEquals("Invalid user name or password", ShadowToast.getTextOfLatestToast());
		// Neither a started screen nor a stored user id: a refused sign-in leaves no state behind.
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
		assertEquals(0, pref().getInt("user_id", 0));
	}

	@Test
	public void unconfirmedAccountEntersItsCodeFirst() throws Exception {
		registerAccount("unconfirmed1", "secret123", "5550104", false);
		LoginActivity screen = signIn("unconfirmed1", "secret123");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && d.findViewById(R.id.verification_edittext) != null; // not the progress dialog
			}
		});
		AlertDialog codeDialog = ShadowAlertDialog.getLatestAlertDialog();
		ArrayList<View> shown = new ArrayList<View>();
		// Collects every view in the dialog whose text matches the confirmation code; none may
		// match.
		codeDialog.getWindow().getDecorView().findViewsWithText(shown, StubServer.confirmCode("unconfirmed1"), View.FIND_VIEWS_WITH_TEXT);
		assertEquals(0, shown.size()); // the code comes by mail, never on screen
		((EditText) codeDialog.findViewById(R.id.verification_edittext)).setText(StubServer.confirmCode("unconfirmed1"));
		codeDialog.findViewById(R.id.confirmButton).performClick();
		waitForStart(screen, ChatListActivity.class);
		assertTrue(pref().getBoolean("isVerified", false));
	}

	@Test
	public void unreachableServerIsAnErrorNotAReply() throws Exception {
		final String[] got = new String[1];
		Map<String, String> map = new HashMap<String, String>();
		map.put("url", "http://backend.example:9/apis/API2/api_login.php"); // nothing listens there
		// Building the controller starts the request; the listener only records which callback
		// fired.
		new RequestApiController(Robolectric.setupActivity(LoginActivity.class), map, true, 1, "POST",
				new RequestApiController.AsyncTaskCompleteListener() {
					public void onTaskCompleted(String response, boolean loading, int code) {
						got[0] = response;
					}

					public void onError(Object response, boolean loading, int code) {
						got[0] = "onError";
					}
				});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// Stops on whichever comes first, a callback or a shown dialog that has a positive
				// button.
				return got[0] != null || d != null && d.isShowing() && d.getButton(AlertDialog.BUTTON_POSITIVE) != null;
			}
		});
		// The error callback is expected only after the dialog's positive button is pressed; the
		// idle runs whatever the click posted to the main thread.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("onError", got[0]);
	}

	@Test
	public void forgotPasswordChecksTheAddress() throws Exception {
		registerAccount("forgetful1", "secret123", "5550105", true);
		LoginActivity screen = Robolectric.setupActivity(LoginActivity.class);
		screen.findViewById(R.id.forgot_password_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText email = (EditText) shadowOf(dialog).getView();

		// Without an @ the field gets its error at once, and the assertion follows with no wait,
		// so the address format is checked on the screen before any request.
		email.setText("forgetful1.mail.example");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(screen.getString(R.string.invalid_email_address), String.valueOf(email.getError()));

		// A well-formed address that no account uses, so the server's refusal comes back as a
		// toast.
		email.setText("nobody@mail.example");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast();
		assertEquals("No account is registered with nobody@mail.example", ShadowToast.getTextOfLatestToast());

		// Clears the recorded toast so that waitForToast waits for the new one instead of
		// returning on the old.
		ShadowToast.reset();
		// The dialog is opened again, and the same dialog and field references are reused for the
		// third address.
		screen.findViewById(R.id.forgot_password_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		email.setText("forgetful1@mail.example");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast();
		assertEquals(screen.getString(R.string.forgot_email_send_msg), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void facebookHandOffOpensTheChatList() throws Exception {
		JSONObject account = new JSONObject().put("User_ID", 4321).put("User_Name", "fbuser").put("Name", "Face Book")
				.put("Register_Type", "f").put("IsConfirm", "1").put("Confirm_Code", "123456");
		// The screen gets the account JSON and a Facebook id as extras, with no typed credentials,
		// and must finish sign-in from them alone.
		Intent intent = new Intent().putExtra("json_response", account.toString()).putExtra("fbid", "fb-77")
				.putExtra("fb_friends_id", "");
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		waitForStart(screen, ChatListActivity.class);
		// The User_ID from the extras is the one stored.
		assertEquals(4321, pref().getInt("user_id", 0));
		assertTrue(pref().getBoolean("isFacebook", false));
	}
}
