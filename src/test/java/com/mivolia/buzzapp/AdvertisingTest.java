/*
 * Robolectric tests that walk the advertising features through the app's own screens: buying and
 * paying for a package, submitting, listing and deleting banners, the banner form's checks, and
 * the ad bar on other screens. Accounts, sign-in, HTTP posts and polling come from AppTest helpers
 * (registerAccount, signInAs, post, waitFor, waitForStart, openFromMenu, pref). Server data is
 * read and changed through stubserver.Ads, for example markPaid to record an order as paid. Lists,
 * dialogs and images appear only after loading, so checks poll with waitFor instead of asserting
 * at once. openForm keeps the last banner form's start intent and controller in fields, so a test
 * can hand results back or pause and resume the form.
 */
package com.mivolia.buzzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivolia.buzzapp.customviews.BuzzAppAdView;
import com.mivolia.buzzapp.fragment.AdsPackagesListFragment;
import com.mivolia.buzzapp.fragment.AdsPurchasedPackListFragment;
import com.mivolia.buzzapp.models.AdsBanner;
import com.mivolia.buzzapp.models.AdsPackage;
import com.mivolia.buzzapp.util.Utility;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Ads;

public class AdvertisingTest extends AppTest {

	private static int login(String userName) throws Exception {
		// Registers a fresh account with a fixed password and signs in as it. Each test passes its
		// own user name, so one test's packages and banners are not another's.
		int id = registerAccount(userName, "secret123", "", true);
		signInAs(id);
		return id;
	}

	/** Orders the package on the server as the app does; the order id. Paid only when asked. */
	private static String order(int userId, String packageId, boolean paid) throws Exception {
		// The regex keeps only the digits of Package_Order_ID from the JSON reply:
		// {"Package_Order_ID":"17",...} gives "17". A reply without that field comes back whole,
		// and markPaid would then fail the assertion.
		String orderId = post("api_purchase_advertisement_package", "User_ID=" + userId + "&Package_ID=" + packageId)
				.replaceAll(".*\"Package_Order_ID\":\"(\\d+)\".*", "$1");
		if (paid)
			assertTrue(Ads.markPaid(orderId));
		return orderId;
	}

	private static File image(int width, int height) throws Exception {
		// A blank PNG of the given size in the app cache. The name carries the size, so asking
		// twice for one size rewrites the same file.
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick_" + width + "x" + height + ".png");
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	/** Waits for a shown dialog with this message (or title) and returns it. */
	private static AlertDialog waitForDialog(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// Compares as strings because the message or title may be any CharSequence or
				// null; String.valueOf turns null into "null", which no expected text equals.
				return d != null && d.isShowing() && (text.equals(String.valueOf(shadowOf(d).getMessage()))
						|| text.equals(String.valueOf(shadowOf(d).getTitle())));
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps the dialog's button; the dialog hands the tap on through the main looper. */
	private static void tap(AlertDialog dialog, int which) {
		// Without idling, the button's listener and the dismiss would not have run by the time the
		// next line checks for their effect.
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static ListView list(AdsPackageListActivity screen, Class<? extends Fragment> page) {
		// Finds the page by its class rather than by position; fails when that page's fragment has
		// not been created yet.
		for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
			if (page.isInstance(f))
				return (ListView) f.getView().findViewById(R.id.usersList);
		}
		throw new AssertionError("no page " + page.getSimpleName());
	}

	private static AdsPackage pack(ListView list, int position) {
		// Rows are the AdsPackage objects the adapter holds.
		return (AdsPackage) list.getAdapter().getItem(position);
	}

	private static void waitForCount(final AdapterView<?> list, final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The adapter may be set late or replaced after loading, so both the adapter and
				// its count are read again on each poll.
				return list.getAdapter() != null && list.getAdapter().getCount() == count;
			}
		});
	}

	@Test
	public void buyingAPackagePlacesAnUnpaidOrderWithAPaymentLink() throws Exception {
		login("adbuyer");
		Activity chats = Robolectric.setupActivity(ChatListActivity.class);
		Intent open = openFromMenu(chats, Utility.MENU_ADS_PACKAGES, AdsPackageListActivity.class);
		final AdsPackageListActivity screen = Robolectric.buildActivity(AdsPackageListActivity.class, open).setup().get();
		ListView packs = list(screen, AdsPackagesListFragment.class);
		// The server offers three packages; row 1 is the 1000-impression one.
		waitForCount(packs, 3);
		View row = packs.getAdapter().getView(1, null, packs);
		assertEquals("1000 impressions", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("For 1000 impression", ((TextView) row.findViewById(R.id.pack_type_value)).getText().toString());

		// The purchase asks for confirmation first and then reports success; confirming that
		// second dialog opens the payment page in a browser.
		row.findViewById(R.id.purchase_btn).performClick();
		tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		tap(waitForDialog(str(R.string.ad_pack_purchased_success_msg)), DialogInterface.BUTTON_POSITIVE);
		Intent pay = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, pay.getAction());
		// The payment link ends in "ads-" and the order id, which the regex isolates: ".../ads-17"
		// gives "17".
		String orderId = pay.getDataString().replaceAll(".*ads-", "");
		assertFalse(Ads.order(orderId).paid);

		// My packages: the order waits for its payment, with the same link.
		final ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
		// Page 1 of the pager is the purchased-packages list.
		pager.setCurrentItem(1);
		final ListView mine = list(screen, AdsPurchasedPackListFragment.class);
		waitForCount(mine, 1);
		View bought = mine.getAdapter().getView(0, null, mine);
		TextView payNow = (TextView) bought.findViewById(R.id.purchase_btn);
		assertEquals(View.VISIBLE, payNow.getVisibility());
		payNow.performClick();
		assertEquals(pay.getDataString(), shadowOf(screen).getNextStartedActivity().getDataString());

		// Only the payment (a test's call here) makes it a paid package.
		assertTrue(Ads.markPaid(orderId));
		// Switching away and back makes the page load again from the server. The poll waits for
		// the reloaded row, whose payment link is now empty.
		pager.setCurrentItem(0);
		pager.setCurrentItem(1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mine.getAdapter().getCount() == 1 && pack(mine, 0).payLink.isEmpty();
			}
		});
		// A paid package no longer shows its pay button.
		assertEquals(View.GONE, mine.getAdapter().getView(0, null, mine).findViewById(R.id.purchase_btn).getVisibility());
	}

	@Test
	public void myPackagesMarkedVisibleBeforeTheirViewIsCreatedWaitForIt() {
		// Passes when no exception is thrown, since the hint arrives on a fragment whose view does
		// not exist yet.
		new AdsPurchasedPackListFragment().setUserVisibleHint(true); // as a pager may, before onCreateView
	}

	/**
	 * Set by openForm. A test later hands the form's result to the banner list with addIntent, or
	 * pauses and resumes the form through formController.
	 */
	private Intent addIntent;
	private ActivityController<AdsAddBannerActivity> formController;

	/** The banner form of the account's first unused package, reached from the banner list as a user does. */
	private AdsAddBannerActivity openForm(AdsBannerListActivity banners) throws Exception {
		// The add button lives in the action bar's custom view. The list starts the form for a
		// result, which is why the intent is taken from the for-result queue.
		banners.getActionBar().getCustomView().findViewById(R.id.add_banner_btn).performClick();
		addIntent = shadowOf(banners).getNextStartedActivityForResult().intent;
		formController = Robolectric.buildActivity(AdsAddBannerActivity.class, addIntent).setup();
		final AdsAddBannerActivity form = formController.get();
		ListView packs = (ListView) form.findViewById(R.id.usersList);
		// The form first lists the account's usable packages, and these accounts hold exactly one.
		// Choosing it brings up the flipper, whose country list must have loaded more than one row
		// before the form is used.
		waitForCount(packs, 1);
		shadowOf(packs).performItemClick(0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return form.findViewById(R.id.flipper) != null && countries(form).getAdapter().getCount() > 1;
			}
		});
		return form;
	}

	private static ListView countries(Activity form) {
		// The country list sits inside the flipper and shares the usersList id with the package
		// list, so the search starts at the flipper.
		return (ListView) form.findViewById(R.id.flipper).findViewById(R.id.usersList);
	}

	/** Browse, pick the image, crop it and return the crop screen's answer to the form. */
	private static void pickAndCrop(AdsAddBannerActivity form, File picked) throws Exception {
		form.findViewById(R.id.image_btn).performClick();
		Intent gallery = waitForStart(form, PickGalleryActivity.class);
		// The gallery's answer carries the picked file under "path"; the form then starts the crop
		// screen on its own.
		shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("path", picked.getPath()));
		Intent crop = waitForStart(form, CropImage.class);
		CropImage cropScreen = Robolectric.buildActivity(CropImage.class, crop).setup().get();
		java.util.ArrayList<View> save = new java.util.ArrayList<View>();
		// The crop library's Save control is found by its text. Its result code and intent are
		// then passed back to the form, as the system would do when the crop screen finishes.
		cropScreen.getWindow().getDecorView().findViewsWithText(save, "Save", View.FIND_VIEWS_WITH_TEXT);
		save.get(0).performClick();
		shadowOf(form).receiveResult(crop, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
	}

	private static void waitForPreview(final AdsAddBannerActivity form) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) form.findViewById(R.id.imageView)).getDrawable() != null;
			}
		});
	}

	private static void type(Activity form, int field, String text) {
		((EditText) form.findViewById(field)).setText(text);
	}

	private static CheckBox country(ListView countries, int position) {
		// A new row view is built on each call, so its checked state reflects the adapter's data,
		// not an older view.
		return (CheckBox) countries.getAdapter().getView(position, null, countries);
	}

	@Test
	public void aBannerOnAPaidPackageIsSubmittedListedAndDeleted() throws Exception {
		int me = login("adbanner");
		// Package "3" is ordered and paid up front, so the form accepts a banner.
		order(me, "3", true);
		Activity chats = Robolectric.setupActivity(ChatListActivity.class);
		Intent open = openFromMenu(chats, Utility.MENU_BANNERS, AdsBannerListActivity.class);
		final AdsBannerListActivity banners = Robolectric.buildActivity(AdsBannerListActivity.class, open).setup().get();
		final TextView empty = (TextView) banners.findViewById(R.id.empty_msg_view);
		// A fresh account has no banners; the empty message shows once the server list arrives.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return empty.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(str(R.string.dont_have_banner_add_new), empty.getText().toString());

		AdsAddBannerActivity form = openForm(banners);
		// 1000x300 is landscape and large enough to pass the form's image checks.
		pickAndCrop(form, image(1000, 300));
		waitForPreview(form);
		type(form, R.id.urlEdit, "http://shop.example/sale");
		// The refresh rate is typed in seconds and stored in milliseconds: 45 becomes 45000.
		type(form, R.id.edtRefreshRate, "45");
		form.findViewById(R.id.btnSelectCountry).performClick();
		// Row 0 is "All". Back closes the country list and returns to the form.
		country(countries(form), 0).performClick();
		form.onBackPressed();
		form.findViewById(R.id.submit).performClick();
		tap(waitForDialog(str(R.string.banner_uploaded_msg)), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		Intent result = shadowOf(form).getResultIntent();
		AdsBanner banner = (AdsBanner) result.getSerializableExtra("banner");
		assertEquals("http://shop.example/sale", banner.bannerLink);
		assertEquals(45000, banner.refreshRate);

		// Handing the form's result to the list shows the new banner in the grid right away.
		shadowOf(banners).receiveResult(addIntent, Activity.RESULT_OK, result);
		assertEquals(1, ((GridView) banners.findViewById(R.id.gridview)).getAdapter().getCount());
		assertEquals(View.GONE, empty.getVisibility());

		// Reopened, the list comes from the server; tap shows the details and deletes.
		final AdsBannerListActivity again = Robolectric.buildActivity(AdsBannerListActivity.class, open).setup().get();
		GridView grid = (GridView) again.findViewById(R.id.gridview);
		waitForCount(grid, 1);
		shadowOf(grid).performItemClick(0);
		AlertDialog details = waitForDialog(str(R.string.delete_banner_dialog_title));
		assertEquals("Refresh rate: 45 sec", ((TextView) details.findViewById(R.id.txtRefreshRate)).getText().toString());
		tap(details, DialogInterface.BUTTON_POSITIVE);
		waitForDialog(str(R.string.banner_removed_successfully));
		assertEquals(0, grid.getAdapter().getCount());
	}

	private static String message() {
		// Reads the latest dialog whether or not it is still showing.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private static AdsBannerListActivity bannerList(String userName, boolean paid) throws Exception {
		// Signs in a new account holding one order of package "3", paid or not, and opens the
		// banner list directly instead of through the menu.
		order(login(userName), "3", paid);
		return Robolectric.buildActivity(AdsBannerListActivity.class).setup().get();
	}

	@Test
	public void theBannerImageMustBeLandscapeAndLargeEnough() throws Exception {
		AdsAddBannerActivity form = openForm(bannerList("adimages", true));
		// Submitting before any image is picked is refused with a message.
		form.findViewById(R.id.submit).performClick();
		assertEquals(str(R.string.please_set_photo_for_ads_banner), message());

		// 400x300 is landscape but too small, so the crop result is rejected.
		pickAndCrop(form, image(400, 300));
		waitForDialog(str(R.string.invalid_image_size_for_banner));

		form.findViewById(R.id.image_btn).performClick();
		Intent gallery = waitForStart(form, PickGalleryActivity.class);
		shadowOf(form).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("path", image(600, 900).getPath()));
		Intent crop = waitForStart(form, CropImage.class);
		// The crop screen is skipped and its result faked with a portrait 600x900 file, so only
		// the landscape rule can fail.
		shadowOf(form).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("image-path", image(600, 900).getPath()));
		waitForDialog(str(R.string.invalid_image_for_banner_only_land_support));
		// A rejected image leaves the form without one, so submit still asks for a photo.
		form.findViewById(R.id.submit).performClick();
		assertEquals(str(R.string.please_set_photo_for_ads_banner), message());
	}

	@Test
	public void theBannerFormChecksLinkRefreshRateAndCountriesAndAnUnpaidOrderTakesNoBanner() throws Exception {
		// The order is left unpaid, so the payment check can be seen before markPaid.
		AdsAddBannerActivity form = openForm(bannerList("adrules", false));
		pickAndCrop(form, image(1000, 300));
		waitForPreview(form);
		EditText link = (EditText) form.findViewById(R.id.urlEdit);
		EditText rate = (EditText) form.findViewById(R.id.edtRefreshRate);
		assertEquals(str(R.string.default_refresh_rate), rate.getText().toString());
		View submit = form.findViewById(R.id.submit);
		// Each submit reports the first failing check: empty link, malformed link, refresh rate
		// out of range (29 and 61 fail, 45 and 60 pass), then no country.
		submit.performClick();
		assertEquals(str(R.string.please_provide_url_for_ads_banner), String.valueOf(link.getError()));
		type(form, R.id.urlEdit, "not a link");
		submit.performClick();
		assertEquals(str(R.string.please_enter_valid_url), String.valueOf(link.getError()));
		type(form, R.id.urlEdit, "http://shop.example/c");
		type(form, R.id.edtRefreshRate, "45");
		// Typed values must survive a pause and resume.
		formController.pause().resume(); // as when the gallery and crop screens come and go
		assertEquals("45", rate.getText().toString());
		for (String wrong : new String[] { "29", "61" }) {
			type(form, R.id.edtRefreshRate, wrong);
			submit.performClick();
			assertEquals(str(R.string.refresh_rate_value_range), String.valueOf(rate.getError()));
		}
		type(form, R.id.edtRefreshRate, "60");
		submit.performClick();
		assertEquals(str(R.string.please_select_country), message());

		// "All" checks every country; unchecking one also unchecks "All".
		form.findViewById(R.id.btnSelectCountry).performClick();
		ListView countries = countries(form);
		country(countries, 0).performClick();
		assertTrue(country(countries, 3).isChecked());
		country(countries, 1).performClick();
		assertFalse(country(countries, 0).isChecked());
		assertTrue(country(countries, 2).isChecked());
		form.onBackPressed();

		submit.performClick();
		// The unpaid order takes no banner; after markPaid the same submit goes through.
		tap(waitForDialog("This package is not paid yet"), DialogInterface.BUTTON_POSITIVE);
		// The package row in fragment_container holds the order id that markPaid needs.
		String orderId = ((AdsPackage) ((ListView) form.findViewById(R.id.fragment_container).findViewById(R.id.usersList))
				.getAdapter().getItem(0)).Package_Order_ID;
		assertTrue(Ads.markPaid(orderId));
		submit.performClick();
		tap(waitForDialog(str(R.string.banner_uploaded_msg)), DialogInterface.BUTTON_POSITIVE);
		AdsBanner banner = (AdsBanner) shadowOf(form).getResultIntent().getSerializableExtra("banner");
		assertEquals(60000, banner.refreshRate);
		// The stored countries are wrapped in commas and leave out the unchecked row's country.
		assertTrue(post("api_list_my_advertisements", "User_ID=" + pref().getInt("user_id", 0))
				.contains("\"Country_IDs\":\",2,3,4,5,6,\""));
	}

	/** A banner of the order, submitted to the server as the banner form does; its id. */
	private static String banner(int userId, String orderId, String link, String countries) throws Exception {
		// Posts straight to the server's endpoint, without the form's checks, so banners can be
		// set up for an account other than the viewer. Refresh_Rate is in milliseconds and
		// Country_IDs is comma-wrapped; the reply's Banner_ID is extracted like the order id in
		// order.
		HttpPost post = new HttpPost("http://buzzapp.example/apis/API2/api_add_advertisement_banner.php");
		MultipartEntity form = new MultipartEntity();
		form.addPart("Banner_Image", new FileBody(image(468, 60)));
		form.addPart("User_ID", new StringBody(String.valueOf(userId)));
		form.addPart("Package_Order_ID", new StringBody(orderId));
		form.addPart("Banner_Link", new StringBody(link));
		form.addPart("Refresh_Rate", new StringBody("30000"));
		form.addPart("Country_IDs", new StringBody(countries));
		post.setEntity(form);
		return EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity())
				.replaceAll(".*\"Banner_ID\":\"(\\d+)\".*", "$1");
	}

	@Test
	public void theAdBarRunsOnTheChatListGroupsAndForward() throws Exception {
		login("adreader");
		// Each screen is paused once its admin banner has loaded, so its ad bar does not keep
		// running into later tests.
		for (Class<? extends Activity> screen : new Class[] { ChatListActivity.class, GroupRecentChatActivity.class, ForwordActivity.class }) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
			final ImageView adminBanner = (ImageView) controller.get().findViewById(R.id.bottom_ads_container).findViewById(R.id.imgBottomAdminAd);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return adminBanner.getDrawable() != null;
				}
			});
			controller.pause();
		}
	}

	@Test
	public void theAdBarShowsRegionalBannersByTypeCountsImpressionsAndTakesReports() throws Exception {
		int advertiser = registerAccount("advertiser", "secret123", "", true);
		// One advertiser places three paid orders: banners for ",1," and ",2," on package 1, and
		// one for ",-1," on package 2. The first link has no scheme.
		String timeBanner = banner(advertiser, order(advertiser, "1", true), "shop.example/a", ",1,");
		banner(advertiser, order(advertiser, "1", true), "http://elsewhere.example/", ",2,");
		String countedBanner = banner(advertiser, order(advertiser, "2", true), "http://shop.example/b", ",-1,");
		login("adviewer");
		ActivityController<AdsBannerListActivity> controller = Robolectric.buildActivity(AdsBannerListActivity.class).setup();
		final AdsBannerListActivity screen = controller.get();
		// The ad bar is the container's first child. It holds the regional banner (imageView) and
		// the admin banner (imgBottomAdminAd).
		BuzzAppAdView bar = (BuzzAppAdView) ((ViewGroup) screen.findViewById(R.id.bottom_ads_container)).getChildAt(0);
		final ImageView banner = (ImageView) bar.findViewById(R.id.imageView);
		final ImageView adminBanner = (ImageView) bar.findViewById(R.id.imgBottomAdminAd);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return banner.getVisibility() == View.VISIBLE && banner.getDrawable() != null
						&& adminBanner.getDrawable() != null;
			}
		});
		adminBanner.performClick();
		assertEquals("http://buzzapp.example/", shadowOf(screen).getNextStartedActivity().getDataString());
		// Tapping the banner offers two items: item 0 opens its link, with the missing http scheme
		// added; item 1 starts a report.
		banner.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("http://shop.example/a", shadowOf(screen).getNextStartedActivity().getDataString());
		// Showing and opening package 1's banner counts no impression.
		assertEquals(0, Ads.current.impressions(timeBanner));

		// Back on the screen, the next package type: an impression-based banner, counted once shown
		// (ad bars of earlier tests' screens, never paused, keep cycling and may count it too).
		controller.pause().resume();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Ads.current.impressions(countedBanner) >= 1;
			}
		});
		banner.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AlertDialog report = waitForDialog(str(R.string.report));
		// Confirming without a report type is refused. Choosing list item 1 sends Report_Type 2
		// with Content_Type "A" and the banner's id.
		tap(report, DialogInterface.BUTTON_POSITIVE);
		assertEquals(str(R.string.please_select_report_type), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		shadowOf((ListView) report.findViewById(R.id.list)).performItemClick(1);
		tap(report, DialogInterface.BUTTON_POSITIVE);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return str(R.string.report_submitted).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		Map<String, Object> sent = Ads.current.reports().get(Ads.current.reports().size() - 1);
		assertEquals(countedBanner, sent.get("Content_ID"));
		assertEquals("A", sent.get("Content_Type"));
		assertEquals(2, sent.get("Report_Type"));

		// No banner of the third type runs here: the bar hides its banner and the screen goes on.
		controller.pause().resume();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return banner.getVisibility() == View.GONE;
			}
		});
		// The screen stays in place with the banner hidden.
		assertNotNull(screen.findViewById(R.id.gridview));
	}
}
