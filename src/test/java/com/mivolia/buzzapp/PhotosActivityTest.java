/*
 * Tests the album photo screen end to end through the AppTest helpers. openAlbum goes from the
 * albums grid to PhotosActivity and keeps albums and the opening intent in fields, so a test can
 * later hand the photo screen's result back to the albums screen. The dialog helpers always act on
 * the latest alert dialog, so each confirm must directly follow the action that shows its dialog.
 * Results between activities are delivered by hand with receiveResult, which fixes the order of
 * steps in each test.
 */
package com.mivolia.buzzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import com.mivolia.buzzapp.fragment.MyAlbumsFragment;
import com.mivolia.buzzapp.models.Photo;
import com.mivolia.buzzapp.models.PickGalleryMediaItem;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PhotosActivityTest extends AppTest {

	/**
	 * Set by openAlbum and read again at the end of the upload test to pass PhotosActivity's
	 * result back.
	 */
	private AlbumsActivity albums;
	private Intent opened;

	/** Opens Albums from the menu, taps the user's only album and opens its photos once they are listed. */
	private PhotosActivity openAlbum(int userId, final int photos) throws Exception {
		albums = AlbumsActivityTest.openAlbums(userId);
		// Passing 1 and then clicking position 0 assumes the user has exactly one album.
		GridView mine = AlbumsActivityTest.waitForGrid(albums, MyAlbumsFragment.class, 1);
		shadowOf(mine).performItemClick(0);
		opened = shadowOf(albums).getNextStartedActivity();
		final PhotosActivity screen = Robolectric.buildActivity(PhotosActivity.class, opened).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// With zero photos the count is already 0 before anything loads, so the empty
				// message must also be visible; otherwise the wait could end before the list
				// arrives.
				return grid(screen).getCount() == photos && (photos > 0
						|| screen.findViewById(R.id.empty_msg_view).getVisibility() == View.VISIBLE);
			}
		});
		return screen;
	}

	private static GridView grid(Activity screen) {
		return (GridView) screen.findViewById(R.id.gridview);
	}

	private static Photo photo(Activity screen, int index) {
		return (Photo) grid(screen).getAdapter().getItem(index);
	}

	private static File jpeg(String path) throws Exception {
		File file = new File(path);
		FileOutputStream out = new FileOutputStream(file);
		// Writes a real 64x48 JPEG at quality 90, so an upload reads a decodable image and not an
		// empty file.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	private static Intent picked(String... paths) {
		ArrayList<PickGalleryMediaItem> items = new ArrayList<PickGalleryMediaItem>();
		for (String path : paths) {
			PickGalleryMediaItem item = new PickGalleryMediaItem();
			item.isImage = true;
			item.path = path;
			items.add(item);
		}
		// Builds the data a gallery pick returns: one image item per path, listed under
		// "buzzmedialist".
		return new Intent().putParcelableArrayListExtra("buzzmedialist", items);
	}

	private static void waitForDialog(final String message) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// getMessage gives a CharSequence, so it is turned into a String before comparing.
				// A missing or hidden dialog keeps the wait going.
				return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
			}
		});
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the click queued, before the caller asserts on it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void uploadsFromTheCameraAndSeveralFromTheGallery() throws Exception {
		int me = registerAccount("photoowner1", "secret1", "5550011001", true);
		post("api_create_album", "User_ID=" + me + "&Title=Beach&isPrivate=0");
		// The album was just created, so openAlbum waits for the empty message and not for photos.
		final PhotosActivity screen = openAlbum(me, 0);

		shadowOf(screen).clickMenuItem(R.id.menu_add);
		// Item 0 of the add dialog is the camera; item 1, used below, goes to AddNewPhotoActivity.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(screen).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Plays the camera's part by writing a JPEG at the EXTRA_OUTPUT path; the result data is
		// null, so only that file carries the photo.
		jpeg(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.upload_photo_btn).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid(screen).getCount() == 1;
			}
		});
		// The first photo in an empty album is expected to become its cover.
		assertTrue(photo(screen, 0).isCover);

		shadowOf(screen).clickMenuItem(R.id.menu_add);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult add = shadowOf(screen).getNextStartedActivityForResult();
		final AddNewPhotoActivity adder = Robolectric.buildActivity(AddNewPhotoActivity.class, add.intent).setup().get();
		Intent gallery = shadowOf(adder).getNextStartedActivity();
		assertEquals(PickGalleryActivity.class.getName(), gallery.getComponent().getClassName());

		// a photo that is gone by upload time: the failure is reported and the progress closes
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		// gone.jpg is never written, so its upload must fail.
		shadowOf(adder).receiveResult(gallery, Activity.RESULT_OK, picked(new File(dir, "gone.jpg").getPath()));
		shadowOf(adder).clickMenuItem(R.id.menu_upload_photo);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !adder.pDialog.isShowing();
			}
		});
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error"));
		// Removing the failed item empties the list before the real pick.
		shadowOf(grid(adder)).performItemClick(0);
		confirm();
		assertEquals(0, grid(adder).getCount());

		shadowOf(adder).clickMenuItem(R.id.menu_add_photo);
		gallery = shadowOf(adder).getNextStartedActivity();
		shadowOf(adder).receiveResult(gallery, Activity.RESULT_OK,
				picked(jpeg(dir + "/a.jpg").getPath(), jpeg(dir + "/b.jpg").getPath()));
		// Two picked paths give two grid items.
		assertEquals(2, grid(adder).getCount());
		shadowOf(adder).clickMenuItem(R.id.menu_upload_photo);
		waitForDialog("Photo uploaded successfully");
		confirm();
		assertTrue(adder.isFinishing());
		// Passes the adder's result to the photo screen; one camera photo plus two gallery photos
		// gives 3.
		shadowOf(screen).receiveResult(add.intent, shadowOf(adder).getResultCode(), shadowOf(adder).getResultIntent());
		assertEquals(3, grid(screen).getCount());

		// Fetches the last photo's image URL to check the server serves it as a JPEG.
		HttpURLConnection served = (HttpURLConnection) new URL(photo(screen, 2).imagePath).openConnection();
		assertEquals(200, served.getResponseCode());
		assertEquals("image/jpeg", served.getContentType());

		screen.onBackPressed();
		// The photo screen's back result goes to the albums screen, whose counter must then read
		// three photos.
		shadowOf(albums).receiveResult(opened, shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
		GridView mine = AlbumsActivityTest.waitForGrid(albums, MyAlbumsFragment.class, 1);
		assertEquals("( 3 Photos)", AlbumsActivityTest.row(mine, 0, R.id.photo_counter_view));
	}

	@Test
	public void setsCoverDeletesAndShowsFullScreen() throws Exception {
		int me = registerAccount("photoowner2", "secret2", "5550012001", true);
		post("api_create_album", "User_ID=" + me + "&Title=Party&isPrivate=0");
		// The greedy pattern keeps only the digits of an Album_ID, so a response holding
		// "Album_ID":"42" becomes "42". This relies on the user having just this one album.
		String albumId = post("api_list_user_albums", "User_ID=" + me + "&Is_All=1").replaceAll(".*\"Album_ID\":\"(\\d+)\".*", "$1");
		upload(albumId, 3);
		final PhotosActivity screen = openAlbum(me, 3);
		assertTrue(photo(screen, 0).isCover);

		// Tapping position 2 must open the full preview already on page 2.
		shadowOf(grid(screen)).performItemClick(2);
		Intent full = shadowOf(screen).getNextStartedActivity();
		assertEquals(FullPreviewActivity.class.getName(), full.getComponent().getClassName());
		FullPreviewActivity preview = Robolectric.buildActivity(FullPreviewActivity.class, full).setup().get();
		assertEquals(2, ((ViewPager) preview.findViewById(R.id.pager)).getCurrentItem());

		// a new cover takes the mark from the old one
		grid(screen).getOnItemLongClickListener().onItemLongClick(grid(screen), null, 1, 1);
		screen.onContextItemSelected(new RoboMenuItem(R.id.menu_make_cover));
		confirm();
		waitForDialog(screen.getString(R.string.album_cover_updated));
		assertFalse(photo(screen, 0).isCover);
		assertTrue(photo(screen, 1).isCover);

		// deleting the cover: the album's cover follows to the photo the server names
		grid(screen).getOnItemLongClickListener().onItemLongClick(grid(screen), null, 1, 1);
		screen.onContextItemSelected(new RoboMenuItem(R.id.menu_delete));
		confirm();
		// Waits until the deleted cover drops out, taking the count from 3 to 2.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid(screen).getCount() == 2;
			}
		});

		// a later delete that fails keeps the photo and says why
		String lost = photo(screen, 1).ID;
		// Deletes the photo at position 1 on the server first, so the app's own delete of that
		// same photo fails.
		post("api_delete_album_photo", "Photo_ID=" + lost);
		grid(screen).getOnItemLongClickListener().onItemLongClick(grid(screen), null, 1, 1);
		screen.onContextItemSelected(new RoboMenuItem(R.id.menu_delete));
		confirm();
		waitForDialog("No such photo");
		assertEquals(2, grid(screen).getCount());

		screen.onBackPressed();
		// The back result must report photo 0's thumbnail as "cover_path", since the cover moved
		// there after the earlier cover was deleted.
		assertEquals(photo(screen, 0).imageThumbPath, shadowOf(screen).getResultIntent().getStringExtra("cover_path"));
	}

	/** Uploads count photos to the album as the app's multipart form does. */
	private static void upload(String albumId, int count) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL("https://uploads.example/apis/API2/api_upload_album_photo.php").openConnection();
		conn.setDoOutput(true);
		// The body is built by hand with the boundary XyZ named in this header.
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		java.io.OutputStream out = conn.getOutputStream();
		for (int i = 1; i <= count; i++) {
			// One part per photo, named Photo_1 to Photo_count, each with the short text "photo i"
			// labelled image/jpeg.
			out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"Photo_" + i + "\"; filename=\"p" + i
					+ ".jpg\"\r\nContent-Type: image/jpeg\r\n\r\nphoto " + i + "\r\n").getBytes("UTF-8"));
		}
		// The Album_ID field comes after the photos, and the closing boundary "--XyZ--" ends the
		// body.
		out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"Album_ID\"\r\n\r\n" + albumId + "\r\n--XyZ--\r\n").getBytes("UTF-8"));
		out.close();
		assertEquals(200, conn.getResponseCode());
	}
}
