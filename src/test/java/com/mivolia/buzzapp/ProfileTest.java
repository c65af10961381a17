/*
 * Drives the find-people and own-profile screens under Robolectric, against the server that post
 * reaches. Each test first registers and confirms accounts through the API. It then signs in by
 * storing the login record in the preferences, and only after that opens a screen through the chat
 * list's menu, so the screen finds that user. Find-people is walked from countries through states
 * to users and back out again. The profile screen is used for photos taken by camera or picked
 * from the gallery, then cropped, uploaded and removed, and also for name, password and status
 * changes. Screens load asynchronously, so asserts first wait on list contents, toasts or
 * preference values.
 */
package com.mivolia.buzzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mivolia.buzzapp.models.Countries;
import com.mivolia.buzzapp.models.States;
import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.BuzzUtils;
import com.mivolia.buzzapp.util.Utility;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Find people by country and state (UsersListActivity), and one's own profile (UpdateProfileActivity). */
public class ProfileTest extends AppTest {

	/** A confirmed account in Australia (country 1) and the given state; returns its id. */
	private static int register(String userName, String name, String stateId) throws Exception {
		// The body is form-encoded, so spaces in the name become '+', as in "Place Me" to
		// "Place+Me". Every account gets the same password, which signIn and the password test
		// depend on. The new id is read from User_ID in the reply.
		int id = new JSONObject(post("api_register", "User_Name=" + userName + "&User_Email=" + userName
				+ "@mail.example&User_Password=secret123&Name=" + name.replace(' ', '+') + "&MobileNo=5550300&Country_ID=1&State_ID="
				+ stateId + "&Register_Type=o&Facebook_Id=")).getInt("User_ID");
		// The confirmation code is read straight from StubServer by user name, so no message has
		// to be received.
		post("api_confirm_registration", "User_ID=" + id + "&Confirm_Code=" + stubserver.StubServer.confirmCode(userName));
		return id;
	}

	/** Signs in as LoginActivity does: the server's user record kept in the preferences. */
	private static void signIn(String userName) throws Exception {
		// The login reply holds a users array, and only its first record is used.
		JSONObject json = new JSONObject(post("api_login", "User_Name=" + userName + "&User_Password=secret123"))
				.getJSONArray("users").getJSONObject(0);
		Users user = BuzzUtils.jsonToUser(json);
		// The password and verified flag are set by hand on the converted record before it is
		// stored. The password test later waits for this stored password to change to the new one.
		user.password = "secret123";
		user.isVerified = true;
		Utility.storeLoginDetails(user, pref());
	}

	/**
	 * Returns one user's server record as seen by viewer. The tests pass their own id twice to
	 * read back Profile_Picture, Name and Status after a change.
	 */
	private static JSONObject account(int viewer, int id) throws Exception {
		return new JSONObject(post("api_list_user", "User_ID=" + viewer + "&Receiver_User_ID=" + id))
				.getJSONArray("users").getJSONObject(0);
	}

	/**
	 * Sets up ChatListActivity, lets openFromMenu pick the given menu row and return the intent it
	 * started for screen, and then builds the screen from that intent, as a user reaching it from
	 * the menu would.
	 */
	private static <T extends Activity> T open(int menuRow, Class<T> screen) {
		Activity chats = Robolectric.setupActivity(ChatListActivity.class);
		return Robolectric.buildActivity(screen, openFromMenu(chats, menuRow, screen)).setup().get();
	}

	/** The list the screen's fragment shows, once it holds items of the given type. */
	private static ListView listOf(final Activity screen, final Class<?> type) throws Exception {
		// The list keeps showing the previous level's items until the fragment swaps. Checking the
		// type of the first item is what tells countries, states and users apart, and an empty
		// list keeps the wait going.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) screen.findViewById(R.id.usersList);
				return list != null && list.getAdapter().getCount() > 0 && type.isInstance(list.getAdapter().getItem(0));
			}
		});
		// The list is looked up again because the callable's local variable is out of scope here.
		return (ListView) screen.findViewById(R.id.usersList);
	}

	private static void idle() {
		// Runs the tasks queued on the main looper, so that work the screen posted, such as
		// showing a dialog, has happened before anything is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	private static AlertDialog shownDialog() {
		idle();
		// The cast throws ClassCastException if the latest dialog is not an AlertDialog.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void findPeopleListsTheUsersOfAStateAndOpensTheirProfile() throws Exception {
		register("placeme", "Place Me", "3");
		// Both accounts are put in State_ID 3, and only the other one's id is kept for the profile
		// check.
		int other = register("placeother", "Vic Neighbour", "3");
		signIn("placeme");
		UsersListActivity screen = open(Utility.MENU_FIND_PEOPLE, UsersListActivity.class);
		assertEquals(screen.getString(R.string.find_people),
				((TextView) screen.getActionBar().getCustomView().findViewById(R.id.title)).getText().toString());

		ListView countries = listOf(screen, Countries.class);
		assertEquals("Australia", ((Countries) countries.getAdapter().getItem(0)).countryName);
		shadowOf(countries).performItemClick(0);
		ListView states = listOf(screen, States.class);
		// Row 2 has to be the state the two accounts were registered in, or the user list below
		// would not hold the neighbour.
		assertEquals("Victoria", ((States) states.getAdapter().getItem(2)).stateName);
		shadowOf(states).performItemClick(2);

		ListView users = listOf(screen, Users.class);
		assertEquals(1, users.getAdapter().getCount()); // the other user of the state, not me
		assertEquals("Vic Neighbour", ((Users) users.getAdapter().getItem(0)).fullName);
		shadowOf(users).performItemClick(0);
		// waitForStart returns the intent that started ProfileActivity, and its friend extra
		// carries the Users object that was clicked.
		Intent profile = waitForStart(screen, ProfileActivity.class);
		assertEquals(other, ((Users) profile.getSerializableExtra("friend"))._ID);

		// Each back press pops one level, from users to states and then to countries; the third
		// press finishes the activity.
		screen.onBackPressed();
		listOf(screen, States.class);
		screen.onBackPressed();
		listOf(screen, Countries.class);
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void findPeopleKeepsItsListWhenRecreated() throws Exception {
		// The activity is built without signing in and without a menu intent, and only the
		// countries-to-states step is taken.
		ActivityController<UsersListActivity> screen = Robolectric.buildActivity(UsersListActivity.class).setup();
		shadowOf(listOf(screen.get(), Countries.class)).performItemClick(0);
		listOf(screen.get(), States.class);
		// recreate destroys and rebuilds the activity, and the rebuilt one must show states again
		// rather than start over at countries.
		listOf(screen.recreate().get(), States.class);
		// Exactly one entry, the step from countries to states; a second entry would mean
		// restoring added the fragment again.
		assertEquals(1, screen.get().getFragmentManager().getBackStackEntryCount());
	}

	/** Takes a photo (or picks one) through the crop step; the screen uploads it. */
	private static void cropAndUpload(UpdateProfileActivity screen, Intent crop) throws Exception {
		// The intent handed in must be the one that starts CropImage, read from the profile
		// screen's started activities.
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		CropImage cropScreen = Robolectric.buildActivity(CropImage.class, crop).setup().get();
		java.util.ArrayList<View> found = new java.util.ArrayList<View>();
		// The Save button is found by its visible text in the crop screen's view tree.
		// found.get(0) throws if no such view exists.
		cropScreen.getWindow().getDecorView().findViewsWithText(found, "Save", View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		// The toast is cleared before the result is delivered, so an earlier toast with the same
		// text cannot end the wait.
		ShadowToast.reset();
		// Delivers the crop screen's result code and intent to the profile screen by hand, which
		// is what starts the upload.
		shadowOf(screen).receiveResult(crop, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
		waitForToast(screen.getString(R.string.profile_photo_updated));
	}

	private static String jpeg() throws Exception {
		// The file name is fixed, so each call overwrites the same cache file.
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
		FileOutputStream out = new FileOutputStream(f);
		// A blank 64 by 48 bitmap is compressed as JPEG at quality 90, which is enough to give the
		// crop step a readable image.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f.getAbsolutePath();
	}

	@Test
	public void ownPictureFromCameraOrGalleryIsUploadedAndRemoved() throws Exception {
		int me = register("picme", "Pic Me", "1");
		signIn("picme");
		UpdateProfileActivity screen = open(Utility.MENU_PROFILE, UpdateProfileActivity.class);
		assertEquals("Pic Me", ((TextView) screen.findViewById(R.id.name_view)).getText().toString());
		assertEquals("picme@mail.example", ((TextView) screen.findViewById(R.id.email)).getText().toString());
		assertEquals(screen.getString(R.string.country) + ": Australia", ((TextView) screen.findViewById(R.id.country)).getText().toString());
		// With no picture on the account, the default picture view is the one shown.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.default_profile_pic).getVisibility());

		screen.findViewById(R.id.edit_profile_pic).performClick();
		// In the photo chooser, item 0 is the camera, item 1 the gallery and item 2 removal, as
		// this test uses them.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera intent names its output file in EXTRA_OUTPUT. The test puts a JPEG there and
		// returns RESULT_OK with no data, as a camera app writing to that file does.
		Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		new File(jpeg()).renameTo(new File(photo.getPath()));
		shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
		cropAndUpload(screen, shadowOf(screen).getNextStartedActivity());
		// The uploaded path must be a server upload path, and it must be the same value the screen
		// stored under imagepath.
		String picture = account(me, me).getString("Profile_Picture");
		assertTrue(picture.contains("/uploads/"));
		assertEquals(picture, pref().getString("imagepath", ""));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.profile_pic).getVisibility());

		screen.findViewById(R.id.edit_profile_pic).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		waitForToast(screen.getString(R.string.photo_removed_successfully));
		assertEquals("", account(me, me).getString("Profile_Picture"));
		// The default "x" makes a missing key fail here instead of passing as an empty string.
		assertEquals("", pref().getString("imagepath", "x"));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.default_profile_pic).getVisibility());

		screen.findViewById(R.id.edit_profile_pic).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(PickGalleryActivity.class.getName(), gallery.intent.getComponent().getClassName());
		// The gallery screen's answer carries the file path in the path extra. A new JPEG is
		// written because the earlier file was moved to the camera's path.
		shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().putExtra("path", jpeg()));
		cropAndUpload(screen, shadowOf(screen).getNextStartedActivity());
		assertTrue(account(me, me).getString("Profile_Picture").contains("/uploads/"));
	}

	@Test
	public void nameTakesOnlyLettersAndSpaces() throws Exception {
		int me = register("nameme", "Name Me", "1");
		signIn("nameme");
		UpdateProfileActivity screen = open(Utility.MENU_PROFILE, UpdateProfileActivity.class);
		screen.findViewById(R.id.edit_name).performClick();
		AlertDialog dialog = shownDialog();
		EditText edit = (EditText) dialog.findViewById(R.id.nameEdit);
		assertEquals("Name Me", edit.getText().toString());

		// A name made only of spaces gives the empty-name error, not the letters-only one.
		edit.setText("  ");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(screen.getString(R.string.please_enter_your_name), String.valueOf(edit.getError()));
		edit.setText("R2 D2");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(screen.getString(R.string.invalid_name_only_accept_alphabets), String.valueOf(edit.getError()));
		// After each rejected name the dialog stays open, with the error shown on the edit field.
		assertTrue(dialog.isShowing());

		edit.setText("Anna Maria");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A valid name closes the dialog at once, but the save finishes later, so the test waits
		// for the stored name.
		assertFalse(dialog.isShowing());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Anna Maria".equals(pref().getString("name", ""));
			}
		});
		assertEquals("Anna Maria", ((TextView) screen.findViewById(R.id.name_view)).getText().toString());
		// The new name must show in the screen's label and in the server record.
		assertEquals("Anna Maria", account(me, me).getString("Name"));
	}

	@Test
	public void passwordChangeChecksEachRuleBeforeItIsSent() throws Exception {
		register("pwdme", "Pwd Me", "1");
		signIn("pwdme");
		UpdateProfileActivity screen = open(Utility.MENU_PROFILE, UpdateProfileActivity.class);
		screen.findViewById(R.id.change_password_btn).performClick();
		AlertDialog dialog = shownDialog();
		EditText current = (EditText) dialog.findViewById(R.id.current_pwd);
		EditText fresh = (EditText) dialog.findViewById(R.id.new_pwd);
		EditText confirm = (EditText) dialog.findViewById(R.id.confirm_pwd);
		// Each row holds the current, new and confirm texts, followed by the resource name of the
		// error expected. The rows follow the order of the checks; for example, the second row
		// leaves both new and confirm empty, but only the new-password error is expected.
		String[][] cases = {
				{ "", "newsecret1", "newsecret1", "please_enter_current_password" },
				{ "secret123", "", "", "please_enter_new_password" },
				{ "secret123", "new secret", "new secret", "invalid_password_remove_space" },
				{ "secret123", "short1", "short1", "invalid_password_too_short" },
				{ "secret123", "newsecret1", "", "please_enter_confirm_password" },
				{ "wrongpass1", "newsecret1", "newsecret1", "current_password_is_wrong" },
				{ "secret123", "newsecret1", "newsecret2", "new_confirm_password_no_match" } };
		for (String[] c : cases) {
			current.setText(c[0]);
			fresh.setText(c[1]);
			confirm.setText(c[2]);
			// Old errors are cleared so that whatever error follows the click comes from this
			// attempt alone.
			current.setError(null);
			fresh.setError(null);
			confirm.setError(null);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Takes the first field that carries an error, in the order current, new, confirm, so
			// one error is compared per case.
			CharSequence error = current.getError() != null ? current.getError()
					: fresh.getError() != null ? fresh.getError() : confirm.getError();
			// The expected string is looked up by its resource name. A name that does not exist
			// gives id 0, and getString then throws.
			int id = screen.getResources().getIdentifier(c[3], "string", screen.getPackageName());
			assertEquals(screen.getString(id), String.valueOf(error));
			assertTrue(dialog.isShowing());
		}

		current.setText("secret123");
		fresh.setText("newsecret1");
		confirm.setText("newsecret1");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The save is asynchronous, so the test waits for the stored password. A login with the
		// new password must then answer ok.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "newsecret1".equals(pref().getString("password", ""));
			}
		});
		assertEquals("ok", new JSONObject(post("api_login", "User_Name=pwdme&User_Password=newsecret1")).getString("status"));
	}

	@Test
	public void chosenStatusIsSentAndKeptAfterReturning() throws Exception {
		int me = register("statusme", "Status Me", "1");
		signIn("statusme");
		UpdateProfileActivity screen = open(Utility.MENU_PROFILE, UpdateProfileActivity.class);
		screen.findViewById(R.id.edit_status).performClick();
		// The edit button starts StatusActivity for a result, and that request is kept so its
		// answer can be delivered later.
		ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(StatusActivity.class.getName(), next.intent.getComponent().getClassName());

		// the ready-made statuses come from the server into the database it created
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// StatusActivity is built only after the five statuses are in the database, so its
				// list is already filled.
				return BuzzApp.dbSource.getStatusList().size() == 5;
			}
		});
		final StatusActivity status = Robolectric.buildActivity(StatusActivity.class, next.intent).setup().get();
		EditText edit = (EditText) status.findViewById(R.id.status_edit);
		// A single space is refused, and the activity does not finish.
		edit.setText(" ");
		status.findViewById(R.id.update_btn).performClick();
		assertEquals(status.getString(R.string.status_cannot_empty), String.valueOf(edit.getError()));
		assertFalse(status.isFinishing());

		ListView list = (ListView) status.findViewById(R.id.statusList);
		// The list items are plain strings, and item 1 is "Busy".
		assertEquals("Busy", list.getAdapter().getItem(1));
		shadowOf(list).performItemClick(1);
		// Choosing a status finishes the activity only after the update, so the test waits for
		// finishing before it reads the result.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return status.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(status).getResultCode());
		// The result goes back by hand because these two activities were built separately and
		// nothing routes it between them.
		shadowOf(screen).receiveResult(next.intent, shadowOf(status).getResultCode(), shadowOf(status).getResultIntent());
		assertEquals("Busy", ((TextView) screen.findViewById(R.id.available)).getText().toString());
		assertEquals("Busy", account(me, me).getString("Status"));

		// A new profile screen opened from the menu still shows Busy, so the status outlives the
		// screen that set it.
		UpdateProfileActivity again = open(Utility.MENU_PROFILE, UpdateProfileActivity.class);
		assertEquals("Busy", ((TextView) again.findViewById(R.id.available)).getText().toString());
	}
}
