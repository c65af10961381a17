package com.mivolia.buzzapp;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.mivolia.buzzapp.fragment.PickGalleryImageFragment;
import com.mivolia.buzzapp.fragment.PickGalleryVideoFragment;
import com.mivolia.buzzapp.models.PickGallaryAlbum;

/**
 * Shows the items of the album PickGalleryActivity passes as "album". The hosted fragment sets
 * the result ("buzzmedialist") and finishes this screen.
 */
public class PickGalleryMediaActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pick_gallery_media);
		PickGallaryAlbum album = getIntent().getParcelableExtra("album");

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(album.bucketname);
		}

		if (savedInstanceState == null) {
			Fragment fragment;
			if ("video".equals(album.mediaType))
				fragment = PickGalleryVideoFragment.getInstance(album);
			else
				fragment = PickGalleryImageFragment.getInstance(album);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
