/*
 * Drives the Albums screen end to end against StubServer: a user is signed in, the screen is
 * opened through the navigation menu, and each test polls the main looper until a pager page's
 * grid has settled before acting on it. openAlbums, page, waitForGrid and row are shared helpers.
 * page finds a loaded fragment by its class. waitForGrid watches that fragment's views until
 * loading ends and the adapter holds the expected count. row renders one grid cell to read a
 * label. Tests also read the server's album list through post, so both the screen and the stored
 * data are checked.
 */
package com.mivolia.buzzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.mivolia.buzzapp.fragment.FriendAlbumsFragment;
import com.mivolia.buzzapp.fragment.MyAlbumsFragment;
import com.mivolia.buzzapp.util.Utility;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class AlbumsActivityTest extends AppTest {

	/** Signs the user in and opens Albums from the menu. */
	static AlbumsActivity openAlbums(int userId) {
		// Sign-in comes first so the chat list and menu see a stored login; the albums intent is
		// only captured from the menu, so it is then built and set up here.
		signInAs(userId);
		Activity chats = Robolectric.setupActivity(ChatListActivity.class);
		Intent albums = openFromMenu(chats, Utility.MENU_ALBUMS, AlbumsActivity.class);
		return Robolectric.buildActivity(AlbumsActivity.class, albums).setup().get();
	}

	/**
	 * Returns the first fragment held by the support manager that is an instance of type, or null
	 * while none is attached yet, for example before the pager has created that page; the
	 * unchecked cast is guarded by isInstance.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Fragment> T page(AlbumsActivity albums, Class<T> type) {
		for (Fragment f : albums.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f))
				return (T) f;
		}
		return null;
	}

	/** Waits until the page's grid holds count albums (and, when empty, says so). */
	static GridView waitForGrid(final AlbumsActivity albums, final Class<? extends Fragment> type, final int count) throws Exception {
		// A one-element array lets the anonymous Callable hand the grid back out, since locals it
		// captures must be final.
		final GridView[] grid = new GridView[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Fragment f = page(albums, type);
				// While the pager is still building pages the fragment or its view may be missing,
				// so this poll just reports not ready.
				if (f == null || f.getView() == null)
					return false;
				grid[0] = (GridView) f.getView().findViewById(R.id.gridview);
				// Loading counts as done once the progress view is hidden; for an expected count
				// of zero the empty message must also be visible, so an empty adapter seen before
				// loading finishes is not taken as the result.
				boolean done = f.getView().findViewById(R.id.progress).getVisibility() != View.VISIBLE;
				if (count == 0)
					done &= f.getView().findViewById(R.id.empty_msg_view).getVisibility() == View.VISIBLE;
				// Example: waiting for 1 album returns true only when progress is hidden and the
				// adapter count is exactly 1; a count that stays at 2 keeps polling until waitFor
				// fails on its timeout.
				return done && grid[0].getAdapter().getCount() == count;
			}
		});
		return grid[0];
	}

	/** The text a row of the grid shows in the view with that id. */
	static String row(GridView grid, int index, int id) {
		// Passing a null convertView makes the adapter build a fresh cell, so the text read comes
		// from the adapter's data rather than from any on-screen cell.
		View row = grid.getAdapter().getView(index, null, grid);
		TextView text = (TextView) row.findViewById(id);
		// A hidden label reads as an empty string, so assertions can tell a hidden label apart
		// from one showing text.
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
	}

	@Test
	@SuppressWarnings("unchecked")
	public void createsAnAlbumAndRefusesAnEmptyTitle() throws Exception {
		// The account is registered confirmed and owns no albums yet, hence the first wait is for
		// an empty grid.
		int me = registerAccount("albumowner1", "secret1", "5550001001", true);
		AlbumsActivity albums = openAlbums(me);
		waitForGrid(albums, MyAlbumsFragment.class, 0);
		// the phone turns: the screen is recreated and the pager restores its pages
		albums.recreate();
		// Idling runs the posted recreation; the old reference is then stale, so the new instance
		// is taken from the controller read reflectively off the activity's shadow.
		shadowOf(Looper.getMainLooper()).idle();
		albums = ((ActivityController<AlbumsActivity>) ReflectionHelpers.getField(shadowOf(albums), "controller")).get();
		// Waiting again proves the restored pager rebuilt My Albums and loaded it.
		GridView mine = waitForGrid(albums, MyAlbumsFragment.class, 0);

		// The create button sits in the action bar's custom view; it must start
		// CreateAlbumActivity for a result, and the form is then built from that exact intent.
		albums.getActionBar().getCustomView().findViewById(R.id.create_btn).performClick();
		ShadowActivity.IntentForResult start = shadowOf(albums).getNextStartedActivityForResult();
		assertEquals(CreateAlbumActivity.class.getName(), start.intent.getComponent().getClassName());
		CreateAlbumActivity form = Robolectric.buildActivity(CreateAlbumActivity.class, start.intent).setup().get();
		EditText title = (EditText) form.findViewById(R.id.albumTitleEdit);
		// The test expects a title of only spaces to be refused with the same message as an empty
		// one.
		title.setText("   ");
		form.findViewById(R.id.creating_album_btn).performClick();
		assertEquals(form.getString(R.string.please_enter_album_title), String.valueOf(title.getError()));

		title.setText("Holidays");
		((CheckBox) form.findViewById(R.id.make_private_chk)).setChecked(true);
		form.findViewById(R.id.creating_album_btn).performClick();
		// Saving runs in the background, so the poll waits for the confirmation dialog; its
		// positive button must then finish the form.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing();
			}
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(form.isFinishing());
		// it turns back while the form shows: Albums is recreated and takes the result before it resumes
		ActivityController<AlbumsActivity> turned = ReflectionHelpers.getField(shadowOf(albums), "controller");
		Bundle saved = new Bundle();
		// The current instance is saved and torn down in the lifecycle order a configuration
		// change uses, then rebuilt from the same intent and bundle.
		turned.saveInstanceState(saved).pause().stop().destroy();
		turned = Robolectric.buildActivity(AlbumsActivity.class, albums.getIntent()).create(saved).start().restoreInstanceState(saved).postCreate(saved);
		// The form's result is delivered between postCreate and resume, with the request code
		// taken from the original start, so the rebuilt screen must handle it before its pages
		// resume.
		turned.get().onActivityResult(start.requestCode, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		albums = turned.resume().visible().get();
		// The new album must show up on the rebuilt screen's My Albums page.
		mine = waitForGrid(albums, MyAlbumsFragment.class, 1);

		assertEquals(1, mine.getAdapter().getCount());
		assertEquals("Holidays", row(mine, 0, R.id.album_title_view));
		// An album with no photos shows this counter text.
		assertEquals("( No Photo)", row(mine, 0, R.id.photo_counter_view));
		// The server's listing must hold the title with isPrivate 1, showing the checkbox reached
		// the stored album.
		String listed = post("api_list_user_albums", "User_ID=" + me + "&Is_All=1");
		assertTrue(listed, listed.contains("\"Title\":\"Holidays\",\"isPrivate\":\"1\""));
	}

	@Test
	public void editsAndDeletesAnAlbum() throws Exception {
		int me = registerAccount("albumowner2", "secret2", "5550002001", true);
		// The album is created directly on the server, so the test starts with one public album
		// titled Old title.
		post("api_create_album", "User_ID=" + me + "&Title=Old+title&isPrivate=0");
		AlbumsActivity albums = openAlbums(me);
		final GridView mine = waitForGrid(albums, MyAlbumsFragment.class, 1);
		MyAlbumsFragment page = page(albums, MyAlbumsFragment.class);

		// A long press on the first cell followed by the edit item opens a dialog prefilled with
		// the current title.
		mine.getOnItemLongClickListener().onItemLongClick(mine, null, 0, 0);
		page.onContextItemSelected(new RoboMenuItem(R.id.menu_edit));
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		EditText title = (EditText) edit.findViewById(R.id.albumTitleEdit);
		assertEquals("Old title", title.getText().toString());
		// An empty title is refused in this dialog with please_enter_title, a different string
		// from the create form's.
		title.setText("");
		edit.findViewById(R.id.creating_album_btn).performClick();
		assertEquals(albums.getString(R.string.please_enter_title), String.valueOf(title.getError()));
		title.setText("New title");
		((CheckBox) edit.findViewById(R.id.make_private_chk)).setChecked(true);
		edit.findViewById(R.id.creating_album_btn).performClick();
		// The update is asynchronous; each poll re-renders the first cell until it shows the new
		// title.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "New title".equals(row(mine, 0, R.id.album_title_view));
			}
		});
		String listed = post("api_list_user_albums", "User_ID=" + me + "&Is_All=1");
		assertTrue(listed, listed.contains("\"Title\":\"New title\",\"isPrivate\":\"1\""));

		// Deleting goes through the same long press plus a confirming dialog; afterwards both the
		// grid and the server's list must be empty.
		mine.getOnItemLongClickListener().onItemLongClick(mine, null, 0, 0);
		page.onContextItemSelected(new RoboMenuItem(R.id.menu_delete));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForGrid(albums, MyAlbumsFragment.class, 0);
		assertEquals("{\"status\":\"ok\",\"Album\":[]}", post("api_list_user_albums", "User_ID=" + me + "&Is_All=1"));
	}

	@Test
	public void showsFriendsPublicAlbumsOnly() throws Exception {
		// The friend is registered first so that the viewer can add that phone number as a device
		// contact and become its friend.
		int friend = registerAccount("albumfriend3", "secret3", "5550003003", true);
		int me = registerAccount("albumviewer3", "secret3", "5550003004", true);
		post("api_add_device_contact_as_friend", "User_ID=" + me + "&Contacts=5550003003&Facebookids=");
		// One public and one private album: only Trip may appear on the friends page.
		post("api_create_album", "User_ID=" + friend + "&Title=Trip&isPrivate=0");
		post("api_create_album", "User_ID=" + friend + "&Title=Secret&isPrivate=1");

		// The friends page is the pager's second item; selecting it lets the pager create and load
		// that fragment before the grid is awaited.
		AlbumsActivity albums = openAlbums(me);
		((ViewPager) albums.findViewById(R.id.pager)).setCurrentItem(1);
		GridView friends = waitForGrid(albums, FriendAlbumsFragment.class, 1);
		assertEquals("Trip", row(friends, 0, R.id.album_title_view));
		// The friend's display name is Test User because registerAccount always signs accounts up
		// under that name.
		assertEquals("Test User", row(friends, 0, R.id.friends_name_view));

		// Tapping a friend's album must open PhotosActivity with isFriendsAlbum set.
		shadowOf(friends).performItemClick(0);
		Intent photos = shadowOf(albums).getNextStartedActivity();
		assertEquals(PhotosActivity.class.getName(), photos.getComponent().getClassName());
		assertTrue(photos.getBooleanExtra("isFriendsAlbum", false));
	}
}
