/*
 * Static helpers shared by the app's screens, serving three jobs: starting other screens and
 * system pickers, reading or copying device media and files, and small conversions for display.
 * The picker methods start activities for a result under fixed request codes (1001 camera photo,
 * 1002 gallery, 1003 video, 1007 any file, 2001 crop), so the calling activity's onActivityResult
 * must test those same numbers. Those results are then usually turned into local paths or details
 * through copyFile, getVideoDetails, onGetPath or the crop screen. storeLoginDetails and
 * getUserFromPref share one set of SharedPreferences keys and must change together. openScreen
 * maps the MENU_ constants, which follow the menu's row order, to screens. No state is held
 * between calls.
 */
package com.mivolia.buzzapp.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.mivolia.buzzapp.AdsBannerListActivity;
import com.mivolia.buzzapp.AdsPackageListActivity;
import com.mivolia.buzzapp.AlbumsActivity;
import com.mivolia.buzzapp.ChatListActivity;
import com.mivolia.buzzapp.ChatRoomsListActivity;
import com.mivolia.buzzapp.DirectoriesActivity;
import com.mivolia.buzzapp.ClassifiedActivity;
import com.mivolia.buzzapp.ExitActivity;
import com.mivolia.buzzapp.FriendsListActivity;
import com.mivolia.buzzapp.RequestListActivity;
import com.mivolia.buzzapp.SearchActivity;
import com.mivolia.buzzapp.GroupRecentChatActivity;
import com.mivolia.buzzapp.PickGalleryActivity;
import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.StorageActivity;
import com.mivolia.buzzapp.UpdateProfileActivity;
import com.mivolia.buzzapp.UsersListActivity;
import com.mivolia.buzzapp.models.PickGalleryMediaItem;
import com.mivolia.buzzapp.models.Users;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;

public class Utility {

	/** Rows of the menu screen (R.array.SLIDE_MENU_OPTION), in order. */
	public static final int MENU_CHATS = 0;
	public static final int MENU_GROUPS = 1;
	public static final int MENU_CHAT_ROOMS = 2;
	public static final int MENU_FRIENDS = 3;
	public static final int MENU_REQUESTS = 4;
	public static final int MENU_SEARCH = 5;
	public static final int MENU_FIND_PEOPLE = 6;
	public static final int MENU_PROFILE = 7;
	public static final int MENU_ALBUMS = 8;
	public static final int MENU_CLASSIFIEDS = 9;
	public static final int MENU_DIRECTORIES = 10;
	public static final int MENU_ADS_PACKAGES = 11;
	public static final int MENU_BANNERS = 12;
	public static final int MENU_STORAGE = 13;
	public static final int MENU_VIDEO_CHAT = 14;
	public static final int MENU_EXIT = 15;

	/**
	 * Every occurrence of this character in a Spannable passed to emotifySpannable is drawn as the
	 * given icon.
	 */
	private static final char EMOJI_ICON_CHAR = '\ue00e';

	/**
	 * Prefers the app-specific external files folder and falls back to internal storage when
	 * getExternalFilesDir returns null (external storage unavailable). The app-named subfolder is
	 * created on demand, and the exception is thrown only when it neither exists nor can be made.
	 */
	public static File createAppDirectory(Context context) throws Exception {
		File base = context.getExternalFilesDir(null);
		if (base == null)
			base = context.getFilesDir();
		File dir = new File(base, context.getString(R.string.app_name));
		if (!dir.exists() && !dir.mkdirs())
			throw new Exception("Unable to create " + dir.getAbsolutePath());
		return dir;
	}

	/**
	 * The .nomedia file makes media scanners skip the folder. createNewFile returns false without
	 * error when the file already exists, so calling this again leaves it in place.
	 */
	public static void createNoMediaFile(File dir) throws IOException {
		new File(dir, ".nomedia").createNewFile();
	}

	/**
	 * True only when shared storage is mounted read-write; MEDIA_MOUNTED_READ_ONLY counts as
	 * false.
	 */
	public static boolean isExternalStorage(Context context) {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * An empty stored language leaves the system locale as it is. Otherwise the configuration
	 * object is changed in place and pushed back, which only affects resources loaded after this
	 * call, so it must run before a screen inflates its views.
	 */
	public static void setLanguage(Resources res, SharedPreferences pref) {
		String language = pref.getString("language", "");
		if (language.isEmpty())
			return;
		Configuration config = res.getConfiguration();
		config.locale = new Locale(language);
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	/**
	 * Writes the keys getUserFromPref reads back, plus confirm_code. user.countries and user.state
	 * must be non-null, or this throws before commit and nothing is saved. commit writes
	 * synchronously, so the values are stored when it returns.
	 */
	public static void storeLoginDetails(Users user, SharedPreferences pref) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("user_id", user._ID);
		editor.putString("username", user.username);
		editor.putString("password", user.password);
		editor.putString("name", user.fullName);
		editor.putString("status", user.status);
		editor.putString("imagepath", user.imagePath);
		editor.putString("imagepath_thumb", user.imageThumbPath);
		editor.putString("confirm_code", user.confirmCode);
		editor.putBoolean("isVerified", user.isVerified);
		editor.putBoolean("isFacebook", user.isFacebookUser);
		editor.putString("email", user.email);
		editor.putString("phone", user.phone);
		editor.putString("country", user.countries.countryName);
		editor.putString("state", user.state.stateName);
		editor.commit();
	}

	public static void openScreen(Activity activity, int index) {
		Intent intent;
		// index must be one of the MENU_ constants; any other value returns without starting
		// anything. Most entries add FLAG_ACTIVITY_CLEAR_TOP so an instance already in the back
		// stack is brought forward with the screens above it closed, instead of stacking a second
		// copy. The two ads screens and video chat are stacked normally.
		switch (index) {
		case MENU_CHATS:
			intent = new Intent(activity, ChatListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		case MENU_GROUPS:
			intent = new Intent(activity, GroupRecentChatActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		case MENU_STORAGE:
			intent = new Intent(activity, StorageActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		case MENU_CHAT_ROOMS:
			intent = new Intent(activity, ChatRoomsListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		case MENU_FRIENDS:
			intent = new Intent(activity, FriendsListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		case MENU_REQUESTS:
			intent = new Intent(activity, RequestListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		case MENU_SEARCH:
			intent = new Intent(activity, SearchActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		case MENU_ADS_PACKAGES:
			intent = new Intent(activity, AdsPackageListActivity.class);
			break;
		case MENU_BANNERS:
			intent = new Intent(activity, AdsBannerListActivity.class);
			break;
		case MENU_DIRECTORIES:
			intent = new Intent(activity, DirectoriesActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		case MENU_CLASSIFIEDS:
			intent = new Intent(activity, ClassifiedActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		case MENU_FIND_PEOPLE:
			intent = new Intent(activity, UsersListActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		case MENU_PROFILE:
			intent = new Intent(activity, UpdateProfileActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		case MENU_ALBUMS:
			intent = new Intent(activity, AlbumsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		// Video chat opens the same friends list as MENU_FRIENDS. It differs only by the
		// isDirectCall extra and by not clearing the screens above.
		case MENU_VIDEO_CHAT:
			intent = new Intent(activity, FriendsListActivity.class);
			intent.putExtra("isDirectCall", true);
			break;
		// Exit clears the whole task and starts ExitActivity as the root of a new one, so back has
		// no earlier screen to return to.
		case MENU_EXIT:
			intent = new Intent(activity, ExitActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
			break;
		default:
			return;
		}
		activity.startActivity(intent);
	}

	/**
	 * False when there is no connectivity service, no active network, or an active network that is
	 * not yet connected.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Returns exactly what isNetworkAvailable returns.
	 */
	public static boolean haveNetworkConnection(Context context) {
		return isNetworkAvailable(context);
	}

	/**
	 * Matches by fully qualified class name against every running service the system reports. On
	 * newer Android versions getRunningServices lists only the caller's own services, which still
	 * covers this app's services.
	 */
	public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName()))
				return true;
		}
		return false;
	}

	/**
	 * The text is read as a UTC timestamp, not in the device zone, and the result is epoch
	 * milliseconds. null, or text not starting in yyyy-MM-dd HH:mm:ss form, throws inside parse
	 * and yields 0, so callers cannot tell a bad value from the epoch itself.
	 */
	public static long getUniversalTimestamp(String time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return sdf.parse(time).getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * null gives false instead of throwing.
	 */
	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/** Phone numbers of the device contacts, comma separated, each once. */
	public static String readContacts(Context context) throws JSONException {
		// LinkedHashSet drops repeats while keeping the order the contacts came in, so a number
		// saved under two contacts appears once.
		Set<String> numbers = new LinkedHashSet<String>();
		Cursor c = context.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER },
				null, null, null);
		// A null cursor yields an empty string.
		if (c != null) {
			while (c.moveToNext()) {
				String number = c.getString(0);
				if (number != null) {
					// Everything but digits and a plus sign is stripped, e.g. "(012) 34-56"
					// becomes "0123456". Entries left empty are skipped.
					number = number.replaceAll("[^0-9+]", "");
					if (!number.isEmpty())
						numbers.add(number);
				}
			}
			c.close();
		}
		StringBuilder sb = new StringBuilder();
		for (String number : numbers) {
			// The comma goes before every number but the first, so there is no trailing separator.
			if (sb.length() > 0)
				sb.append(',');
			sb.append(number);
		}
		return sb.toString();
	}

	/**
	 * The OK button has no listener, so it only dismisses. The context must be an Activity,
	 * because a dialog needs a window to attach to.
	 */
	public static void showWarningDialog(Context context, String message) {
		new AlertDialog.Builder(context).setTitle(R.string.warning)
				.setMessage(message).setPositiveButton(R.string.ok, null)
				.create().show();
	}

	/**
	 * With nothing focused, the window's decor view still supplies the window token the input
	 * manager needs.
	 */
	public static void hideKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view == null)
			view = activity.getWindow().getDecorView();
		hideKeyboard(activity, view);
	}

	/**
	 * A view not attached to a window has a null token, and then the keyboard is left as it is.
	 */
	public static void hideKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Focus is requested first because the keyboard is shown for the view that currently takes
	 * input; a view that cannot take focus gets no keyboard.
	 */
	public static void openKeyboard(Context context, View view) {
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	// ---- picking and capturing media

	/** PickGalleryActivity for up to max items; result 1002 with "buzzmedialist". */
	public static void chooseMultipeImages(Activity activity, int max, boolean isImageOnly) {
		// Uses the same request code as openGallery, so a screen using both must tell the results
		// apart by their extras.
		Intent intent = new Intent(activity, PickGalleryActivity.class);
		intent.putExtra("appname", activity.getString(R.string.app_name));
		intent.putExtra("isMultiple", true);
		intent.putExtra("max_select", max);
		intent.putExtra("isImageOnly", isImageOnly);
		activity.startActivityForResult(intent, 1002);
	}

	/** PickGalleryActivity for one image; result 1002 with "path". */
	public static void openGallery(Activity activity) {
		// Leaving out isMultiple makes the picker return a single "path" instead of a list.
		Intent intent = new Intent(activity, PickGalleryActivity.class);
		intent.putExtra("appname", activity.getString(R.string.app_name));
		intent.putExtra("isImageOnly", true);
		activity.startActivityForResult(intent, 1002);
	}

	/** Camera writing to a new file; the returned Uri names that file. Result 1001. */
	public static Uri openCamera(Activity activity) {
		// The photo goes to the app's own pictures folder, or internal files when external storage
		// is unavailable. The name comes from the current time, so the caller must keep the
		// returned Uri to find the photo when result 1001 arrives.
		File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null)
			dir = activity.getFilesDir();
		dir.mkdirs();
		Uri uri = Uri.fromFile(new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg"));
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		activity.startActivityForResult(intent, 1001);
		return uri;
	}

	public static void openCameraVideo(Activity activity) {
		// No output location is given, so the recorder chooses one; the recording's Uri comes back
		// in the result intent's data, which getVideoDetails reads.
		activity.startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), 1003);
	}

	public static void chooseFile(Activity activity) {
		// Accepts any type that providers can open as a stream; result 1007 carries a Uri that
		// onGetPath turns into a local path.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		activity.startActivityForResult(intent, 1007);
	}

	/** The square crop screen; result 2001 with the cropped file's "image-path". */
	public static void startCropImage(Activity activity, String path) {
		// No aspect extras are set here, unlike startAdCropImage.
		Intent intent = new Intent(activity, CropImage.class);
		intent.putExtra(CropImage.IMAGE_PATH, path);
		activity.startActivityForResult(intent, 2001);
	}

	/** Copies a picked image into the app folder; "" when it fails. */
	public static String copyFile(Context context, String path) {
		try {
			// createAppDirectory can throw. The method then returns "" like any other copy
			// failure, so callers must check for the empty string, not for null.
			File dir = new File(createAppDirectory(context), "media/images");
			dir.mkdirs();
			// The timestamp name keeps the source's extension, lower-cased by fileExt: a picked
			// a.JPG becomes IMG_<millis>.jpg.
			File dest = new File(dir, "IMG_" + System.currentTimeMillis() + fileExt(path));
			FileUtils.copyFile(new File(path), dest);
			return dest.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/** Details of a recorded or picked video, or null when they cannot be read. */
	public static PickGalleryMediaItem getVideoDetails(Context context, Uri uri) {
		if (uri == null)
			return null;
		PickGalleryMediaItem item = new PickGalleryMediaItem();
		item.isImage = false;
		// A file Uri is read straight from disk. size is the byte count as text and date is the
		// last-modified time; duration and the bucket fields stay unset.
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			File f = new File(uri.getPath());
			if (!f.exists())
				return null;
			item.path = f.getAbsolutePath();
			item.title = f.getName();
			item.size = String.valueOf(f.length());
			item.date = f.lastModified();
			return item;
		}
		Cursor c = null;
		try {
			// Any other Uri is queried as a media row with all columns. Without a DATA path the
			// item gives callers nothing to open, so null is returned.
			c = context.getContentResolver().query(uri, null, null, null, null);
			if (c == null || !c.moveToFirst())
				return null;
			item.path = column(c, MediaStore.Video.Media.DATA);
			if (item.path == null)
				return null;
			// _ID and DATE_TAKEN are parsed only when present. A non-numeric value throws
			// NumberFormatException, which the catch turns into null.
			String id = column(c, MediaStore.Video.Media._ID);
			if (id != null)
				item._ID = Long.parseLong(id);
			String date = column(c, MediaStore.Video.Media.DATE_TAKEN);
			if (date != null)
				item.date = Long.parseLong(date);
			item.title = column(c, MediaStore.Video.Media.TITLE);
			item.size = column(c, MediaStore.Video.Media.SIZE);
			item.duration = column(c, MediaStore.Video.Media.DURATION);
			item.bucketID = column(c, MediaStore.Video.Media.BUCKET_ID);
			item.bucketName = column(c, MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
			return item;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// The cursor is closed on every path out, including the early returns inside the try.
			if (c != null)
				c.close();
		}
	}

	/**
	 * An absent column (index -1) gives null instead of an exception, so providers that lack some
	 * media columns still work.
	 */
	private static String column(Cursor c, String name) {
		int index = c.getColumnIndex(name);
		return index < 0 ? null : c.getString(index);
	}

	/** A readable local path for a picked document; "" when there is none. */
	public static String onGetPath(Context context, Uri uri) {
		if (uri == null)
			return "";
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			File f = new File(uri.getPath());
			// A file Uri whose file is missing gives "", the same as any other failure.
			return f.exists() ? f.getAbsolutePath() : "";
		}
		ContentResolver resolver = context.getContentResolver();
		Cursor c = null;
		try {
			c = resolver.query(uri, null, null, null, null);
			if (c == null || !c.moveToFirst())
				return "";
			// An existing DATA path is used directly. A provider that gives no such path, or a
			// path that does not exist here, falls through to copying the stream.
			String path = column(c, MediaStore.MediaColumns.DATA);
			if (path != null && new File(path).exists())
				return path;
			// The copy keeps the display name so the extension survives for getMimeType; without a
			// name, a time-based one is used. A later document with the same name replaces the
			// earlier copy in the cache folder.
			String name = column(c, OpenableColumns.DISPLAY_NAME);
			if (name == null)
				name = "document_" + System.currentTimeMillis();
			File dest = new File(context.getCacheDir(), name);
			FileUtils.copyInputStreamToFile(resolver.openInputStream(uri), dest);
			return dest.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (c != null)
				c.close();
		}
	}

	// ---- files and media

	/** The extension of a path or URL with its dot, or "". */
	public static String fileExt(String url) {
		if (url == null)
			return "";
		// The query part is cut first, so "a/b.JPG?w=1" gives ".jpg".
		int query = url.indexOf('?');
		if (query >= 0)
			url = url.substring(0, query);
		int dot = url.lastIndexOf('.');
		// A dot before the last slash belongs to a folder, so "dir.v2/readme" gives "". A name
		// ending in a dot gives ".".
		if (dot < 0 || dot < url.lastIndexOf('/'))
			return "";
		return url.substring(dot).toLowerCase(Locale.US);
	}

	/** Mime type from the file extension, or null when it is unknown. */
	public static String getMimeType(String path) {
		String ext = fileExt(path);
		if (ext.isEmpty())
			return null;
		// MimeTypeMap takes the extension without its dot.
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.substring(1));
	}

	public static String getSize(long size) {
		// Zero and negative sizes both read "0 B"; this also keeps log10 away from zero.
		if (size <= 0)
			return "0 B";
		String[] units = { "B", "KB", "MB", "GB" };
		// The unit is how many whole powers of 1024 fit, capped at GB. 1536 gives 1.06, so unit 1
		// and "1.5 KB"; 1023 stays "1,023 B"; a terabyte or more is still shown in GB.
		int unit = Math.min(units.length - 1, (int) (Math.log10(size) / Math.log10(1024)));
		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, unit)) + " " + units[unit];
	}

	/** Number of thumbnails an in-memory cache may hold: an eighth of the heap in 200x200 bitmaps. */
	public static int cacheSize() {
		// Example: a 256 MB heap gives 268435456 / 8 / 160000 = 209 thumbnails. The floor of 10
		// applies only to heaps below about 12.8 MB.
		long bytesPerThumb = 200 * 200 * 4;
		return (int) Math.max(10, Runtime.getRuntime().maxMemory() / 8 / bytesPerThumb);
	}

	public static void playVideo(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "video/*");
		context.startActivity(intent);
	}

	public static void openDocument(Activity activity, String path) {
		String type = getMimeType(path);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), type == null ? "*/*" : type);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, R.string.invalid_file_or_file_not_found,
					Toast.LENGTH_SHORT).show();
		}
	}

	/** Shows each emoji character the drawable stands for as that drawable. */
	public static void emotifySpannable(Spannable spannable, Drawable icon) {
		String text = spannable.toString();
		// Each occurrence gets its own one-character ImageSpan. The search resumes at i + 1, so
		// adjacent occurrences are all replaced. Every span shares the one Drawable, whose bounds
		// decide the drawn size, so the caller must set them beforehand.
		for (int i = text.indexOf(EMOJI_ICON_CHAR); i >= 0; i = text.indexOf(EMOJI_ICON_CHAR, i + 1)) {
			spannable.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), i, i + 1,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	public static String milliSecondsToTimer(long millis) {
		// Example: 3725000 ms is 1 h, 2 min, 5 s and prints "1:02:05", while 65000 ms prints
		// "1:05". The remainders keep minutes and seconds below 60, and minutes are not
		// zero-padded when there are no hours.
		long hours = millis / 3600000;
		long minutes = (millis % 3600000) / 60000;
		long seconds = (millis % 60000) / 1000;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}

	// ---- bitmaps

	/** Largest power of two that keeps the decoded image at least reqWidth x reqHeight. */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		int halfHeight = options.outHeight / 2;
		int halfWidth = options.outWidth / 2;
		// Halving first keeps the result from undershooting. For 1600x1200 and 200x200, the halves
		// 800x600 pass at 1 and 2; at 4 they become 200x150 and fail, so 4 is returned and the
		// image decodes at 400x300. An image smaller than twice the request on either side gets 1.
		while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth)
			inSampleSize *= 2;
		return inSampleSize;
	}

	/** Decode options that scale the image at path down to thumbnail size. */
	public static BitmapFactory.Options getScaledOption(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode only fills outWidth and outHeight, with no pixels allocated. Clearing
		// the flag afterwards makes the caller's decode with these options return a real bitmap.
		// An unreadable file leaves the sizes unusable and the sample size at 1.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateInSampleSize(options, 200, 200);
		options.inJustDecodeBounds = false;
		return options;
	}

	/** Box blur of the given radius, applied in place to a mutable bitmap. */
	public static Bitmap blur(Context context, Bitmap bitmap, int radius) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		int[] tmp = new int[w * h];
		// A horizontal pass runs from pixels into tmp, then a vertical pass runs back into pixels.
		// Together they give a square box of 2 * radius + 1 pixels per side, narrower at the
		// edges. setPixels needs a mutable bitmap, and the same object is returned.
		boxBlur(pixels, tmp, w, h, radius, 1, w);
		boxBlur(tmp, pixels, h, w, radius, w, 1);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * Averages each line of src along one axis into dst. len is the line length, lines the
	 * number of lines, step the index distance between neighbours on a line and lineStep
	 * between the starts of two lines.
	 */
	private static void boxBlur(int[] src, int[] dst, int len, int lines, int radius, int step,
			int lineStep) {
		// Each line keeps a running sum over a sliding window, so the cost does not grow with
		// radius.
		for (int line = 0; line < lines; line++) {
			int start = line * lineStep;
			int a = 0, r = 0, g = 0, b = 0, count = 0;
			// The window starts as pixels 0..radius, clipped to the line; its sum is the one for
			// output 0.
			for (int i = 0; i <= Math.min(radius, len - 1); i++) {
				int p = src[start + i * step];
				// Packed ARGB is split into channels. Alpha uses >>> so it is not sign-extended.
				a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
				count++;
			}
			// Each step writes the current average, then drops the pixel radius behind and adds
			// the one radius + 1 ahead. With radius 2 and len 5 the windows are 0..2, 0..3, 0..4,
			// 1..4 and 2..4, so edge pixels average fewer neighbours instead of reading past the
			// line.
			for (int i = 0; i < len; i++) {
				// Integer division truncates each average, and every quotient stays within 0..255,
				// so the channels do not overlap when packed.
				dst[start + i * step] = ((a / count) << 24) | ((r / count) << 16)
						| ((g / count) << 8) | (b / count);
				int out = i - radius;
				if (out >= 0) {
					int p = src[start + out * step];
					a -= p >>> 24; r -= (p >> 16) & 0xff; g -= (p >> 8) & 0xff; b -= p & 0xff;
					count--;
				}
				int in = i + radius + 1;
				if (in < len) {
					int p = src[start + in * step];
					a += p >>> 24; r += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
					count++;
				}
			}
		}
	}

	/** The crop screen at banner shape (500 x 75, landscape); result 2001 with "image-path". */
	public static void startAdCropImage(Activity activity, String path) {
		// Uses the same request code 2001 and result key as startCropImage, so one
		// onActivityResult branch serves both.
		Intent intent = new Intent(activity, CropImage.class);
		intent.putExtra(CropImage.IMAGE_PATH, path);
		intent.putExtra(CropImage.ASPECT_X, 500);
		intent.putExtra(CropImage.ASPECT_Y, 75);
		activity.startActivityForResult(intent, 2001);
	}

	/** The signed-in user as storeLoginDetails kept it (and as the profile screen changed it since). */
	public static Users getUserFromPref(SharedPreferences pref) {
		Users user = new Users();
		// Missing keys give 0, "" or false, so a signed-out state reads as user id 0 rather than
		// as null.
		user._ID = pref.getInt("user_id", 0);
		user.username = pref.getString("username", "");
		user.password = pref.getString("password", "");
		user.fullName = pref.getString("name", "");
		user.status = pref.getString("status", "");
		user.imagePath = pref.getString("imagepath", "");
		user.imageThumbPath = pref.getString("imagepath_thumb", "");
		user.isVerified = pref.getBoolean("isVerified", false);
		user.isFacebookUser = pref.getBoolean("isFacebook", false);
		user.email = pref.getString("email", "");
		user.phone = pref.getString("phone", "");
		// Writes into nested objects, so this relies on a new Users already holding countries and
		// state.
		user.countries.countryName = pref.getString("country", "");
		user.state.stateName = pref.getString("state", "");
		return user;
	}
}
