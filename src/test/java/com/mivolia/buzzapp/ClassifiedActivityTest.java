/*
 * Exercises the classifieds screens end to end: browsing the latest ads, by category and by
 * location, searching, the ad detail (contacting the poster, chatting, reporting) and the post-ad
 * form. Ads are put on the server directly with postAd, or through the form. A user is stored as
 * signed in before any screen opens. Screens are reached the way a user would reach them, from the
 * chat list's menu. Most steps wait on a condition through waitFor before asserting, because lists
 * and dialogs fill only after server replies.
 */
package com.mivolia.buzzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;

import com.mivolia.buzzapp.models.Classified;
import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.Utility;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ClassifiedActivityTest extends AppTest {

	/**
	 * Stores a verified user with this ID as the logged-in user through Utility.storeLoginDetails,
	 * so screens opened afterwards treat the test as signed in. Tests that need no real account
	 * pass 0.
	 */
	private static void signIn(int userId) {
		Users user = new Users();
		user._ID = userId;
		user.fullName = "Test User";
		user.isVerified = true;
		Utility.storeLoginDetails(user, pref());
	}

	/** Posts an ad as the form does (without images), straight to the server. */
	private static void postAd(String title, String category, String location, String email, String phone,
			String userType) throws Exception {
		// Only the title is URL-encoded; the other values are joined in as given, so callers must
		// pass text that is already form-safe. An empty email or phone sends an empty parameter,
		// which the phone-only test relies on.
		post("api_submit_link_classifieds", "Title=" + URLEncoder.encode(title, "UTF-8") + "&Description=Good+one&Name=Poster"
				+ "&Email=" + email + "&Phone=" + phone + "&Category_ID=" + category + "&Location_ID=" + location
				+ "&Package_ID=1&UserType=" + userType);
	}

	/**
	 * Goes through the chat list's menu so the test uses the Intent the app itself builds, not one
	 * it makes up.
	 */
	private static ClassifiedActivity openClassifieds() throws Exception {
		ChatListActivity chats = Robolectric.setupActivity(ChatListActivity.class);
		Intent intent = openFromMenu(chats, Utility.MENU_CLASSIFIEDS, ClassifiedActivity.class);
		return Robolectric.buildActivity(ClassifiedActivity.class, intent).setup().get();
	}

	private static Fragment shown(ClassifiedActivity screen) {
		// Idles the main looper so pending fragment transactions commit first; without it the
		// container may still hold the previous fragment.
		shadowOf(Looper.getMainLooper()).idle();
		return screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** Waits until the list in the fragment holds rows and returns it. */
	private static ListView listOf(final Fragment fragment) throws Exception {
		// Also passes only once the adapter has at least one row, so it suits only lists that are
		// expected to be non-empty.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return fragment.getView() != null
						&& ((ListView) fragment.getView().findViewById(R.id.usersList)).getAdapter().getCount() > 0;
			}
		});
		return (ListView) fragment.getView().findViewById(R.id.usersList);
	}

	/** The page of a state or sub-category pager (0 the sub-list, 1 the listing). */
	private static Fragment page(final Fragment pager, int index) throws Exception {
		// Waits until the pager has both children, so the lookup below does not run on a
		// half-filled manager.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pager.getChildFragmentManager().getFragments().size() == 2;
			}
		});
		for (Fragment f : pager.getChildFragmentManager().getFragments()) {
			// Index 1 picks the ClassifiedListingFragment, and index 0 picks the other child. If
			// no child matches, the method returns null.
			if ((index == 1) == (f instanceof com.mivolia.buzzapp.fragment.ClassifiedListingFragment))
				return f;
		}
		return null;
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Ad rows are read by title from their Classified item. Any other row (category,
			// location) is rendered through getView and must come back as a TextView.
			if (item instanceof Classified)
				rows.add(((Classified) item).title);
			else
				rows.add(((android.widget.TextView) adapter.getView(i, null, list)).getText().toString());
		}
		return rows;
	}

	private static void tap(ListView list, String row) {
		// indexOf takes the first matching row, so a duplicate title always taps the first one.
		// The click passes a null view, with position and id both set to i.
		int i = rows(list).indexOf(row);
		assertTrue(row + " in " + rows(list), i >= 0);
		list.performItemClick(null, i, i);
	}

	@Test
	public void browseLatestByCategoryByLocationAndSearch() throws Exception {
		// Three ads in different categories and locations, so each filter below can be checked to
		// include some ads and exclude others.
		postAd("Browse red bicycle", "5", "3", "seller@mail.example", "", "0");
		postAd("Browse used car", "2", "4", "seller@mail.example", "", "0");
		postAd("Browse cook wanted", "4", "2", "seller@mail.example", "", "0");
		signIn(0);
		ClassifiedActivity screen = openClassifieds();

		List<String> latest = rows(listOf(shown(screen)));
		// containsAll rather than equality, because ads posted by other tests may also be in the
		// latest list.
		assertTrue(latest.toString(), latest.containsAll(java.util.Arrays.asList("Browse red bicycle", "Browse used car", "Browse cook wanted")));

		shadowOf(screen).clickMenuItem(R.id.menu_category_classified_list);
		tap(listOf(shown(screen)), "Vehicles");
		Fragment subCategories = shown(screen);
		assertEquals("[Cars, Motorbikes]", rows(listOf(page(subCategories, 0))).toString());
		List<String> vehicles = rows(listOf(page(subCategories, 1)));
		assertTrue(vehicles.toString(), vehicles.contains("Browse used car"));
		assertFalse(vehicles.contains("Browse red bicycle"));
		// Tapping a sub-category replaces the pager with that sub-category's own listing in the
		// container.
		tap(listOf(page(subCategories, 0)), "Cars");
		assertTrue(rows(listOf(shown(screen))).contains("Browse used car"));

		shadowOf(screen).clickMenuItem(R.id.menu_location_classified_list);
		tap(listOf(shown(screen)), "Australia");
		List<String> australia = rows(listOf(page(shown(screen), 1)));
		assertTrue(australia.toString(), australia.containsAll(java.util.Arrays.asList("Browse red bicycle", "Browse cook wanted")));
		assertFalse(australia.contains("Browse used car"));

		shadowOf(screen).clickMenuItem(R.id.menu_latest_classified_list);
		// The options menu is built by hand on a RoboMenu to reach the SearchView; setQuery with
		// submit set to true runs the search as the keyboard's search key would.
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		((SearchView) menu.findItem(R.id.search).getActionView()).setQuery("bicycle", true);
		List<String> found = rows(listOf(shown(screen)));
		assertTrue(found.toString(), found.contains("Browse red bicycle"));
		assertFalse(found.contains("Browse used car"));
	}

	private static String text(android.app.Activity screen, int id) {
		return ((android.widget.TextView) screen.findViewById(id)).getText().toString();
	}

	private static void waitForDialog(final String message) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// String.valueOf turns a null message into "null", so a dialog without a message
				// just keeps the wait going instead of throwing.
				return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
			}
		});
	}

	private static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Only the latest toast is compared. A toast with the same text from an earlier
				// step would satisfy this at once.
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Opens the classifieds from the menu and the ad's detail from the latest list. */
	private static ClassifiedDetailActivity openDetail(String title) throws Exception {
		ClassifiedActivity screen = openClassifieds();
		// Works only for ads present in the latest list.
		tap(listOf(shown(screen)), title);
		Intent intent = waitForStart(screen, ClassifiedDetailActivity.class);
		return Robolectric.buildActivity(ClassifiedDetailActivity.class, intent).setup().get();
	}

	@Test
	public void detailContactsThePosterChatsWithThemAndReportsTheAd() throws Exception {
		// The ad's email is the poster account's name at mail.example, and the chat step below
		// expects the poster's ID as the friend.
		int poster = registerAccount("classposter", "secret123", "5550199", true);
		int viewer = registerAccount("classviewer", "secret123", "5550198", true);
		postAd("Detail guitar for sale", "5", "2", "classposter@mail.example", "5551234", "1");
		signIn(viewer);
		ClassifiedDetailActivity detail = openDetail("Detail guitar for sale");
		assertEquals("Poster, Phone: 5551234", text(detail, R.id.posted_by_view));
		assertEquals("New South Wales", text(detail, R.id.location_by_view));

		detail.findViewById(R.id.dir_link_btn).performClick();
		ShadowAlertDialog contact = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// With both an email and a phone, the chooser offers Email then Call, so item 0 is the
		// email.
		assertEquals("[Email, Call]", java.util.Arrays.toString(contact.getItems()));
		contact.clickOnItem(0);
		Intent email = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("classposter@mail.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		RoboMenu menu = new RoboMenu(detail);
		detail.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.buzz_user).isEnabled());
		shadowOf(detail).clickMenuItem(R.id.buzz_user);
		Intent chat = shadowOf(detail).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(poster, ((Users) chat.getSerializableExtra("friend"))._ID);

		detail.findViewById(R.id.report_btn).performClick();
		// Idles the looper so the report dialog is built before it is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
		((ListView) report.findViewById(R.id.list)).performItemClick(null, 0, 0);
		report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast(detail.getString(R.string.report_submitted));
	}

	@Test
	public void aReportNeedsAReasonAndTheFifthItsTextAndAPhoneAloneOffersACall() throws Exception {
		postAd("Rules phone only lamp", "5", "3", "", "5559876", "0");
		signIn(registerAccount("classifiedreporter", "secret123", "5550301", true));
		ClassifiedDetailActivity detail = openDetail("Rules phone only lamp");
		detail.findViewById(R.id.dir_link_btn).performClick();
		ShadowAlertDialog contact = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// An empty email leaves Call as the only choice, and choosing it opens the dialer with a
		// tel: URI of the phone.
		assertEquals("[Call]", java.util.Arrays.toString(contact.getItems()));
		contact.clickOnItem(0);
		Intent dial = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5559876", dial.getDataString());

		detail.findViewById(R.id.report_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
		// Submitting with no reason chosen shows a separate warning dialog, read below as the
		// latest dialog, while the report dialog stays open.
		report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(detail.getString(R.string.please_select_report_type),
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		((ListView) report.findViewById(R.id.list)).performItemClick(null, 4, 4);
		report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		EditText other = (EditText) report.findViewById(R.id.edtOther);
		assertEquals(detail.getString(R.string.please_enter_reason_report), String.valueOf(other.getError()));
		assertTrue(report.isShowing());
		other.setText("Sold elsewhere already");
		report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast(detail.getString(R.string.report_submitted));
	}

	/** Opens the post-ad form from the classifieds menu and waits for its lists. */
	private static ClassifiedPostAdActivity openForm() throws Exception {
		ClassifiedActivity screen = openClassifieds();
		shadowOf(screen).clickMenuItem(R.id.menu_post_ad);
		Intent intent = waitForStart(screen, ClassifiedPostAdActivity.class);
		final ClassifiedPostAdActivity form = Robolectric.buildActivity(ClassifiedPostAdActivity.class, intent).setup().get();
		// The package spinner gets its adapter only once the form's lists have loaded, so waiting
		// for it keeps fill from selecting on empty spinners.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((Spinner) form.findViewById(R.id.select_package)).getAdapter() != null;
			}
		});
		return form;
	}

	/** Fills the form: category and location by their names, package by position. */
	private static void fill(ClassifiedPostAdActivity form, String category, String location, int pack, String title,
			String email) {
		// Category and location are matched by their shown names. fill rewrites every field, so
		// calling it again replaces the earlier values.
		select((Spinner) form.findViewById(R.id.select_category), category);
		select((Spinner) form.findViewById(R.id.select_country), location);
		((Spinner) form.findViewById(R.id.select_package)).setSelection(pack);
		((EditText) form.findViewById(R.id.title)).setText(title);
		((EditText) form.findViewById(R.id.description)).setText("Posted from the form");
		((EditText) form.findViewById(R.id.emailEdit)).setText(email);
		((EditText) form.findViewById(R.id.phoneEdit)).setText("5552222");
	}

	private static void select(Spinner spinner, String name) {
		// Runs over all positions, so the last match wins. The assertion fails if the name is
		// absent.
		for (int i = 0; i < spinner.getCount(); i++) {
			if (name.equals(spinner.getItemAtPosition(i)))
				spinner.setSelection(i);
		}
		assertEquals(name, spinner.getSelectedItem());
	}

	@Test
	public void postAnAdWithAnImageFromTheFormListsItInItsCategoryAndLocation() throws Exception {
		signIn(0);
		ClassifiedPostAdActivity form = openForm();
		assertEquals("Test User", text(form, R.id.nameEdit));
		fill(form, "Jobs", "Canada", 0, "Form barista wanted", "cafe@mail.example");
		// Writes a 40x30 PNG into the cache dir; its path is returned below as the "path" extra of
		// the gallery result.
		java.io.File image = new java.io.File(form.getCacheDir(), "ad.png");
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", image);
		form.findViewById(R.id.add_image_btn).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult gallery = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(PickGalleryActivity.class.getName(), gallery.intent.getComponent().getClassName());
		shadowOf(form).receiveResult(gallery.intent, android.app.Activity.RESULT_OK, new Intent().putExtra("path", image.getPath()));
		form.findViewById(R.id.submit).performClick();
		waitForDialog(form.getString(R.string.classified_posted));
		// Confirming the success dialog is what finishes the form.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(form.isFinishing());

		ClassifiedActivity screen = openClassifieds();
		shadowOf(screen).clickMenuItem(R.id.menu_category_classified_list);
		tap(listOf(shown(screen)), "Jobs");
		ListView jobs = listOf(shown(screen));
		tap(jobs, "Form barista wanted");
		Classified ad = (Classified) waitForStart(screen, ClassifiedDetailActivity.class).getSerializableExtra("classified");
		assertEquals(1, ad.imagesList.size());
		assertTrue(ad.thumbImagesList.get(0).startsWith("http://"));
		shadowOf(screen).clickMenuItem(R.id.menu_location_classified_list);
		tap(listOf(shown(screen)), "Canada");
		assertTrue(rows(listOf(shown(screen))).contains("Form barista wanted"));
	}

	@Test
	public void aPaidPackageOpensItsPaymentLinkAndTheAdStaysUnlisted() throws Exception {
		postAd("Paid check free tutor", "4", "4", "tutor@mail.example", "", "0");
		signIn(0);
		ClassifiedPostAdActivity form = openForm();
		// Package position 1 leads to the payment message and a payment link, not the plain
		// success message.
		fill(form, "Jobs", "Canada", 1, "Paid check gardener", "garden@mail.example");
		form.findViewById(R.id.submit).performClick();
		waitForDialog(form.getString(R.string.classified_posted_payment));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent pay = shadowOf(form).getNextStartedActivity();
		assertEquals(pay.toString(), Intent.ACTION_VIEW, pay.getAction());
		assertTrue(pay.getDataString(), pay.getDataString().startsWith("http://api.example/pay/classifieds/"));

		ClassifiedActivity screen = openClassifieds();
		shadowOf(screen).clickMenuItem(R.id.menu_category_classified_list);
		tap(listOf(shown(screen)), "Jobs");
		List<String> jobs = rows(listOf(shown(screen)));
		// The free ad acts as a control: the Jobs list loads, but the unpaid ad is absent.
		assertTrue(jobs.toString(), jobs.contains("Paid check free tutor"));
		assertFalse(jobs.contains("Paid check gardener"));
	}

	@Test
	public void theFormNeedsACategoryATitleAndAValidEmail() throws Exception {
		signIn(0);
		ClassifiedPostAdActivity form = openForm();
		// Validation runs in a fixed order. The category check fails first and shows a dialog,
		// while the title and the email report errors on their fields.
		form.findViewById(R.id.submit).performClick();
		assertEquals(form.getString(R.string.classified_select_category),
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		fill(form, "Jobs", "Canada", 0, "", "rules@mail.example");
		form.findViewById(R.id.submit).performClick();
		assertEquals(form.getString(R.string.classified_enter_title), String.valueOf(((EditText) form.findViewById(R.id.title)).getError()));
		fill(form, "Jobs", "Canada", 0, "Rules title", "not-an-email");
		form.findViewById(R.id.submit).performClick();
		assertEquals(form.getString(R.string.invalid_email_address), String.valueOf(((EditText) form.findViewById(R.id.emailEdit)).getError()));
		// After every failed submit the form stays open.
		assertFalse(form.isFinishing());
	}
}
