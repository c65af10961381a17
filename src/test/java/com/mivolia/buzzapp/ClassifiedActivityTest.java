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
		post("api_submit_link_classifieds", "Title=" + URLEncoder.encode(title, "UTF-8") + "&Description=Good+one&Name=Poster"
				+ "&Email=" + email + "&Phone=" + phone + "&Category_ID=" + category + "&Location_ID=" + location
				+ "&Package_ID=1&UserType=" + userType);
	}

	private static ClassifiedActivity openClassifieds() throws Exception {
		ChatListActivity chats = Robolectric.setupActivity(ChatListActivity.class);
		Intent intent = openFromMenu(chats, Utility.MENU_CLASSIFIEDS, ClassifiedActivity.class);
		return Robolectric.buildActivity(ClassifiedActivity.class, intent).setup().get();
	}

	private static Fragment shown(ClassifiedActivity screen) {
		shadowOf(Looper.getMainLooper()).idle();
		return screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** Waits until the list in the fragment holds rows and returns it. */
	private static ListView listOf(final Fragment fragment) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return fragment.getView() != null
						&& ((ListView) fragment.getView().findViewById(R.id.usersList)).getAdapter().getCount() > 0;
			}
		});
		return (ListView) fragment.getView().findViewById(R.id.usersList);
	}

	/** The page of a state or sub-category pager (0 the sub-list, 1 the listing). */
	private static Fragment page(Fragment pager, int index) throws Exception {
		final Fragment p = pager;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return p.getChildFragmentManager().getFragments().size() == 2;
			}
		});
		for (Fragment f : p.getChildFragmentManager().getFragments()) {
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
			if (item instanceof Classified)
				rows.add(((Classified) item).title);
			else
				rows.add(((android.widget.TextView) adapter.getView(i, null, list)).getText().toString());
		}
		return rows;
	}

	private static void tap(ListView list, String row) {
		int i = rows(list).indexOf(row);
		assertTrue(row + " in " + rows(list), i >= 0);
		list.performItemClick(null, i, i);
	}

	@Test
	public void browseLatestByCategoryByLocationAndSearch() throws Exception {
		postAd("Browse red bicycle", "5", "3", "seller@mail.example", "", "0");
		postAd("Browse used car", "2", "4", "seller@mail.example", "", "0");
		postAd("Browse cook wanted", "4", "2", "seller@mail.example", "", "0");
		signIn(0);
		ClassifiedActivity screen = openClassifieds();

		List<String> latest = rows(listOf(shown(screen)));
		assertTrue(latest.toString(), latest.containsAll(java.util.Arrays.asList("Browse red bicycle", "Browse used car", "Browse cook wanted")));

		shadowOf(screen).clickMenuItem(R.id.menu_category_classified_list);
		tap(listOf(shown(screen)), "Vehicles");
		Fragment subCategories = shown(screen);
		assertEquals("[Cars, Motorbikes]", rows(listOf(page(subCategories, 0))).toString());
		List<String> vehicles = rows(listOf(page(subCategories, 1)));
		assertTrue(vehicles.toString(), vehicles.contains("Browse used car"));
		assertFalse(vehicles.contains("Browse red bicycle"));
		tap(listOf(page(subCategories, 0)), "Cars");
		assertTrue(rows(listOf(shown(screen))).contains("Browse used car"));

		shadowOf(screen).clickMenuItem(R.id.menu_location_classified_list);
		tap(listOf(shown(screen)), "Australia");
		List<String> australia = rows(listOf(page(shown(screen), 1)));
		assertTrue(australia.toString(), australia.containsAll(java.util.Arrays.asList("Browse red bicycle", "Browse cook wanted")));
		assertFalse(australia.contains("Browse used car"));

		shadowOf(screen).clickMenuItem(R.id.menu_latest_classified_list);
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		((SearchView) menu.findItem(R.id.search).getActionView()).setQuery("bicycle", true);
		List<String> found = rows(listOf(shown(screen)));
		assertTrue(found.toString(), found.contains("Browse red bicycle"));
		assertFalse(found.contains("Browse used car"));
	}
}
