/*
 * Exercises media and location messages in a one-to-one chat against the stub server. Before each
 * test, two fresh accounts are registered and one of them signs in; openChat then opens a chat
 * with the other, whose side is played by a Phone that emits messages and records what it
 * receives. Outgoing media follows the app's own screens: a chat menu entry asks for a screen with
 * a request code, the test builds that screen from the intent, drives it, and hands its result
 * back with receiveResult. Incoming media is uploaded as the friend's app would upload it and
 * announced through the Phone, after which the tests wait on list rows and on the messages' status
 * fields. MediaStoreProvider gives the gallery and the downloads an in-memory media store.
 */
package com.mivolia.buzzapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivolia.buzzapp.models.MediaMessageStatus;
import com.mivolia.buzzapp.models.PickGallaryAlbum;
import com.mivolia.buzzapp.models.SingleChat;
import com.mivolia.buzzapp.models.Users;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Media and location messages in a one-to-one chat: send, receive, download, open, play. */
public class MediaTest extends AppTest {

	/**
	 * Account ids set by signIn before every test.
	 */
	int me, friend;
	/**
	 * Created only by openChat and closed in signOut; it stays null in tests that never open a
	 * chat.
	 */
	Phone phone;

	/** The device's media store, as far as the picker and the downloads use it. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * In-memory database from SQLiteDatabase.create(null), so every provider instance starts
		 * empty.
		 */
		SQLiteDatabase db;

		public boolean onCreate() {
			// The images and video tables share one column set, so the same ContentValues keys
			// work for either.
			db = SQLiteDatabase.create(null);
			for (String t : new String[] { "images", "video" })
				db.execSQL("CREATE TABLE " + t + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
						+ " bucket_id INTEGER, bucket_display_name TEXT, datetaken INTEGER, _size INTEGER,"
						+ " description TEXT, duration TEXT)");
			return true;
		}

		static String table(Uri uri) {
			// Routes by path: a URI whose path contains /video/, such as
			// MediaStore.Video.Media.EXTERNAL_CONTENT_URI, goes to the video table, and every
			// other URI goes to images.
			return uri.getPath().contains("/video/") ? "video" : "images";
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Passes no group-by or having clause, only the caller's projection, selection,
			// arguments and sort.
			return db.query(table(uri), projection, selection, args, null, null, sort);
		}

		public Uri insert(Uri uri, ContentValues values) {
			// Returns the given URI with the new row id appended; db.insert reports a failed
			// insert as -1, which would then be appended as the id.
			return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
		}

		public String getType(Uri uri) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void signIn() throws Exception {
		// A suffix below 1000000 keeps names and phone numbers distinct between tests; for
		// example, n = 42 gives the user mediame42 with the number 55742.
		long n = System.nanoTime() % 1000000;
		me = registerAccount("mediame" + n, "secret123", "557" + n, true);
		friend = registerAccount("mediafriend" + n, "secret123", "558" + n, true);
		signInAs(me);
	}

	@After
	public void signOut() {
		// Null when openChat never ran, as in the gallery-only test.
		if (phone != null)
			phone.close();
		// Disconnects the socket the services opened, so the next test does not find the old
		// connection.
		if (SocketService.getInstance() != null)
			SocketService.getInstance().disconnectSocket();
	}

	/** The chat list starts the services; the friend's chat opens as from a friend's row. */
	ChatActivity openChat() throws Exception {
		// The chat list goes through create, start and resume and is then paused, as when the chat
		// screen opens over it.
		Robolectric.buildActivity(ChatListActivity.class).setup().pause();
		ChatTest.startServices();
		phone = new Phone(friend);
		Users u = new Users();
		u._ID = friend;
		u.fullName = "Media Friend";
		// The friend goes over as a Users extra, which is how the chat learns whom it talks to.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("friend", u);
		return Robolectric.buildActivity(ChatActivity.class, open).setup().get();
	}

	/** Like waitFor, with the clock moving on (the chat sends media after a short delay). */
	static void waitWhileTimePasses(final Callable<Boolean> condition) throws Exception {
		// Each poll first advances the main looper's clock by 250 ms, so delayed posts from the
		// chat fire between checks.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
				return condition.call();
			}
		});
	}

	/** Picks a chat menu entry; returns the screen it asked for. */
	static ShadowActivity.IntentForResult menu(ChatActivity chat, int id, int requestCode) {
		// The RoboMenuItem carries only the id. Asserting the request code makes a wrong screen
		// fail here, and the returned intent is what the caller builds the screen from and passes
		// back to receiveResult.
		chat.onOptionsItemSelected(new RoboMenuItem(id));
		ShadowActivity.IntentForResult asked = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(requestCode, asked.requestCode);
		return asked;
	}

	static View row(android.widget.AdapterView<?> list, int position) {
		// Passing no convertView builds a fresh row from the adapter's current data each call, so
		// callers fetch the row again after a state change.
		return list.getAdapter().getView(position, null, list);
	}

	static int drawableOf(View row, int id) {
		// Gives the resource id the button's drawable was created from, for comparison with
		// R.drawable ids.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	JSONObject friendReceives() throws Exception {
		// The Phone's Receive payload is read as a JSON array, and its first element is the
		// message.
		return new JSONArray(phone.await("Receive").toString()).getJSONObject(0);
	}

	static byte[] jpeg(int w, int h) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank bitmap compressed as JPEG at quality 90; callers vary the size so the files
		// differ.
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	static byte[] fetch(String url) throws Exception {
		return IOUtils.toByteArray(new URL(url).openStream());
	}

	/** The friend's app uploads a chat file for me as ChatMediaUploadManager does; returns its URL. */
	String friendUploads(String name, byte[] data) throws Exception {
		HttpPost post = new HttpPost("http://api.example/apis/API2/api_upload_image.php");
		MultipartEntity entity = new MultipartEntity();
		// FileBody needs a file on disk, so the bytes are written to the cache directory first.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		FileUtils.writeByteArrayToFile(file, data);
		entity.addPart("file", new FileBody(file));
		// User_ID is my id, the recipient of the friend's upload; the reply's file_path is the URL
		// the message carries.
		entity.addPart("User_ID", new StringBody("" + me));
		post.setEntity(entity);
		return new JSONObject(EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity())).getString("file_path");
	}

	JSONObject friendMessage(String type, String text) throws Exception {
		// Sender is the friend and receiver is me, with Additional_info empty; callers add the
		// media fields with put, which replaces a key that is already set.
		return new JSONObject().put("Group_count", "1").put("Receiver_id", "" + me).put("Local_db_msg_id", "1")
				.put("User_id", friend).put("Sender_id", "" + friend).put("Message", text).put("Message_type", type)
				.put("Additional_info", "");
	}

	@Test
	public void severalImagesPickedFromTheGalleryAreUploadedAndSent() throws Exception {
		// Registered under the media authority, so the MediaStore URIs used below resolve to this
		// provider.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("DCIM");
		dir.mkdirs();
		// Three photos 41, 42 and 43 pixels wide: photos 1 and 2 go to bucket 7, Camera, and photo
		// 3 to bucket 8, Screenshots.
		for (int i = 1; i <= 3; i++) {
			File f = new File(dir, "photo" + i + ".jpg");
			FileUtils.writeByteArrayToFile(f, jpeg(40 + i, 30));
			ContentValues v = new ContentValues();
			v.put("_data", f.getAbsolutePath());
			v.put("title", f.getName());
			v.put("bucket_id", i < 3 ? 7 : 8);
			v.put("bucket_display_name", i < 3 ? "Camera" : "Screenshots");
			v.put("_size", f.length());
			RuntimeEnvironment.getApplication().getContentResolver().insert(
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		}
		ChatActivity chat = openChat();

		// the gallery lists the albums (Camera, All images, Screenshots); the Camera album opens
		ShadowActivity.IntentForResult asked = menu(chat, R.id.menu_gallery, 1002);
		PickGalleryActivity gallery = Robolectric.buildActivity(PickGalleryActivity.class, asked.intent).setup().get();
		final GridView albums = (GridView) gallery.findViewById(R.id.gridview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Three album tiles once the loader has reported: the two buckets plus All images.
				return albums.getAdapter() != null && albums.getAdapter().getCount() == 3;
			}
		});
		assertEquals("Camera", ((TextView) row(albums, 0).findViewById(R.id.gcTextViewServiceTitle)).getText().toString());
		// Row 0 is Camera with 2 photos; row 1 is All images with all 3.
		assertEquals("2", ((TextView) row(albums, 0).findViewById(R.id.gcTextCounter)).getText().toString());
		assertEquals("3", ((TextView) row(albums, 1).findViewById(R.id.gcTextCounter)).getText().toString());
		// Opening an album makes the gallery start the media screen for a result.
		shadowOf(albums).performItemClick(0);
		ShadowActivity.IntentForResult album = shadowOf(gallery).getNextStartedActivityForResult();
		PickGalleryMediaActivity media = Robolectric.buildActivity(PickGalleryMediaActivity.class, album.intent).setup().get();
		final GridView images = (GridView) media.findViewById(R.id.gridview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return images.getAdapter() != null && images.getAdapter().getCount() == 2;
			}
		});

		// both images checked, then the selection's Ok
		images.setItemChecked(0, true);
		images.setItemChecked(1, true);
		RoboMenuItem ok = new RoboMenuItem();
		ok.setTitle("Ok");
		((android.widget.AbsListView.MultiChoiceModeListener) ReflectionHelpers.getField(images, "mMultiChoiceModeCallback"))
				.onActionItemClicked((android.view.ActionMode) ReflectionHelpers.getField(images, "mChoiceActionMode"), ok);
		assertTrue(media.isFinishing());
		// The results travel back one screen at a time, media to gallery and then gallery to chat,
		// each with the previous screen's result code and intent.
		shadowOf(gallery).receiveResult(album.intent, shadowOf(media).getResultCode(), shadowOf(media).getResultIntent());
		assertTrue(gallery.isFinishing());
		shadowOf(chat).receiveResult(asked.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());

		// each is copied into the sent folder, uploaded and sent as an image message with its thumbnail
		for (int i = 0; i < 2; i++) {
			// One pass per picked image, with the clock advancing so the chat's delayed send
			// fires.
			waitWhileTimePasses(new Callable<Boolean>() {
				public Boolean call() {
					return phone.has("Receive");
				}
			});
			JSONObject got = friendReceives();
			assertEquals("I", got.getString("Message_type"));
			assertEquals("image/jpeg", got.getString("Mime_type"));
			assertTrue(Base64.decode(got.getString("Media_thumb"), Base64.DEFAULT).length > 0);
			byte[] served = fetch(got.getString("Media_file"));
			// FF D8 is the JPEG start-of-image marker, so the server returns the image itself.
			assertEquals((byte) 0xFF, served[0]);
			assertEquals((byte) 0xD8, served[1]);
		}
		ListView list = (ListView) chat.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		SingleChat sent = (SingleChat) list.getAdapter().getItem(0);
		assertEquals(MediaMessageStatus.UPLOADED, sent.mediaMessageStatus);
		// A sent image is kept under the chat's sentImageDir, and an uploaded row hides its
		// control button.
		assertTrue(sent.mediaPath.startsWith(chat.sentImageDir.getAbsolutePath()));
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.control_btn).getVisibility());
	}

	/** The grid of the gallery's page (0 images, 1 videos) once its loader has reported. */
	static GridView loadedPage(final PickGalleryActivity gallery, final int page) throws Exception {
		// A one-slot array lets the callable hand the fragment's view back out.
		final View[] view = new View[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				view[0] = gallery.getSupportFragmentManager().getFragments().get(page).getView();
				// Ready once the page's progress view is gone; the idle that follows lets any
				// adapter update posted after that reach the grid.
				return view[0].findViewById(R.id.progress).getVisibility() == View.GONE;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		return (GridView) view[0].findViewById(R.id.gridview);
	}

	@Test
	public void galleryFoldersOfOneNameStayApartAfterARestoreAndAPickOverTheLimitIsUnchecked() throws Exception {
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		ContentResolver media = RuntimeEnvironment.getApplication().getContentResolver();
		// Buckets 7 and 9 are both named Camera, with two photos in bucket 7 and one in bucket 9;
		// bucket 5 is a video named Movies.
		for (int bucket : new int[] { 7, 9, 7, 5 }) {
			ContentValues v = new ContentValues();
			v.put("_data", "/sdcard/DCIM/" + bucket + ".jpg");
			v.put("bucket_id", bucket);
			v.put("bucket_display_name", bucket == 5 ? "Movies" : "Camera");
			media.insert(bucket == 5 ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		}
		Intent pick = new Intent(RuntimeEnvironment.getApplication(), PickGalleryActivity.class)
				.putExtra("isMultiple", true).putExtra("max_select", 2);
		ActivityController<PickGalleryActivity> gallery = Robolectric.buildActivity(PickGalleryActivity.class, pick).setup();
		// two folders called Camera: Camera (2), All images (3), Camera (1)
		GridView albums = loadedPage(gallery.get(), 0);
		assertEquals(3, albums.getCount());
		assertEquals(2, ((PickGallaryAlbum) albums.getItemAtPosition(0)).counter);
		assertEquals(1, ((PickGallaryAlbum) albums.getItemAtPosition(2)).counter);

		// the process ends in the background; the screen comes back from its saved state with fresh loaders
		Bundle saved = new Bundle();
		// Saves the state, then takes the screen down fully, so the new instance has only the
		// bundle and loaders that start fresh.
		gallery.saveInstanceState(saved).pause().stop().destroy();
		// Same intent, rebuilt from the saved bundle.
		gallery = Robolectric.buildActivity(PickGalleryActivity.class, pick).setup(saved);
		albums = loadedPage(gallery.get(), 0);
		assertEquals(3, albums.getCount());
		// Page 1, the videos, also reloads after the restore and lists two entries for the single
		// video row.
		assertEquals(2, loadedPage(gallery.get(), 1).getCount());

		// All images allows two picks: a third check is taken back
		shadowOf(albums).performItemClick(1);
		Intent all = shadowOf(gallery.get()).getNextStartedActivityForResult().intent;
		PickGalleryMediaActivity screen = Robolectric.buildActivity(PickGalleryMediaActivity.class, all).setup().get();
		final GridView images = (GridView) screen.findViewById(R.id.gridview);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return images.getAdapter() != null && images.getAdapter().getCount() == 3;
			}
		});
		for (int i = 0; i < 3; i++)
			images.setItemChecked(i, true);
		// With max_select 2, the third check is taken back, leaving two.
		assertEquals(2, images.getCheckedItemCount());
		assertFalse(images.isItemChecked(2));

		// Cancel drops the selection: a tap then picks that image alone
		RoboMenuItem cancel = new RoboMenuItem();
		cancel.setTitle("Cancel");
		((android.widget.AbsListView.MultiChoiceModeListener) ReflectionHelpers.getField(images, "mMultiChoiceModeCallback"))
				.onActionItemClicked((android.view.ActionMode) ReflectionHelpers.getField(images, "mChoiceActionMode"), cancel);
		// With no selection left, a single tap picks one image and returns it as the result.
		shadowOf(images).performItemClick(2);
		assertEquals(1, shadowOf(screen).getResultIntent().getParcelableArrayListExtra("buzzmedialist").size());
	}

	@Test
	public void receivedImageAndDocumentDownloadIntoTheirFoldersAndOpen() throws Exception {
		ChatActivity chat = openChat();
		final ListView list = (ListView) chat.findViewById(android.R.id.list);
		byte[] photo = jpeg(64, 48);
		// The message carries the uploaded file's URL, and a small base64 JPEG as its thumbnail.
		phone.emit("Message", friendMessage("I", "Image").put("Media_file", friendUploads("beach.jpg", photo))
				.put("Media_filename", "beach.jpg").put("Media_file_size", photo.length).put("Mime_type", "image/jpeg")
				.put("Media_file_duration", "").put("Media_thumb", Base64.encodeToString(jpeg(8, 6), Base64.DEFAULT)));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 1;
			}
		});
		View row = row(list, 0);
		// Before download, the row shows the download icon over the thumbnail from Media_thumb.
		assertEquals(R.drawable.image_download_normal, drawableOf(row, R.id.control_btn));
		assertTrue(((ImageView) row.findViewById(R.id.msg_imageview)).getDrawable() != null);

		row.findViewById(R.id.control_btn).performClick();
		final SingleChat image = (SingleChat) list.getAdapter().getItem(0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Done when the status is DOWNLOADED and mediaPath has changed from the URL to a
				// local path.
				return image.mediaMessageStatus == MediaMessageStatus.DOWNLOADED && !image.mediaPath.startsWith("http");
			}
		});
		assertTrue(image.mediaPath.contains("/media/images/"));
		// The downloaded file holds exactly the uploaded bytes.
		assertArrayEquals(photo, FileUtils.readFileToByteArray(new File(image.mediaPath)));
		// Fetched again, because the earlier row was built before the download.
		row = row(list, 0);
		assertEquals(View.GONE, row.findViewById(R.id.control_btn).getVisibility());
		row.findViewById(R.id.msg_imageview).performClick();
		Intent preview = shadowOf(chat).getNextStartedActivity();
		assertEquals(FullPreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(image.mediaPath, preview.getStringExtra("path"));
		FullPreviewActivity full = Robolectric.buildActivity(FullPreviewActivity.class, preview).setup().get();
		// The preview opens on the downloaded path, with a single page in its pager.
		assertEquals(1, ((android.support.v4.view.ViewPager) full.findViewById(R.id.pager)).getAdapter().getCount());

		byte[] pdf = "%PDF-1.4 minutes of the meeting".getBytes("UTF-8");
		phone.emit("Message", friendMessage("F", "File").put("Media_file", friendUploads("minutes.pdf", pdf))
				.put("Media_filename", "minutes.pdf").put("Media_file_size", pdf.length)
				.put("Mime_type", "application/pdf").put("Media_file_duration", "").put("Media_thumb", ""));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 2;
			}
		});
		Button open = (Button) row(list, 1).findViewById(R.id.open_btn);
		// A document row offers Download before the file is fetched and Open afterwards.
		assertEquals("Download", open.getText().toString());
		assertEquals("minutes.pdf", ((TextView) row(list, 1).findViewById(R.id.msg_view)).getText().toString());
		open.performClick();
		final SingleChat doc = (SingleChat) list.getAdapter().getItem(1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return doc.mediaMessageStatus == MediaMessageStatus.DOWNLOADED && !doc.mediaPath.startsWith("http");
			}
		});
		assertTrue(doc.mediaPath.contains("/media/document/"));
		assertArrayEquals(pdf, FileUtils.readFileToByteArray(new File(doc.mediaPath)));
		open = (Button) row(list, 1).findViewById(R.id.open_btn);
		assertEquals("Open", open.getText().toString());
		open.performClick();
		Intent view = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// Opening hands the local file to another app with the message's MIME type.
		assertEquals(doc.mediaPath, view.getData().getPath());
	}

	@Test
	public void recordedAudioIsSentAgainAfterAFailedUploadAndPlays() throws Exception {
		ChatActivity chat = openChat();
		ShadowActivity.IntentForResult asked = menu(chat, R.id.menu_audio, 1006);
		NewRecordAudioActivity recorder = Robolectric.buildActivity(NewRecordAudioActivity.class, asked.intent).setup().get();
		// Send stays disabled until something has been recorded.
		assertFalse(recorder.findViewById(R.id.send_btn).isEnabled());
		recorder.findViewById(R.id.record_btn).performClick();
		// Three seconds of main-looper time pass between the two clicks, which the timer shows as
		// 0:03.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		recorder.findViewById(R.id.record_btn).performClick();
		assertEquals("0:03", ((TextView) recorder.findViewById(R.id.timer)).getText().toString());
		recorder.findViewById(R.id.send_btn).performClick();
		// The result carries the recording's path under sentAudioDir, its length text and a
		// fileSize extra.
		Intent result = shadowOf(recorder).getResultIntent();
		String path = result.getStringExtra("path");
		assertTrue(path.startsWith(chat.sentAudioDir.getAbsolutePath()));
		assertEquals("0:03", result.getStringExtra("audioLength"));
		assertTrue(result.hasExtra("fileSize"));

		// Robolectric's recorder writes no file: the upload fails and the row offers to upload again
		shadowOf(chat).receiveResult(asked.intent, shadowOf(recorder).getResultCode(), result);
		final ListView list = (ListView) chat.findViewById(android.R.id.list);
		final SingleChat audio = (SingleChat) list.getAdapter().getItem(0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// UPLOAD is the state in which the row offers to upload again, shown by the upload
				// icon below.
				return audio.mediaMessageStatus == MediaMessageStatus.UPLOAD;
			}
		});
		assertEquals(R.drawable.inline_audio_upload, drawableOf(row(list, 0), R.id.control_btn));
		// Nothing reached the friend from the failed attempt.
		assertFalse(phone.has("Receive"));

		// with the recording there, the upload button sends it
		byte[] voice = "voice note bytes".getBytes("UTF-8");
		// Writing the bytes to the recorded path gives the retry a file to upload.
		FileUtils.writeByteArrayToFile(new File(path), voice);
		row(list, 0).findViewById(R.id.control_btn).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return phone.has("Receive");
			}
		});
		JSONObject got = friendReceives();
		assertEquals("A", got.getString("Message_type"));
		assertEquals("0:03", got.getString("Media_file_duration"));
		// The served file is byte for byte the note written above.
		assertArrayEquals(voice, fetch(got.getString("Media_file")));
		assertEquals(MediaMessageStatus.UPLOADED, audio.mediaMessageStatus);

		// the sent note plays
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chat, Uri.parse(audio.mediaPath)),
				new ShadowMediaPlayer.MediaInfo(3000, 0));
		View row = row(list, 0);
		row.findViewById(R.id.control_btn).performClick();
		// Playing swaps the control to the pause icon.
		assertEquals(R.drawable.inline_audio_pause, drawableOf(row, R.id.control_btn));
	}

	@Test
	public void aNearbyPlaceIsSentWithItsMapAndTheReceivedPlaceOpens() throws Exception {
		// Location permissions and an enabled GPS provider come before the fix is simulated, and
		// all of it happens before the chat opens.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(40.7128);
		here.setLongitude(-74.0060);
		// The fix is stamped with the current time rather than zero.
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(here);
		ChatActivity chat = openChat();

		// the places within reach of the fix, nearest first; the farther one is not offered
		ShadowActivity.IntentForResult asked = menu(chat, R.id.menu_location, 1008);
		org.robolectric.android.controller.ActivityController<SendLocationActivity> screen = Robolectric
				.buildActivity(SendLocationActivity.class, asked.intent).setup();
		SendLocationActivity where = screen.get();
		final ListView places = (ListView) where.findViewById(R.id.usersList);
		final View progress = where.findViewById(R.id.progress);
		for (int i = 0; i < 2; i++) {
			// a second time after the screen was left and came back: the same places, not twice over
			if (i == 1)
				screen.pause().stop().restart().resume();
			shadowOf(Looper.getMainLooper()).idle();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return progress.getVisibility() == View.GONE;
				}
			});
			assertEquals(2, places.getAdapter().getCount());
		}
		// The nearest place comes first.
		assertEquals("Riverside Cafe", ((TextView) row(places, 0).findViewById(R.id.textView)).getText().toString());
		shadowOf(places).performItemClick(0);
		// Picking a place finishes the screen with its result.
		assertTrue(where.isFinishing());
		shadowOf(chat).receiveResult(asked.intent, shadowOf(where).getResultCode(), shadowOf(where).getResultIntent());

		// sent with the static map as its thumbnail; the place's name is kept with the message
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return phone.has("Receive");
			}
		});
		JSONObject got = friendReceives();
		assertEquals("L", got.getString("Message_type"));
		JSONObject info = got.getJSONObject("Additional_info");
		assertEquals("Riverside Cafe", info.getString("Place_name"));
		assertEquals("12 Quay Street", info.getString("Place_address"));
		// The coordinates are kept as the place list gave them, not the device fix.
		assertEquals("40.713,-74.0055", info.getString("Place_latlng"));
		byte[] thumb = Base64.decode(got.getString("Media_thumb"), Base64.DEFAULT);
		assertEquals((byte) 0xFF, thumb[0]);
		assertEquals((byte) 0xD8, thumb[1]);
		ListView list = (ListView) chat.findViewById(android.R.id.list);
		// Read back from the database by the row's message id, to show that the place name is
		// stored with the message.
		Cursor c = BuzzApp.dbSource.getChatMessages(((SingleChat) list.getAdapter().getItem(0)).id);
		assertTrue(c.moveToNext());
		assertEquals("Riverside Cafe", BuzzApp.dbSource.cursorToSingleChat(c).placeName);
		c.close();

		// the friend's place shows by name and opens on the map
		phone.emit("Message", friendMessage("L", "Location").put("Additional_info", new JSONObject()
				.put("Place_name", "Old Town Library").put("Place_address", "3 Market Square")
				.put("Place_latlng", "40.715,-74.003").toString()).put("Media_thumb", got.getString("Media_thumb")));
		waitForText(list, 1, "Old Town Library");
		row(list, 1).findViewById(R.id.thumb).performClick();
		Intent map = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// Tapping the map opens a geo URI beginning with the place's coordinates.
		assertTrue(map.getData().toString().startsWith("geo:40.715,-74.003"));
	}

	static void waitForText(final ListView list, final int position, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Builds the row afresh on every poll, so the text is read from the adapter's
				// current data.
				return list.getAdapter().getCount() > position
						&& ((TextView) row(list, position).findViewById(R.id.place_name)).getText().toString().equals(text);
			}
		});
	}

	@Test
	public void documentsAndVideosAreSentWithinTwentyMegabytesAndDocumentsOnlyOfAKnownType() throws Exception {
		ChatActivity chat = openChat();
		ListView list = (ListView) chat.findViewById(android.R.id.list);
		File dir = RuntimeEnvironment.getApplication().getExternalFilesDir("Download");
		dir.mkdirs();
		File big = new File(dir, "big.pdf");
		RandomAccessFile raf = new RandomAccessFile(big, "rw");
		// 20,000,001 bytes, one byte past 20,000,000; the sparse file is never written to.
		raf.setLength(20000001L);
		raf.close();
		File odd = new File(dir, "notes.qqq");
		// The .qqq extension stands for a document type the chat does not know.
		FileUtils.writeStringToFile(odd, "notes", "UTF-8");
		File fine = new File(dir, "report.pdf");
		FileUtils.writeStringToFile(fine, "%PDF-1.4 report", "UTF-8");

		// Indexed with files below: the size message for big.pdf and "Invalid file" for notes.qqq.
		String[] refused = { chat.getString(R.string.file_size_allow_min_size), "Invalid file" };
		File[] files = { big, odd };
		for (int i = 0; i < 2; i++) {
			ShadowActivity.IntentForResult asked = menu(chat, R.id.menu_document, 1007);
			// The picker is skipped: the result arrives directly with the file's URI and
			// RESULT_OK.
			shadowOf(chat).receiveResult(asked.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(files[i])));
			// 300 ms of main-looper time lets the refusal dialog appear before its message is
			// read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(refused[i], shadowOf(dialog).getMessage().toString());
			dialog.dismiss();
		}
		// a recorded video over 20 MB is refused the same way
		File movie = new File(dir, "long.mp4");
		raf = new RandomAccessFile(movie, "rw");
		raf.setLength(20000001L);
		raf.close();
		ShadowActivity.IntentForResult camera = menu(chat, R.id.menu_video, 1003);
		shadowOf(chat).receiveResult(camera.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(movie)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// An oversized video gets the same size message as the oversized document.
		assertEquals(refused[0], shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

		// A refusal neither adds a row nor stores a message.
		assertEquals(0, list.getAdapter().getCount());
		Cursor c = BuzzApp.dbSource.getChatMessages(friend, me);
		assertEquals(0, c.getCount());
		c.close();

		ShadowActivity.IntentForResult asked = menu(chat, R.id.menu_document, 1007);
		shadowOf(chat).receiveResult(asked.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(fine)));
		waitWhileTimePasses(new Callable<Boolean>() {
			public Boolean call() {
				return phone.has("Receive");
			}
		});
		JSONObject got = friendReceives();
		assertEquals("F", got.getString("Message_type"));
		assertEquals("application/pdf", got.getString("Mime_type"));
		// The extension is sent with its leading dot.
		assertEquals(".pdf", got.getString("Media_file_extension"));
		assertEquals("report.pdf", got.getString("Media_filename"));
		assertEquals(1, list.getAdapter().getCount());

		// a video within the limit goes with a frame of it as its thumbnail, and opens
		String clip = new File(dir, "clip.mp4").getAbsolutePath();
		FileUtils.writeStringToFile(new File(clip), "video bytes", "UTF-8");
		// Width 64, height 48 and duration 4000 ms for the clip; the frame is registered at
		// 2,000,000 microseconds, that is 2 s, half the duration.
		ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
		ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
		ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
		ShadowMediaMetadataRetriever.addFrame(clip, 2000000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		camera = menu(chat, R.id.menu_video, 1003);
		shadowOf(chat).receiveResult(camera.intent, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(clip))));
		waitWhileTimePasses(new Callable<Boolean>() {
			public Boolean call() {
				return phone.has("Receive");
			}
		});
		got = friendReceives();
		assertEquals("V", got.getString("Message_type"));
		assertEquals("video/mp4", got.getString("Mime_type"));
		assertEquals(".mp4", got.getString("Media_file_extension"));
		assertTrue(Base64.decode(got.getString("Media_thumb"), Base64.DEFAULT).length > 0);
		row(list, 1).findViewById(R.id.control_btn).performClick();
		Intent play = shadowOf(chat).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/*", play.getType());
	}
}
