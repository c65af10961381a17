/*
 * Shows the photo-album screen: a custom action bar with a navigation button and a create button,
 * a ViewPager of album pages with a title indicator, and a bottom ad view. Creating an album takes
 * one of two paths. On tablets an in-place dialog collects a title and a privacy flag and runs
 * CreateAlbumTask, and the outcome arrives through onCreatedAlbum or onFailed. On other devices
 * CreateAlbumActivity is started for a result, and the album comes back in onActivityResult. Both
 * paths hand the new album to the adapter through updateMyAlbumWithNew.
 */
package com.mivolia.buzzapp;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivolia.buzzapp.adapters.AlbumsPageAdapter;
import com.mivolia.buzzapp.customviews.BuzzAppAdView;
import com.mivolia.buzzapp.customviews.TitlePageIndicator;
import com.mivolia.buzzapp.listeners.OnCreateAlbumListener;
import com.mivolia.buzzapp.models.Albums;
import com.mivolia.buzzapp.util.AlertDialogManager;
import com.mivolia.buzzapp.util.BuzzUtils;
import com.mivolia.buzzapp.util.CompatibilityUtil;
import com.mivolia.buzzapp.util.ConnectionDetector;
import com.mivolia.buzzapp.util.CreateAlbumTask;
import com.mivolia.buzzapp.util.Utility;

public class AlbumsActivity extends BaseActivity implements OnCreateAlbumListener{
	private ActionBar actionbar;
	private TextView titleView;
	private ConnectionDetector cd;
	private AlertDialogManager noConnDialog;
	private SharedPreferences pref;
	private Resources res;
	private AlbumsPageAdapter apAdapter;
	/**
	 * isSlideMenu is set when the navigation opens and is read by onPause and onResume; isTablet
	 * chooses between the dialog and the separate activity.
	 */
	private boolean isSlideMenu, isTablet;
	private BuzzAppAdView adsView;
	/**
	 * Request code that pairs the startActivityForResult call with the matching case in
	 * onActivityResult.
	 */
	private static final int CREATE_ALBUM = 1122;
	/**
	 * Stays null until the first tablet create, so every use checks it for null and isShowing
	 * first.
	 */
	private AlertDialog createAlbumDialog;
	private View createAlbumBtn;
	private EditText albumTitleEdit;
	private CheckBox isPrivateAlbumChk;
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_albums);
		// Computed once here; the create button's listener reads the stored value.
		isTablet = CompatibilityUtil.isTablet(getContext());
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		res = getResources();
		
		actionbar = getActionBar();
		
		if (actionbar != null) {
			final View actionView = LayoutInflater.from(this).inflate(R.layout.actionbar, null);
			View slideMenu = actionView.findViewById(R.id.slide_menu_btn);
			slideMenu.setVisibility(View.VISIBLE);
			slideMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flag is set before the navigation opens, so the onPause that follows
					// leaves the ads running.
					isSlideMenu = true;
					BuzzUtils.openNavigation(getContext());
				}
			});
			titleView = (TextView) actionView.findViewById(R.id.title);
			
			createAlbumBtn = actionView.findViewById(R.id.create_btn);
			createAlbumBtn.setVisibility(View.VISIBLE);
			createAlbumBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tablets get the dialog in this activity; phones get a full screen whose
					// result comes back under CREATE_ALBUM.
					if (isTablet)
						showCreateAlbum(v);
					else
						startActivityForResult(new Intent(getContext(), CreateAlbumActivity.class), CREATE_ALBUM);
				}
			});
			
			ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.WRAP_CONTENT);
			actionbar.setCustomView(actionView, lp);
			actionbar.setDisplayShowCustomEnabled(true);
			// Hides the default title, logo and home parts so only the custom view is shown.
			actionbar.setDisplayShowTitleEnabled(false);
			actionbar.setDisplayUseLogoEnabled(false);
			actionbar.setDisplayHomeAsUpEnabled(false);
			actionbar.setDisplayShowHomeEnabled(false);
		}
		
		cd = new ConnectionDetector(getContext());
		noConnDialog = new AlertDialogManager();
		
		apAdapter = new AlbumsPageAdapter(this, getSupportFragmentManager());
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(apAdapter);
		TitlePageIndicator titleIndicator = (TitlePageIndicator) findViewById(R.id.titles_page_indicator);
		titleIndicator.setViewPager(pager);

		adsView = new BuzzAppAdView(getContext());
		LinearLayout adsContainer = (LinearLayout) findViewById(R.id.bottom_ads_container);
		adsContainer.addView(adsView);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Trace: a navigation click sets the flag, onPause skips pauseAds, then onResume skips
		// resumeAds and clears the flag. The next ordinary pause and resume then handle the ads
		// again.
		if (!isSlideMenu) {
			adsView.resumeAds();
		} else {
			isSlideMenu = false;
		}
		
		// The language is applied before setViewResource so the title and the adapter's texts load
		// in that language.
		Utility.setLanguage(res, pref);
		setViewResource();
	}
	
	private void setViewResource() {
		titleView.setText(R.string.photo_album);
		// The adapter reloads its strings, and notifyDataSetChanged makes the pager and indicator
		// redraw the page titles.
		apAdapter.onUpdateResource(this);
		apAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (!isSlideMenu) {
			adsView.pauseAds();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back closes an open create dialog first and leaves the screen only when no dialog is
		// showing.
		if (createAlbumDialog != null && createAlbumDialog.isShowing()) {
			createAlbumDialog.dismiss();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1111:
			if (resultCode == AlbumsActivity.RESULT_OK) {
				// Reads the "item_index" extra and passes it to Utility.openScreen.
				int index = data.getExtras().getInt("item_index");
				Utility.openScreen(getContext(), index);
			}
			break;
		case CREATE_ALBUM:
			if (resultCode == AlbumsActivity.RESULT_OK) {
				// The created album comes back as a Serializable extra under "album".
				Albums album = (Albums) data.getExtras().getSerializable("album");
				apAdapter.updateMyAlbumWithNew(album);
			}
			break;
		}
	}
	
	/**
	 * Shown when the create button is pressed while ConnectionDetector reports no connection.
	 */
	private void showNoConnection() {
		noConnDialog.showAlertDialog(getContext(), getString(R.string.no_connection_title), getString(R.string.no_connection_msg), false);
	}

	/**
	 * Each call inflates a fresh layout and builds a new dialog, replacing createAlbumDialog. The
	 * albumTitleEdit and isPrivateAlbumChk fields then point at the newest views.
	 */
	protected void showCreateAlbum(View v) {
		View contentView = getLayoutInflater().inflate(R.layout.create_album_layout, null);
		albumTitleEdit = (EditText) contentView.findViewById(R.id.albumTitleEdit);
		isPrivateAlbumChk = (CheckBox) contentView.findViewById(R.id.make_private_chk);
		contentView.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createAlbumDialog.dismiss();
			}
		});
		contentView.findViewById(R.id.creating_album_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The title is trimmed first, so "  " becomes "" and shows the error instead of
				// starting a task.
				String title = albumTitleEdit.getText().toString().trim();
				if (title.isEmpty()) {
					albumTitleEdit.requestFocus();
					albumTitleEdit.setError(getString(R.string.please_enter_album_title_proceed));
				} else if (cd.isConnectingToInternet()) {
					Albums album = new Albums();
					album.title = title;
					album.isPrivate = isPrivateAlbumChk.isChecked();
					// The activity, which implements OnCreateAlbumListener, is passed as both
					// arguments. The dialog stays open while the task runs and is closed in
					// onCreatedAlbum or onFailed.
					CreateAlbumTask caTask = new CreateAlbumTask(getContext(), getContext(), album);
					caTask.execute();
				} else {
					showNoConnection();
				}
			}
		});
		
		contentView.measure(View.MeasureSpec.UNSPECIFIED,
				View.MeasureSpec.UNSPECIFIED);
		createAlbumDialog = new AlertDialog.Builder(
				getContext()).setView(contentView)
				.create();
		// The text and any earlier error are cleared before the dialog is shown.
		albumTitleEdit.setText("");
		albumTitleEdit.setError(null);
		createAlbumDialog.show();
	}
	
	/**
	 * Returns this activity so the anonymous listeners can pass it where a context or listener is
	 * expected.
	 */
	private AlbumsActivity getContext() {
		return this;
	}

	@Override
	public void onCreatedAlbum(String message, Albums album) {
		if (createAlbumDialog != null && createAlbumDialog.isShowing()) {
			createAlbumDialog.dismiss();
		}
		showMessage("Success", message);
		apAdapter.updateMyAlbumWithNew(album);
	}

	@Override
	public void onFailed(String message) {
		if (createAlbumDialog != null && createAlbumDialog.isShowing()) {
			createAlbumDialog.dismiss();
		}
		showMessage("Error", message);
	}
	/**
	 * Reuses the AlertDialogManager from the no-connection case for any title and message.
	 */
	private void showMessage(String title, String message) {
		noConnDialog.showAlertDialog(getContext(), title, message, false);
	}
}
