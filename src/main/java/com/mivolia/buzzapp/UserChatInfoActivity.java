/*
 * Shows a friend's profile, passed in as the serializable "friend" extra: photo, name, status,
 * phone and email. The phone and email buttons hand their values to the dialer and to a mail app.
 * In portrait the photo is sized as a square as wide as the screen. A scroll listener records how
 * much of the photo is still in view.
 */
package com.mivolia.buzzapp;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivolia.buzzapp.customviews.ParallaxScrollView;
import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.BuzzAppImageLoader;

public class UserChatInfoActivity extends BaseActivity {

	private ActionBar mActionBar;
	/**
	 * Loaded in onCreate from the default shared preferences.
	 */
	private SharedPreferences pref;
	private Intent intent;
	private Bundle extras;
	private Users friendUser;
	private BuzzAppImageLoader imageLoader;
	private Resources res;
	/**
	 * Top edge of the photo's visible area, updated on each scroll event.
	 */
	private int lastTopValue = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_chat_info);

		mActionBar = getActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayShowTitleEnabled(false);

		pref = PreferenceManager.getDefaultSharedPreferences(this);
		res = getResources();
		intent = getIntent();
		extras = intent.getExtras();
		imageLoader = new BuzzAppImageLoader(this);

		// friendUser is read later without any null check, so the "friend" extra is required.
		if (extras != null) {
			friendUser = (Users) extras.getSerializable("friend");
		}

		// get the dimensions of the phone screen
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		final int width = size.x;

		final ImageView imageView = (ImageView) findViewById(R.id.profile_pic);

		ViewGroup.LayoutParams params = imageView.getLayoutParams();

		// square profile image in portrait
		if (res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// A 1080 px wide screen gives a 1080 x 1080 image; in landscape the layout's own size
			// is kept.
			params.width = width;
			params.height = width;
		}

		imageView.setLayoutParams(params);

		// track the visible top of the profile image while scrolling
		final ParallaxScrollView scrollView = (ParallaxScrollView) findViewById(R.id.scrollView);
		scrollView
				.setOnScrollViewListener(new ParallaxScrollView.OnScrollViewListener() {

					@Override
					public void onScrollChanged(ParallaxScrollView v, int l,
							int t, int oldl, int oldt) {

						Rect scrollBounds = new Rect();
						// As the photo scrolls up out of view, the top of its visible rect grows
						// from 0 toward its height.
						imageView.getLocalVisibleRect(scrollBounds);
						if (lastTopValue != scrollBounds.top) {
							lastTopValue = scrollBounds.top;
						}
					}

					// Maps scroll distance linearly from 0..650 onto alpha 0..255. For example,
					// 325 gives 127.5, which truncates to 127; anything above 650 gives 255.
					private int getAlphaforActionBar(int scrollY) {
						int minDistanceToStartFading = 0;
						int maxDistanceToFade = 650;

						if (scrollY > maxDistanceToFade) {
							return 255;
						} else if (scrollY < minDistanceToStartFading) {
							return 0;
						} else {
							return (int) ((255.0 / maxDistanceToFade) * (scrollY + 0.0));
						}
					}

				});

		// set the image from his imagepath
		imageLoader.DisplayImage(friendUser.imagePath, imageView);

		// set the user name
		TextView txtName = (TextView) findViewById(R.id.txtName);
		txtName.setText(friendUser.fullName);

		// set status
		TextView txtStatusLabel = (TextView) findViewById(R.id.txtStatus);
		txtStatusLabel.setText(R.string.status);
		TextView txtStatusValue = (TextView) findViewById(R.id.txtStatusValue);
		txtStatusValue.setText(friendUser.status);

		// set phone
		TextView txtPhoneLabel = (TextView) findViewById(R.id.txtPhone);
		txtPhoneLabel.setText(R.string.phone);
		TextView txtPhoneValue = (TextView) findViewById(R.id.txtPhoneValue);
		txtPhoneValue.setText(friendUser.phone);
		findViewById(R.id.btnPhone).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// start dial intent
						Intent intentCall = new Intent(Intent.ACTION_DIAL);
						// ACTION_DIAL with a tel: URI opens the dialer with the number already
						// filled in, without placing the call.
						intentCall.setData(Uri.parse("tel:"
								+ friendUser.phone));
						startActivity(intentCall);
					}
				});

		// set email
		TextView txtEmailLabel = (TextView) findViewById(R.id.txtEmail);
		txtEmailLabel.setText(R.string.email);
		TextView txtEmailValue = (TextView) findViewById(R.id.txtEmailValue);
		txtEmailValue.setText(friendUser.email);
		findViewById(R.id.btnEmail).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// start Email intent
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						emailIntent.putExtra(Intent.EXTRA_EMAIL,
								new String[] { friendUser.email });
						// The message/rfc822 type limits the chooser to apps that handle email.
						emailIntent.setType("message/rfc822");
						startActivity(emailIntent);
					}
				});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; go back.
			onBackPressed();
			break;
		}
		// The default handling still runs after Home has been handled.
		return super.onOptionsItemSelected(item);
	}
}
