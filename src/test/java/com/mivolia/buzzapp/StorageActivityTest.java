/*
 * Tests StorageActivity's package list and its upgrade flow against the server's order handling.
 * open registers and signs in a new account, opens Storage through the chat list's menu, and
 * records the account's id. An upgrade goes through a confirm dialog and then the server's answer
 * dialog; a payment page opens in the browser, and the package only changes once Ads.markPaid
 * marks the order paid.
 */
package com.mivolia.buzzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivolia.buzzapp.models.StorageDetails;
import com.mivolia.buzzapp.util.Utility;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.Ads;

public class StorageActivityTest extends AppTest {

	/**
	 * Set by each call to open, and read by the test that posts a purchase for the same account
	 * directly.
	 */
	private static int userId;

	/** Signs in a new account and opens Storage from the menu, waiting for its packages. */
	private static StorageActivity open(String userName) throws Exception {
		signInAs(userId = registerAccount(userName, "secret123", "5550100", true));
		Activity chats = Robolectric.setupActivity(ChatListActivity.class);
		return loaded(openFromMenu(chats, Utility.MENU_STORAGE, StorageActivity.class));
	}

	private static StorageActivity loaded(Intent intent) throws Exception {
		final StorageActivity screen = Robolectric.buildActivity(StorageActivity.class, intent).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Counts the laid-out rows, not the adapter's items, so the wait only ends once
				// three rows exist as views.
				return list(screen).getChildCount() == 3;
			}
		});
		return screen;
	}

	private static ListView list(Activity screen) {
		ListView list = (ListView) screen.findViewById(R.id.storage_list);
		// Rows only exist as child views after a layout pass. Each call therefore measures the
		// list and lays it out at 480 by 2000 pixels, which fits all the rows.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return list;
	}

	private static StorageDetails row(Activity screen, int i) {
		return (StorageDetails) list(screen).getItemAtPosition(i);
	}

	/** Taps a row's upgrade button, confirms, and returns the dialog that answers. */
	private static AlertDialog upgrade(Activity screen, int i) throws Exception {
		// getChildAt(i) is row i only because the list has not scrolled.
		View button = list(screen).getChildAt(i).findViewById(R.id.update_storage_btn);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		final AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				android.app.Dialog latest = ShadowAlertDialog.getLatestDialog();
				// Waits for a dialog that is neither the confirm dialog nor a progress dialog,
				// which makes it the server's answer.
				return latest != confirm && !(latest instanceof ProgressDialog);
			}
		});
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void upgradeIsAnUnpaidOrderUntilPaid() throws Exception {
		StorageActivity screen = open("storageone");
		// The current package is marked; only bigger ones offer the upgrade.
		assertTrue(row(screen, 0).isPurchased);
		assertEquals(View.GONE, list(screen).getChildAt(0).findViewById(R.id.update_storage_btn).getVisibility());
		assertEquals("My Storage details:500 MB free of 500 MB",
				((TextView) list(screen).getChildAt(0).findViewById(R.id.available)).getText().toString());

		AlertDialog answer = upgrade(screen, 1);
		while (shadowOf(screen).getNextStartedActivity() != null)
			; // what the menu started before
		answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work that the click posted, so the browser intent has been started before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent browser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().startsWith("https://payments.example/pay?order=storage-"));

		// Unpaid, the capacity stays; once the order is paid the user is on the package bought.
		assertTrue(row(loaded(null), 0).isPurchased);
		// The greedy pattern drops everything up to the last '-', which leaves the order id at the
		// end of the payment address.
		assertTrue(Ads.markPaid(browser.getDataString().replaceAll(".*-", "")));
		StorageActivity paid = loaded(null);
		assertFalse(row(paid, 0).isPurchased);
		assertTrue(row(paid, 1).isPurchased);
		// The package now held no longer offers an upgrade.
		assertEquals(View.GONE, list(paid).getChildAt(1).findViewById(R.id.update_storage_btn).getVisibility());

		shadowOf(list(paid)).performItemClick(1);
		Intent details = waitForStart(paid, MyStorageDetailsActivity.class);
		Activity mine = Robolectric.buildActivity(MyStorageDetailsActivity.class, details).setup().get();
		assertEquals("Plus", ((TextView) mine.findViewById(R.id.title)).getText().toString());
		assertEquals("My storage: 2000 MB free of 2000 MB", ((TextView) mine.findViewById(R.id.available)).getText().toString());
	}

	@Test
	public void aRefusedUpgradeOffersNoPayment() throws Exception {
		StorageActivity screen = open("storagetwo");
		// Meanwhile the account moved to the bigger package: the server refuses the stale offer.
		assertTrue(Ads.markPaid(post("api_purchase_storage_package", "User_ID=" + userId + "&Package_ID=2").replaceAll(".*\"Order_ID\":\"(\\d+)\".*", "$1")));
		AlertDialog answer = upgrade(screen, 1);
		assertEquals("Please choose a package larger than your current storage",
				shadowOf(answer).getMessage().toString());
		// With the positive button hidden, the refusal leaves no way to pay.
		assertEquals(View.GONE, answer.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
	}
}
