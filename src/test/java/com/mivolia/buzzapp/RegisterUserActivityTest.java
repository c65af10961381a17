/*
 * Tests RegisterUserActivity under Robolectric. This covers country and state spinners filled from
 * the server, a photo taken with the camera and then cropped, field validation, and the
 * verification-code dialog shown after a valid sign-up. Each test first calls
 * openWithCountryAndState, which sets the screen field that fill, takePhotoAndCrop and the asserts
 * then read. Codes are read from StubServer by user name. Success shows in the preferences, in
 * ChatListActivity being started and in SocketService being started.
 */
package com.mivolia.buzzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import eu.janmuller.android.simplecropimage.CropImage;
import stubserver.StubServer;

public class RegisterUserActivityTest extends AppTest {

	/**
	 * Stays null until openWithCountryAndState has run in the current test.
	 */
	private RegisterUserActivity screen;

	private void openWithCountryAndState(Intent intent) throws Exception {
		screen = Robolectric.buildActivity(RegisterUserActivity.class, intent).setup().get();
		final Spinner country = (Spinner) screen.findViewById(R.id.select_country);
		final Spinner state = (Spinner) screen.findViewById(R.id.select_state);
		// The spinners are filled asynchronously. Waiting for more than one entry makes sure index
		// 1 exists before it is selected.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return country.getCount() > 1;
			}
		});
		country.setSelection(1);
		// The state spinner is only filled once a country is chosen, so this second wait has to
		// follow setSelection on the country spinner.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return state.getCount() > 1;
			}
		});
		state.setSelection(1);
	}

	private void fill(String userName, String password, String name, String email, String phone) {
		((EditText) screen.findViewById(R.id.username)).setText(userName);
		((EditText) screen.findViewById(R.id.passwordEdit)).setText(password);
		((EditText) screen.findViewById(R.id.nameEdit)).setText(name);
		((EditText) screen.findViewById(R.id.emailEdit)).setText(email);
		((EditText) screen.findViewById(R.id.phoneEdit)).setText(phone);
		// Only clicks register; the caller checks the outcome, which is either a field error or
		// the code dialog.
		screen.findViewById(R.id.registerButton).performClick();
	}

	private AlertDialog waitForCodeDialog() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// Holding the verification field is what tells the code dialog apart from other
				// alerts, such as the photo chooser.
				return d != null && d.isShowing() && d.findViewById(R.id.verification_edittext) != null;
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void takePhotoAndCrop() throws Exception {
		screen.findViewById(R.id.profile_pic).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(screen).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The JPEG is written straight to the camera's EXTRA_OUTPUT path before RESULT_OK is
		// returned with null data.
		FileOutputStream out = new FileOutputStream(photo.getPath());
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);

		// The crop screen is started only after the camera result, and waitForStart returns its
		// intent.
		Intent crop = waitForStart(screen, CropImage.class);
		CropImage cropScreen = Robolectric.buildActivity(CropImage.class, crop).setup().get();
		findButton(cropScreen, "Save").performClick();
		// The crop result is delivered by hand to the registration screen, which keeps the picture
		// for upload at sign-up.
		shadowOf(screen).receiveResult(crop, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
	}

	private static TextView findButton(Activity activity, String text) {
		java.util.ArrayList<android.view.View> found = new java.util.ArrayList<android.view.View>();
		// Searches the whole view tree for views whose text contains the given text. The first
		// match is returned; it throws if there is none or if the match is not a TextView.
		activity.getWindow().getDecorView().findViewsWithText(found, text, android.view.View.FIND_VIEWS_WITH_TEXT);
		return (TextView) found.get(0);
	}

	@Test
	public void signUpWithPhotoConfirmsAndOpensTheChatList() throws Exception {
		openWithCountryAndState(new Intent());
		takePhotoAndCrop();
		fill("newcomer1", "secret123", "New Comer", "newcomer1@mail.example", "5551234");
		AlertDialog codeDialog = waitForCodeDialog();
		// By the time the code dialog appears, the photo has already been uploaded and its path
		// stored.
		assertTrue(pref().getString("imagepath", "").contains("/uploads/"));

		// The first code is kept to show that a resend replaces it.
		final String firstCode = StubServer.confirmCode("newcomer1");
		assertEquals("", ((TextView) codeDialog.findViewById(R.id.temp_view)).getText().toString());
		codeDialog.findViewById(R.id.resendConfrimButton).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "New code sent".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// After a resend StubServer holds a different code for the user, and that newer one is the
		// one entered below.
		assertNotEquals(firstCode, StubServer.confirmCode("newcomer1"));
		assertEquals("", ((TextView) codeDialog.findViewById(R.id.temp_view)).getText().toString());

		((EditText) codeDialog.findViewById(R.id.verification_edittext)).setText(StubServer.confirmCode("newcomer1"));
		codeDialog.findViewById(R.id.confirmButton).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for both the verified flag and a new dialog that is showing; that dialog's
				// positive button leads to ChatListActivity.
				return pref().getBoolean("isVerified", false) && ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForStart(screen, ChatListActivity.class);
		assertNotEquals(0, pref().getInt("user_id", 0));
		final Intent[] service = new Intent[1];
		// The service may start after the chat list opens, so the next started service is polled
		// for.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				service[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
				return service[0] != null;
			}
		});
		assertEquals(SocketService.class.getName(), service[0].getComponent().getClassName());
	}

	@Test
	public void facebookSignUpPasswordIsNotTheFacebookId() throws Exception {
		openWithCountryAndState(new Intent().putExtra("name", "Face Book").putExtra("fbid", "fb1002003").putExtra("email", "fb1@mail.example"));
		// The user name is the fbid, and whatever password the screen prefilled is submitted
		// unchanged.
		fill("fb1002003", ((EditText) screen.findViewById(R.id.passwordEdit)).getText().toString(), "Face Book", "fb1@mail.example", "5550077");
		waitForCodeDialog();
		// A login that uses the fbid as password must fail, so the password saved at registration
		// is something else.
		assertTrue(post("api_login", "User_Name=fb1002003&User_Password=fb1002003").contains("\"fail\""));
	}

	@Test
	public void fieldRulesMarkTheFirstBadField() throws Exception {
		openWithCountryAndState(new Intent());
		// Each row holds five field values, then the field expected to carry the error and the
		// expected message. For example, "ann lee01" must flag the user name with the remove-space
		// error while every other field is valid.
		Object[][] cases = {
				{ "", "secret123", "Ann Lee", "ann@mail.example", "5551234", R.id.username, R.string.please_enter_username },
				{ "ann lee01", "secret123", "Ann Lee", "ann@mail.example", "5551234", R.id.username, R.string.invalid_username_remove_space },
				{ "annlee", "secret123", "Ann Lee", "ann@mail.example", "5551234", R.id.username, R.string.invalid_username_too_short },
				{ "1annlee01", "secret123", "Ann Lee", "ann@mail.example", "5551234", R.id.username, R.string.invalid_username_special_characters },
				{ "annlee01", "secret 123", "Ann Lee", "ann@mail.example", "5551234", R.id.passwordEdit, R.string.invalid_password_remove_space },
				{ "annlee01", "secret", "Ann Lee", "ann@mail.example", "5551234", R.id.passwordEdit, R.string.invalid_password_too_short },
				{ "annlee01", "123secret", "Ann Lee", "ann@mail.example", "5551234", R.id.passwordEdit, R.string.invalid_password_alpha_numeric_only },
				{ "annlee01", "secret123", "", "ann@mail.example", "5551234", R.id.nameEdit, R.string.please_enter_your_name },
				{ "annlee01", "secret123", "Ann Lee", "ann.mail.example", "5551234", R.id.emailEdit, R.string.invalid_email_address },
				{ "annlee01", "secret123", "Ann Lee", "ann@mail.example", "555", R.id.phoneEdit, R.string.invalid_phone_number_too_short },
				{ "annlee01", "secret123", "Ann Lee 2", "ann@mail.example", "5551234", R.id.nameEdit, R.string.invalid_name_only_accept_alphabets } };
		for (Object[] c : cases) {
			fill((String) c[0], (String) c[1], (String) c[2], (String) c[3], (String) c[4]);
			EditText field = (EditText) screen.findViewById((Integer) c[5]);
			assertEquals(screen.getString((Integer) c[6]), String.valueOf(field.getError()));
			// The error is cleared so that the next row's check sees only its own error.
			field.setError(null);
		}
		// None of the rejected attempts started another activity.
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void cancelledCameraRegistersWithoutAPhoto() throws Exception {
		openWithCountryAndState(new Intent());
		screen.findViewById(R.id.profile_pic).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The camera is cancelled, and registration must still go through.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		fill("nophoto01", "secret123", "No Photo", "nophoto01@mail.example", "5559876");
		waitForCodeDialog();
		// The null default means the imagepath key has to exist and hold an empty string.
		assertEquals("", pref().getString("imagepath", null));
	}

	@Test
	public void wrongVerificationCodeKeepsTheAccountUnverified() throws Exception {
		openWithCountryAndState(new Intent());
		fill("wrongcode1", "secret123", "Wrong Code", "wrongcode1@mail.example", "5550011");
		AlertDialog codeDialog = waitForCodeDialog();
		((EditText) codeDialog.findViewById(R.id.verification_edittext)).setText("000000x");
		codeDialog.findViewById(R.id.confirmButton).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Any toast counts as the answer to the wrong code.
				return ShadowToast.getLatestToast() != null;
			}
		});
		assertTrue(codeDialog.isShowing());
		// The default of true means only a stored false passes.
		assertEquals(false, pref().getBoolean("isVerified", true));
	}
}
