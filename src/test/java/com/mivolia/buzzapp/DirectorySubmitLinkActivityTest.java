/*
 * Drives the directory link submission form end to end against the stub server. Each test opens
 * the form, picks category and location spinners, attaches an image from the gallery or the
 * camera, fills the text fields and presses submit, then checks the answer dialog and the server's
 * listings. The helpers share the form field and wait on progress dialogs in a set order:
 * waitForForm before the first choice, choose after each selection so dependent spinners finish
 * loading, and waitForAnswer after submit. A free package ends with the link listed, a paid one
 * with a payment page and nothing listed, and invalid input with field errors and no request.
 */
package com.mivolia.buzzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.app.ISearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.mivolia.buzzapp.models.Countries;
import com.mivolia.buzzapp.models.MainCategory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import android.support.v4.app.NavUtils;

public class DirectorySubmitLinkActivityTest extends AppTest {

	/**
	 * Set by each test before any helper runs; every helper reads its views from it.
	 */
	private DirectorySubmitLinkActivity form;

	/** Waits until the form's categories, locations and packages are in and no load is running. */
	private void waitForForm() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Two package rows are the sign that the form's start-up loads have filled it; the
				// idle check also waits out a load that has not yet closed its progress dialog.
				return ((LinearLayout) form.findViewById(R.id.packageContainer)).getChildCount() == 2 && idle();
			}
		});
	}

	/** No progress dialog is left showing. */
	private static boolean idle() {
		// Only a ProgressDialog counts as busy, so alert dialogs left open from earlier steps
		// never block a wait.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog && d.isShowing())
				return false;
		}
		return true;
	}

	/** Picks the spinner row with the given label and waits for what it loads. */
	private void choose(int spinnerId, String label) throws Exception {
		Spinner spinner = (Spinner) form.findViewById(spinnerId);
		for (int i = 0; i < spinner.getCount(); i++) {
			Object row = spinner.getItemAtPosition(i);
			// Category spinners hold MainCategory rows and location spinners hold Countries rows;
			// any other row type fails the cast.
			String text = row instanceof MainCategory ? ((MainCategory) row).title : ((Countries) row).countryName;
			if (text.equals(label)) {
				spinner.setSelection(i);
				// Runs the main looper so the selection callback fires and starts its load before
				// the wait below checks for idleness; otherwise the wait could pass before the
				// load began.
				shadowOf(Looper.getMainLooper()).idle();
				waitFor(new Callable<Boolean>() {
					public Boolean call() {
						return idle();
					}
				});
				return;
			}
		}
		// Reached when no row text equals the label, for example when a dependent spinner has not
		// been filled for the chosen parent.
		throw new AssertionError("no row " + label);
	}

	private void fill(String title, String url, String name, String email) {
		((EditText) form.findViewById(R.id.title)).setText(title);
		((EditText) form.findViewById(R.id.link_url)).setText(url);
		((EditText) form.findViewById(R.id.description)).setText("About " + title);
		((EditText) form.findViewById(R.id.nameEdit)).setText(name);
		((EditText) form.findViewById(R.id.emailEdit)).setText(email);
		// Callers check field errors right after this returns, so validation has to finish within
		// the click.
		form.findViewById(R.id.submit).performClick();
	}

	private AlertDialog waitForAnswer() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for the server's reply rather than for any dialog: the request's progress
				// dialog must be gone and an alert must be showing.
				return idle() && ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void freeLinkWithGalleryImageIsListedUnderItsCategoryAndLocation() throws Exception {
		// Registers a search service binder, taken from DirectoriesActivityTest, before the
		// directories screen is built.
		ShadowServiceManager.addBinderService(Context.SEARCH_SERVICE, ISearchManager.class, new DirectoriesActivityTest.SearchService());
		Activity directories = Robolectric.setupActivity(DirectoriesActivity.class);
		directories.getActionBar().getCustomView().findViewById(R.id.submit_dir_link_btn).performClick();
		// The form is built from the intent the directories screen actually started, so it runs
		// with whatever extras that button supplies.
		form = Robolectric.buildActivity(DirectorySubmitLinkActivity.class, waitForStart(directories, DirectorySubmitLinkActivity.class)).setup().get();
		waitForForm();
		choose(R.id.select_category, "Computers");
		choose(R.id.select_subcategory, "Software");
		choose(R.id.select_country, "Australia");
		choose(R.id.select_state, "Victoria");

		form.findViewById(R.id.dir_image_browse_btn).performClick();
		// Item 1 of the image source dialog is the gallery choice, as the assertion on the started
		// activity shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(PickGalleryActivity.class.getName(), gallery.getComponent().getClassName());
		File image = new File(form.getCacheDir(), "site.png");
		FileOutputStream out = new FileOutputStream(image);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The picker's answer carries the file path in the "path" extra; the PNG written above is
		// 40 by 30 pixels.
		shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("path", image.getPath()));

		fill("FormSoftLink", "soft.example", "Site Owner", "owner@mail.example");
		AlertDialog done = waitForAnswer();
		assertTrue(shadowOf(done).getView() != null);
		// Pressing OK on the success answer must close the form.
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(form.isFinishing());

		// Searches by keyword within a category and location filter; the stored listing must carry
		// the link_category and location values shown and an image path under the directory
		// uploads folder.
		String listed = post("api_list_directory_listings", "Package_ID=-1&Category_ID=2&Location_ID=1&Keyword=FormSoftLink");
		assertTrue(listed, listed.contains("\"link_category\":\"4\"") && listed.contains("\"location\":\"12\""));
		assertTrue(listed, listed.contains("/uploads/directory/"));
		// Under another Location_ID the same keyword must find nothing.
		assertFalse(post("api_list_directory_listings", "Package_ID=-1&Location_ID=2&Keyword=FormSoftLink").contains("FormSoftLink"));
	}

	@Test
	public void formRulesCategoryTitleUrlNameAndValidEmail() throws Exception {
		form = Robolectric.setupActivity(DirectorySubmitLinkActivity.class);
		waitForForm();
		fill("T", "u.example", "N", "n@mail.example");
		// Before any category is chosen, submit stops at an alert about the category, ahead of the
		// field checks.
		assertEquals(form.getString(R.string.please_select_category),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		choose(R.id.select_category, "Business");
		// Each row empties or spoils exactly one field; rows line up by index with fields and
		// errors, so the last two both check emailEdit, first empty and then malformed.
		String[][] cases = { { "", "u.example", "N", "n@mail.example" }, { "T", "", "N", "n@mail.example" },
				{ "T", "u.example", "", "n@mail.example" }, { "T", "u.example", "N", "" }, { "T", "u.example", "N", "not-an-email" } };
		int[] fields = { R.id.title, R.id.link_url, R.id.nameEdit, R.id.emailEdit, R.id.emailEdit };
		int[] errors = { R.string.please_enter_title, R.string.please_enter_site_url, R.string.please_enter_full_name,
				R.string.please_enter_email_address, R.string.invalid_email_address };
		for (int i = 0; i < cases.length; i++) {
			fill(cases[i][0], cases[i][1], cases[i][2], cases[i][3]);
			// The error is cleared after each row so a stale message cannot satisfy a later check
			// on the same field.
			assertEquals(form.getString(errors[i]), String.valueOf(((EditText) form.findViewById(fields[i])).getError()));
			((EditText) form.findViewById(fields[i])).setError(null);
		}
		// No progress dialog means none of the invalid rows reached the server.
		assertTrue(idle());

		shadowOf(form).clickMenuItem(android.R.id.home);
		// Up navigation must resolve to the directories screen as the parent.
		assertEquals(DirectoriesActivity.class.getName(), NavUtils.getParentActivityIntent(form).getComponent().getClassName());
	}

	@Test
	public void paidPackageAnswersWithItsPaymentLinkAndStaysUnlisted() throws Exception {
		form = Robolectric.setupActivity(DirectorySubmitLinkActivity.class);
		waitForForm();
		// After the category, the second package row's title is clicked to choose that package;
		// the payment answer below shows it is a paid one.
		choose(R.id.select_category, "Travel");
		((LinearLayout) form.findViewById(R.id.packageContainer)).getChildAt(1).findViewById(R.id.packItemTitle).performClick();
		form.findViewById(R.id.dir_image_browse_btn).performClick();
		// Item 0 is the camera choice; the form starts a capture intent that names its own output
		// file.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(form).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Writes a JPEG where the form asked the camera to store it; the result then arrives with
		// no data intent, so the form has to read back the file it chose.
		FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
		// The preview must hold a decoded bitmap.
		assertTrue(((ImageView) form.findViewById(R.id.imageView)).getDrawable() instanceof BitmapDrawable);
		fill("PaidTravelLink", "travel.example", "Agent", "agent@mail.example");
		AlertDialog pay = waitForAnswer();
		// The positive button on the payment answer opens the payment page.
		pay.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent browser = shadowOf(form).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The page address must end in a numeric id.
		assertTrue(browser.getDataString(), browser.getDataString().matches("http://directory\\.example/pay/directory/\\d+"));
		// An unpaid listing stays out of search results.
		assertFalse(post("api_list_directory_listings", "Package_ID=-1&Keyword=PaidTravelLink").contains("PaidTravelLink"));
	}
}
