/*
 * Static helpers: JSON converters that read backend replies into the model classes, plus starters
 * for activities, the chat alert and the map. The converters use getString or getInt for keys a
 * record cannot do without, so a missing key throws JSONException to the caller. For the other
 * keys they use optString or optInt with a default, so absent optional fields become empty
 * strings, 0 or a fixed default. Flag fields arrive as text, and become true only on exactly "1".
 */
package com.mivolia.buzzapp.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;

import com.mivolia.buzzapp.NavigationActivity;
import com.mivolia.buzzapp.models.AdsBanner;
import com.mivolia.buzzapp.models.AdsPackage;
import com.mivolia.buzzapp.models.Countries;
import com.mivolia.buzzapp.models.DirectorySubscriptPackage;
import com.mivolia.buzzapp.models.MainCategory;
import com.mivolia.buzzapp.models.Albums;
import com.mivolia.buzzapp.models.Photo;
import com.mivolia.buzzapp.models.States;
import com.mivolia.buzzapp.models.Users;

import org.json.JSONException;
import org.json.JSONObject;

public class BuzzUtils {

	/** The menu screen; its result (1111) carries the chosen row as int "item_index". */
	public static void openNavigation(Activity activity) {
		// The caller's onActivityResult must match request code 1111 to read the chosen row.
		activity.startActivityForResult(new Intent(activity, NavigationActivity.class), 1111);
	}

	/** A user record of the backend (the users, Members and login replies). */
	public static Users jsonToUser(JSONObject json) throws JSONException {
		Users user = new Users();
		// User_ID is required: getInt throws when it is missing, and it also accepts numeric text
		// such as "42".
		user._ID = json.getInt("User_ID");
		user.username = json.optString("User_Name", "");
		user.email = json.optString("User_Email", "");
		user.password = json.optString("User_Password", "");
		user.fullName = json.optString("Name", "");
		user.phone = json.optString("MobileNo", "");
		user.status = json.optString("Status", "");
		user.imagePath = json.optString("Profile_Picture", "");
		// "none" in any letter case means no picture and is stored as "". BuzzAppImageLoader then
		// shows its stub for the empty URL.
		if (user.imagePath.equalsIgnoreCase("none"))
			user.imagePath = "";
		user.imageThumbPath = json.optString("Profile_Picture_Thumb", "");
		if (user.imageThumbPath.equalsIgnoreCase("none"))
			user.imageThumbPath = "";
		user._FBID = json.optString("Facebook_Id", "");
		// Only Register_Type "f" marks a Facebook user; any other value, or none, gives false.
		user.isFacebookUser = json.optString("Register_Type", "").equals("f");
		user.inviteStatus = json.optString("Invite_Status", "");
		user.senderUserId = json.optString("Sender_User_ID", "");
		// Only the exact text "1" sets a block flag; "0", "true" or a missing key give false.
		user.DidHeBlockedMe = json.optString("DidHeBlockedMe", "0").equals("1");
		user.DidIBlockedHim = json.optString("DidIBlockedHim", "0").equals("1");
		// Country and state are read from keys of this same flat object, not from nested objects.
		user.countries = jsonToCountry(json);
		user.state = jsonToState(json);
		user.joinStatus = json.optString("Joining_Status", "");
		user.groupJoinDate = json.optString("Join_Date_Time", "");
		user.groupLeftDate = json.optString("Left_Date_Time", "");
		user.groupRemovedBy = json.optString("Removed_By", "");
		return user;
	}

	public static Countries jsonToCountry(JSONObject json) throws JSONException {
		Countries country = new Countries();
		// Every key is optional, so an object without them yields a country of empty strings.
		country.ID = json.optString("Country_ID", "");
		country.countryName = json.optString("Country_Name", "");
		country.countryCode = json.optString("Country_Code", "");
		return country;
	}

	public static States jsonToState(JSONObject json) throws JSONException {
		States state = new States();
		state.ID = json.optString("State_ID", "");
		state.stateName = json.optString("State_Name", "");
		return state;
	}

	public static AdsBanner jsonToAdsBanner(JSONObject json) throws JSONException {
		AdsBanner banner = new AdsBanner();
		// Banner_ID, Banner_Image and Refresh_Rate are required. A missing one throws, and
		// AdsSubmitBannerTask reports that as a failed upload.
		banner._ID = json.getString("Banner_ID");
		banner.bannerImage = json.getString("Banner_Image");
		banner.bannerLink = json.optString("Banner_Link", "");
		banner.refreshRate = json.getInt("Refresh_Rate");
		// When there is no thumbnail, the full image path serves as the thumbnail.
		banner.bannerImageThumb = json.optString("Banner_Image_Thumb", banner.bannerImage);
		return banner;
	}

	/** The chat tone (pref chat_notification) and, unless turned off, a short vibration. */
	public static void playIncomingSound(Context context, SharedPreferences pref) {
		// The stored marker text DEFAULT_RINGTONE_URI selects the system notification sound; any
		// other value is parsed as a tone URI.
		String tone = pref.getString("chat_notification", "DEFAULT_RINGTONE_URI");
		Uri uri = tone.equals("DEFAULT_RINGTONE_URI") ? Settings.System.DEFAULT_NOTIFICATION_URI
				: Uri.parse(tone);
		Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
		// getRingtone can return null for an unusable URI; then only the vibration runs.
		if (ringtone != null)
			ringtone.play();
		// Vibration is on unless chat_vibrate is stored as false, and it lasts 300 ms.
		if (pref.getBoolean("chat_vibrate", true)) {
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null)
				vibrator.vibrate(300);
		}
	}

	/** Registers a received media file with the gallery. */
	public static void updateMedisStore(Context context, Uri uri, ContentValues values) {
		// Failures are logged and dropped, so the caller carries on when the insert fails.
		try {
			context.getContentResolver().insert(uri, values);
		} catch (Exception e) {
			L.e("MediaStore insert failed: " + e);
		}
	}

	/** A map app at "lat,lng", labelled with the address; the web map when no app takes it. */
	public static void openLocation(Context context, String latlng, String address) {
		// The address is encoded so spaces and reserved characters do not break the query. For
		// example, "1.5,2.5" and "Main St" give geo:1.5,2.5?q=1.5,2.5(Main%20St).
		Uri geo = Uri.parse("geo:" + latlng + "?q=" + latlng + "(" + Uri.encode(address) + ")");
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, geo));
		} catch (ActivityNotFoundException e) {
			// Only when no app handles geo: does the web map URL open. It carries just the
			// coordinates, without the label.
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://maps.google.com/maps?q=" + latlng)));
		}
	}

	/** An advertisement package of api_advertisement_package_list (with its order when bought). */
	public static AdsPackage getAdsfromJson(JSONObject json) throws JSONException {
		AdsPackage pack = new AdsPackage();
		// Package_ID is the only required key. Missing integers become 0 through optInt.
		pack.Package_ID = json.getString("Package_ID");
		pack.title = json.optString("Title", "");
		pack.description = json.optString("Description", "");
		pack.price = json.optString("Price", "");
		pack.package_type = json.optInt("Package_Type");
		pack.package_value = json.optString("Package_Value", "");
		pack.package_term = json.optString("Package_Term", "");
		pack.duration_value = json.optString("Duration_Value", "");
		pack.Package_Order_ID = json.optString("Package_Order_ID", "");
		pack.Purchased_Date_Time = json.optString("Purchased_Date_Time", "");
		pack.expired_date = json.optString("Expired_Date", "");
		pack.payLink = json.optString("Payment_Link", "");
		pack.isUsed = json.optString("isUsed", "0").equals("1");
		pack.available_banners = json.optInt("Available_Banners");
		pack.max_allowed_banners = json.optInt("Max_Allowed_Banners");
		return pack;
	}
	/** A directory category {id, title}; an id "12.3" is category "12" with sub-categories. */
	public static MainCategory jsonToDirectoryCategory(JSONObject json) throws JSONException {
		MainCategory category = new MainCategory();
		category.ID = json.getString("id");
		category.title = json.getString("title");
		// Only the text before the first dot is kept, so "12.3.4" gives "12". An ID without a dot
		// leaves hasSubCategory at its default.
		if (category.ID.contains(".")) {
			category.ID = category.ID.substring(0, category.ID.indexOf("."));
			category.hasSubCategory = true;
		}
		return category;
	}

	/** A classifieds category, in the same form as a directory category. */
	public static MainCategory jsonToClassifiedCategory(JSONObject json) throws JSONException {
		// Shares the directory parser, so both category kinds follow the same dot rule and require
		// both id and title.
		return jsonToDirectoryCategory(json);
	}

	/** A subscription package {id, name, price, description, active, featured, follow}. */
	public static DirectorySubscriptPackage jsonToSubscriptPackage(JSONObject json) throws JSONException {
		DirectorySubscriptPackage pack = new DirectorySubscriptPackage();
		// id, name and price are required; the other keys default to empty text.
		pack.ID = json.getString("id");
		pack.name = json.getString("name");
		pack.price = json.getString("price");
		pack.description = json.optString("description", "");
		pack.active = json.optString("active", "");
		pack.featured = json.optString("featured", "");
		pack.follow = json.optString("follow", "");
		return pack;
	}

	/** A directory location {id, name}; an id "12.3" is location "12" with states. */
	public static Countries jsonToDirectoryCountry(JSONObject json) throws JSONException {
		Countries country = new Countries();
		country.ID = json.getString("id");
		country.countryName = json.getString("name");
		// Same dot rule as the categories, but it sets hasLocation; a plain id leaves that flag
		// unchanged.
		if (country.ID.contains(".")) {
			country.ID = country.ID.substring(0, country.ID.indexOf("."));
			country.hasLocation = true;
		}
		return country;
	}

	/** A classifieds location {id, title}; an id "12.3" is location "12" with sub-locations. */
	public static Countries jsonToClassifiedCountry(JSONObject json) throws JSONException {
		Countries country = new Countries();
		country.ID = json.getString("id");
		// Differs from jsonToDirectoryCountry only in taking the name from title.
		country.countryName = json.getString("title");
		if (country.ID.contains(".")) {
			country.ID = country.ID.substring(0, country.ID.indexOf("."));
			country.hasLocation = true;
		}
		return country;
	}

	/** An album as the album lists send it. */
	public static Albums jsonToAlbum(JSONObject json) throws JSONException {
		Albums album = new Albums();
		album.ID = json.getString("Album_ID");
		album.title = json.optString("Title", "");
		// isPrivate is true only for "1"; Total_Photos defaults to 0 when missing.
		album.isPrivate = json.optString("isPrivate", "0").equals("1");
		album.coverPath = json.optString("Cover_Photo", "");
		album.coverThumbPath = json.optString("Cover_Photo_Thumb", "");
		album.counter = json.optInt("Total_Photos", 0);
		return album;
	}

	/** A friend's album, with its owner. */
	public static Albums jsonToAlbum(JSONObject json, Users owner) throws JSONException {
		// Parses the album first, then stamps it with the owner's id and full name.
		Albums album = jsonToAlbum(json);
		album.friendID = owner._ID;
		album.friendName = owner.fullName;
		return album;
	}

	public static Photo jsonToPhoto(JSONObject json) throws JSONException {
		Photo photo = new Photo();
		photo.ID = json.getString("Photo_ID");
		photo.imagePath = json.optString("Photo", "");
		photo.imageThumbPath = json.optString("Photo_Thumb", "");
		// Photo_ID is required; isCover is true only for "1".
		photo.isCover = json.optString("isCover", "0").equals("1");
		return photo;
	}
}
