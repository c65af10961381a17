/*
 * Lets the user pick media from the device gallery, driven by the intent extras read in onCreate.
 * In image-only mode a single album fragment is placed in a container; otherwise a tab strip and
 * pager show an image album page and a video album page. Album fragments call showImages, which
 * opens PickGalleryMediaActivity for a result. onActivityResult passes that result back to this
 * activity's caller and finishes. For a single image pick, the result is reduced to one "path"
 * extra.
 */
package com.mivolia.buzzapp;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;

import com.mivolia.buzzapp.customviews.SlidingTabLayout;
import com.mivolia.buzzapp.fragment.PickGalleryAlbumFragment;
import com.mivolia.buzzapp.fragment.PickGalleryVideoAlbumFragment;
import com.mivolia.buzzapp.models.PickGallaryAlbum;
import com.mivolia.buzzapp.models.PickGalleryMediaItem;

import java.util.ArrayList;

public class PickGalleryActivity extends BaseActivity {
	/**
	 * Matched in onActivityResult to recognise the reply from the media screen.
	 */
	private static final int REQUEST_PICK_GALLERY_CONTENT = 1;
	
	private ViewPager mViewPager;
	private SlidingTabLayout mSlidingTabLayout;
	/**
	 * Selection limit copied onto every album opened in showImages; it stays 1 unless the extras
	 * change it.
	 */
	private int maxSel = 1;
	private boolean isImageOnly;
	
	private PickGalleryAlbumFragment galleryImgFrag;
	private PickGalleryVideoAlbumFragment galleryVidFrag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pick_gallery);

		Bundle extra = getIntent().getExtras();
		if(extra != null) {
			String name = extra.getString("appname");
			// "max_select" is read only when "isMultiple" is present, and getInt gives 0 if
			// "max_select" itself is missing.
			if(extra.containsKey("isMultiple"))
				maxSel = extra.getInt("max_select");
			if(extra.containsKey("isImageOnly"))
				isImageOnly = extra.getBoolean("isImageOnly");
			
			// The action bar is set up only when extras exist, with the "appname" extra as its
			// title.
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			
			actionBar.setTitle(name);
		}

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
		// Image-only mode skips the pager and adds the album fragment directly into the container.
		if(isImageOnly) {
			findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
			mSlidingTabLayout.setVisibility(View.GONE);
			mViewPager.setVisibility(View.GONE);
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new PickGalleryAlbumFragment()).commit();
		} else {
			findViewById(R.id.fragment_container).setVisibility(View.GONE);
			mViewPager.setAdapter(new GalleryPagerAdapter(this, getSupportFragmentManager()));
			mSlidingTabLayout.setViewPager(mViewPager);
		}
	}
	
	public void showImages(PickGallaryAlbum album) {
		// Overwrites the album's limit so the media screen enforces the same maximum this screen
		// was started with.
		album.maxSelection = maxSel;
		Intent intent = new Intent(this, PickGalleryMediaActivity.class);
		intent.putExtra("album", album);
		startActivityForResult(intent, REQUEST_PICK_GALLERY_CONTENT);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_PICK_GALLERY_CONTENT:
			if(resultCode == RESULT_OK) {
				// A single image pick returns only the first item's path from "buzzmedialist". All
				// other picks forward the whole result unchanged, and a cancelled pick keeps this
				// screen open.
				if(isImageOnly && maxSel == 1) {
					ArrayList<PickGalleryMediaItem> _slist = data.getExtras().getParcelableArrayList("buzzmedialist");
					Intent intent = new Intent();
					intent.putExtra("path", _slist.get(0).path);
					setResult(RESULT_OK, intent);
				} else
					setResult(RESULT_OK, data);
				finish();
			}			
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Respond to the action bar's Up/Home button
		if (id == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * onCreate builds this adapter only when isImageOnly is false, so in practice the titles come
	 * from R.array.gallery_type_value.
	 */
	class GalleryPagerAdapter extends FragmentPagerAdapter {
		private String[] pagerTitle;

		public GalleryPagerAdapter(Context context, FragmentManager fm) {
			super(fm);
			if (isImageOnly) {
				pagerTitle = new String[] { "Photos" };
			} else {
				pagerTitle = context.getResources().getStringArray(R.array.gallery_type_value);
			}
		}

		@Override
		public int getCount() {
			return (pagerTitle != null) ? pagerTitle.length : 0;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return (pagerTitle != null) ? pagerTitle[position] : "";
		}

		@Override
		public Fragment getItem(int position) {
			// Positions 0 and 1 reuse fragments cached on the activity, and any other position
			// yields null, so the title array must hold at most two entries.
			Fragment fragment = null;
			switch (position) {
			case 0:
				if(galleryImgFrag == null)
					galleryImgFrag = new PickGalleryAlbumFragment();
				fragment = galleryImgFrag;
				break;
			case 1:
				if(galleryVidFrag == null)
					galleryVidFrag = new PickGalleryVideoAlbumFragment();
				fragment = galleryVidFrag;
				break;
			default:
				break;
			}
			return fragment;
		}
	}
}
