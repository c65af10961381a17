/*
 * Runs the flow for adding an ad banner inside one fragment container. It first shows the
 * purchased-pack list, which is not on the back stack. onShowAddBannerScreen then adds the banner
 * form on top and keeps a reference used for back navigation and image preview. Camera (1001),
 * gallery (1002) and crop (2001) results arrive in onActivityResult, where a cropped image is
 * checked for size and shape before it is previewed in the form. The form reports submission
 * through OnSubmitAdsBannerListener, and success returns the banner to the caller.
 */
package com.mivolia.buzzapp;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mivolia.buzzapp.fragment.AdsAddBannerFragment;
import com.mivolia.buzzapp.fragment.AdsPurchasedPackListFragment;
import com.mivolia.buzzapp.listeners.OnSubmitAdsBannerListener;
import com.mivolia.buzzapp.models.AdsBanner;
import com.mivolia.buzzapp.models.AdsPackage;
import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.Utility;

import java.util.ArrayList;

public class AdsAddBannerActivity extends BaseActivity implements
										OnSubmitAdsBannerListener {

	private SharedPreferences pref;
	private Resources res;
	private ActionBar actionBar;

	private Users user;
	private Uri captureUri;
	/**
	 * True only after the latest cropped image passed the size and orientation checks.
	 */
	private boolean isPhoto;
	private String selectedImagePath;
	private TextView titleView;	
	/**
	 * Null until onShowAddBannerScreen runs; onBackPressed and showPreviewImage read it.
	 */
	AdsAddBannerFragment adsAddFragment;

	public AdsAddBannerActivity() {}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ads_add_banner);
		res = getResources();
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		actionBar = getActionBar();
		if (actionBar != null) {
			View actionView = LayoutInflater.from(this).inflate(R.layout.actionbar, null);
			titleView = (TextView) actionView.findViewById(R.id.title);			
			ActionBar.LayoutParams lp = new ActionBar.LayoutParams( 
							ActionBar.LayoutParams.MATCH_PARENT,
				            ActionBar.LayoutParams.WRAP_CONTENT);
			actionBar.setCustomView(actionView, lp);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}
		ScrollView scrollView = (ScrollView) findViewById(R.id.bg_logo_scroll_container);
		scrollView.setEnabled(false);
		// The pack list is added without a back stack entry, so it is the screen left after the
		// form is popped.
		loadMyPack();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Language is applied before setViewResource, so both titles use the chosen language.
		Utility.setLanguage(res, pref);
		setViewResource();
	}

	private void setViewResource() {
		actionBar.setTitle(R.string.ads_add_banner);
		titleView.setText(R.string.ads_add_banner);
	}

	@Override
	public void onBackPressed() {
		FragmentManager manager = getSupportFragmentManager();		
		// With an empty back stack, only the pack list is shown and back finishes normally.
		// Otherwise back first walks the form's flipper toward its first page, then pops the form.
		if (manager.getBackStackEntryCount() == 0) {
			super.onBackPressed();
		} else {
			if (adsAddFragment != null) {
				if (adsAddFragment.flipper.getDisplayedChild() > 0) {
					adsAddFragment.showPrevious();
				} else {
					manager.popBackStack();
				}
			}
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
		// 1001: camera capture, 1002: gallery pick, 2001: cropped image
		if (requestCode == 1001 
				&& resultCode == RESULT_OK) {
			// Notifies observers of the capture URI that its content changed, before the file path
			// is read from it.
			getContentResolver().notifyChange(captureUri, null);
			selectedImagePath = captureUri.getPath();
			if (!selectedImagePath.isEmpty()) {				
				Utility.startAdCropImage(getContext(), selectedImagePath);
			} else {
				showErrMsg("Unable to create crop image");
			}
		} else if (requestCode == 1002 
				&& resultCode == RESULT_OK) {			
			selectedImagePath = data.getExtras().getString("path");
			// The picked file is copied first and the crop starts on the copy; an empty returned
			// path is treated as failure.
			selectedImagePath = Utility.copyFile(getContext(), selectedImagePath);
			if (!selectedImagePath.isEmpty()) {
				Utility.startAdCropImage(getContext(), selectedImagePath);
			} else {
				showErrMsg(getString(R.string.unable_to_create_crop_image));
			}
		} else if (2001 == requestCode 
					&& resultCode == RESULT_OK) {
			selectedImagePath = data.getStringExtra("image-path");
			if (selectedImagePath != null) {
				isPhoto = false;
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// With inJustDecodeBounds set, decodeFile only fills opts with width and height
				// and decodes no pixels.
				opts.inJustDecodeBounds = true;				
				// For example, 800x100 passes and 400x300 fails the size check. 600x800 passes
				// size but is rejected as portrait. A square 500x500 is accepted, since only
				// height greater than width is refused.
				BitmapFactory.decodeFile(selectedImagePath, opts);
				// Banner must be at least 500x75 and in landscape orientation
				if (!(opts.outWidth >= 500 && 
						opts.outHeight >= 75)) {
					showMessage(getString(R.string.invalid_image_size_for_banner));
				} else if (opts.outHeight > opts.outWidth) {
					showMessage(getString(R.string.invalid_image_for_banner_only_land_support));
				} else {
					isPhoto = true;
					showPreviewImage();
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Routes the up button through onBackPressed, so it steps back the same way as the
			// back key.
			onBackPressed();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showPreviewImage() {
		// Needs adsAddFragment set, which holds once the form screen has been shown.
		adsAddFragment.showPreviewImage(selectedImagePath);
		
	}

	private void loadMyPack() {
		AdsPurchasedPackListFragment fragment = new AdsPurchasedPackListFragment();
		FragmentManager manager = getSupportFragmentManager();		
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.add(R.id.fragment_container, fragment);
		transaction.commit();
	}

	private AdsAddBannerActivity getContext() {
		return this;
	}

	public void onShowAddBannerScreen(AdsPackage adsPackage, 
							ArrayList<AdsPackage> packList, int selectIndex) {
		adsAddFragment = AdsAddBannerFragment.getInstance(adsPackage, packList, selectIndex); 
		FragmentManager manager = getSupportFragmentManager();		
		FragmentTransaction transaction = manager.beginTransaction();
		// Added rather than replaced, so the pack list stays underneath; the back stack entry lets
		// popBackStack remove just the form.
		transaction.add(R.id.fragment_container, adsAddFragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	public void onSubmittedLink(AdsBanner banner) {
		showSuccessMessage(banner);		
	}

	@Override
	public void onFailed(String msg) {
		showMessage(msg);
	}
	
	public void showSuccessMessage(final AdsBanner banner) {
		new AlertDialog.Builder(getContext()).setMessage(getString(R.string.banner_uploaded_msg))
											.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													Intent data = new Intent();
													// The banner goes back to the caller under the
													// "banner" extra with RESULT_OK, then the activity
													// finishes.
													data.putExtra("banner", banner);
													setResult(RESULT_OK, data);
													finish();
												}
											}).create().show();
	}
	
	public void showMessage(String string) {
		new AlertDialog.Builder(getContext()).setMessage(string)													
												.setPositiveButton(R.string.ok, null).create().show();
	}
	
	private void showErrMsg(String message) {
		new AlertDialog.Builder(getContext()).setMessage(message)
											.setPositiveButton(android.R.string.ok, null).create().show();
	}

}
