/*
 * Exercises the directories screens: the latest links filtered by package and by search, browsing
 * by category and sub-category or by country and state, switching browse mode, and a link's detail
 * (visiting, reporting, chatting with the poster). Links are submitted straight to the server
 * before or after the screen opens. openDirectories sets the shared screen field, and every helper
 * reads it, so it must run first. Rows are found by their visible text inside the fragment
 * container, which lets the helpers reach whichever page of a pager is showing.
 */
package com.mivolia.buzzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ISearchManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.Utility;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

public class DirectoriesActivityTest extends AppTest {

	private DirectoriesActivity screen;

	/** The device's search service, as far as the search view asks it: no global searchables. */
	public static class SearchService implements android.os.IInterface {
		public java.util.List<android.app.SearchableInfo> getSearchablesInGlobalSearch() {
			return new java.util.ArrayList<android.app.SearchableInfo>();
		}

		public android.os.IBinder asBinder() {
			return null;
		}
	}

	/** Signs a user in and opens Directories from the menu; waits for the packages and the latest links. */
	private void openDirectories() throws Exception {
		// The nanoTime suffix gives a fresh user name per run; for example, 123456789 % 100000
		// gives "dirviewer56789". Two runs can still get the same suffix.
		signInAs(registerAccount("dirviewer" + System.nanoTime() % 100000, "secret123", "5550100", true));
		ShadowServiceManager.addBinderService(Context.SEARCH_SERVICE, ISearchManager.class, new SearchService());
		Activity chats = Robolectric.setupActivity(ChatListActivity.class);
		Intent intent = openFromMenu(chats, Utility.MENU_DIRECTORIES, DirectoriesActivity.class);
		screen = Robolectric.buildActivity(DirectoriesActivity.class, intent).setup().get();
		final Spinner packs = (Spinner) screen.findViewById(R.id.packager_select);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the package spinner holds its three entries, so the screen has
				// loaded before tests select by position.
				return packs.getCount() == 3;
			}
		});
	}

	/** A link submitted straight to the server (category, location, package, poster's email). */
	private static void submit(String title, String category, String location, String pack, String email) throws Exception {
		// Values are concatenated without encoding, and the title also forms the URL path, so
		// titles are single words without spaces or symbols.
		post("api_submit_link_directory", "Title=" + title + "&URL=site.example/" + title + "&Description=About+" + title
				+ "&Name=Poster&Email=" + email + "&Category_ID=" + category + "&Location_ID=" + location + "&Package_ID=" + pack);
	}

	/** The list the screen's current (innermost visible) page shows, once it holds the given row text. */
	private ListView waitForList(final String rowText) throws Exception {
		// A one-slot array carries the list out of the anonymous Callable.
		final ListView[] found = new ListView[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				java.util.ArrayList<View> lists = new java.util.ArrayList<View>();
				screen.findViewById(R.id.fragment_container).findViewsWithText(lists, rowText, View.FIND_VIEWS_WITH_TEXT);
				for (View v : lists) {
					// Walks up from each matching view to the first ancestor whose parent is a
					// ListView. A view that is not shown, such as one on an off-screen pager page,
					// is skipped.
					for (View p = v; p != null && p.getParent() instanceof View; p = (View) p.getParent()) {
						if (p.getParent() instanceof ListView && v.isShown()) {
							found[0] = (ListView) p.getParent();
							return true;
						}
					}
				}
				return false;
			}
		});
		return found[0];
	}

	private void tap(String rowText) throws Exception {
		ListView list = waitForList(rowText);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			// A row is either a TextView itself or holds one with id title. Here the text must
			// match exactly, unlike the looser text search used to find the list.
			TextView title = (TextView) (row instanceof TextView ? row : row.findViewById(R.id.title));
			if (title.getText().toString().equals(rowText)) {
				shadowOf(list).performItemClick(i);
				return;
			}
		}
		// Fails if the list has no row whose text equals rowText exactly.
		throw new AssertionError("no row " + rowText);
	}

	private boolean listed(String rowText) {
		java.util.ArrayList<View> found = new java.util.ArrayList<View>();
		screen.findViewById(R.id.fragment_container).findViewsWithText(found, rowText, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (v.isShown())
				return true;
		}
		return false;
	}

	@Test
	public void latestLinksByPackageAndSearch() throws Exception {
		submit("LatestFree", "1", "3", "1", "nobody@mail.example");
		openDirectories();
		waitForList("LatestFree");

		((Spinner) screen.findViewById(R.id.packager_select)).setSelection(2); // Featured: no paid link is listed
		// After switching packages, the old link disappears and the empty message is shown.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !listed("LatestFree") && screen.findViewById(R.id.empty_msg_view).isShown();
			}
		});
		((Spinner) screen.findViewById(R.id.packager_select)).setSelection(0);
		waitForList("LatestFree");

		// Submitted after the screen opened, so only the search can bring it into view.
		submit("SearchOnlyZeta", "3", "3", "1", "nobody@mail.example");
		// Calls the query listener directly rather than going through the SearchView.
		screen.onQueryTextSubmit("zeta");
		waitForList("SearchOnlyZeta");
		assertTrue(!listed("LatestFree"));
	}

	@Test
	public void browseByCategoryAndSubCategoryAndByCountryAndState() throws Exception {
		submit("SoftInSydney", "4", "11", "1", "nobody@mail.example");
		submit("TravelInOntario", "3", "21", "1", "nobody@mail.example");
		openDirectories();

		shadowOf(screen).clickMenuItem(R.id.menu_category_dir_list);
		tap("Computers"); // has sub-categories: their list and the links of the whole category
		ViewPager pager = waitForPager();
		waitForList("Software");
		// Page 1 of the category pager lists the links of the whole category.
		pager.setCurrentItem(1);
		waitForList("SoftInSydney");
		assertTrue(!listed("TravelInOntario"));
		pager.setCurrentItem(0);
		tap("Software");
		waitForList("SoftInSydney");
		// Two back presses go from the sub-category listing to the pager, then to the category
		// list.
		screen.onBackPressed();
		screen.onBackPressed();
		tap("Travel"); // no sub-categories: its links straight away
		waitForList("TravelInOntario");

		shadowOf(screen).clickMenuItem(R.id.menu_location_dir_list);
		tap("Canada");
		waitForPager().setCurrentItem(1);
		waitForList("TravelInOntario");
		assertTrue(!listed("SoftInSydney"));
		// One back press returns from the country pager to the country list.
		screen.onBackPressed();
		tap("Australia");
		waitForPager();
		tap("New South Wales");
		waitForList("SoftInSydney");
	}

	@Test
	public void anotherBrowseModeStartsAtItsTopLevelList() throws Exception {
		openDirectories();
		shadowOf(screen).clickMenuItem(R.id.menu_category_dir_list);
		tap("Computers");
		waitForPager();
		// Switching mode drops the category stack; the single back press below then finishes the
		// activity.
		shadowOf(screen).clickMenuItem(R.id.menu_location_dir_list);
		waitForList("Canada");
		((Spinner) screen.findViewById(R.id.packager_select)).setSelection(1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
	}

	private ViewPager waitForPager() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen.findViewById(R.id.pager) != null && screen.findViewById(R.id.pager).isShown();
			}
		});
		// Idles after the pager shows, so its pages attach before a caller taps or changes the
		// page.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return (ViewPager) screen.findViewById(R.id.pager);
	}

	@Test
	public void detailVisitsReportsAndChatsWithThePoster() throws Exception {
		String poster = "dirposter" + System.nanoTime() % 100000;
		int posterId = registerAccount(poster, "secret123", "5550101", true);
		submit("PostedByUser", "1", "3", "1", poster + "@mail.example");
		openDirectories();
		tap("PostedByUser");
		Intent open = waitForStart(screen, DirectoryDetailActivity.class);
		DirectoryDetailActivity detail = Robolectric.buildActivity(DirectoryDetailActivity.class, open).setup().get();
		assertEquals("PostedByUser", ((TextView) detail.findViewById(R.id.title)).getText().toString());

		detail.findViewById(R.id.dir_link_btn).performClick();
		Intent visit = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, visit.getAction());
		assertEquals("http://site.example/PostedByUser", visit.getDataString());

		detail.findViewById(R.id.report_btn).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
		report.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // no type chosen: warned, not sent
		assertEquals(detail.getString(R.string.please_select_report_type),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(report.isShowing());
		shadowOf((ListView) report.findViewById(R.id.list)).performItemClick(1);
		report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits for any toast and then compares its text, so a wrong toast fails with a message
		// instead of a timeout.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals(detail.getString(R.string.report_submitted), ShadowToast.getTextOfLatestToast());

		shadowOf(detail).clickMenuItem(R.id.buzz_user);
		Intent chat = shadowOf(detail).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(posterId, ((Users) chat.getSerializableExtra("friend"))._ID);
	}
}
