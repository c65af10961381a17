/*
 * Feeds a pager with two pages: the list of available packages and the list of purchased packages.
 * The available-packages fragment is created once and the same instance is returned each time. A
 * new purchased-packages fragment is made on every getItem call. Page titles and the page count
 * come from the ad_title_list string array.
 */
package com.mivolia.buzzapp.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.fragment.AdsPackagesListFragment;
import com.mivolia.buzzapp.fragment.AdsPurchasedPackListFragment;

public class AdsPackagesPageAdapter extends FragmentPagerAdapter { 
	private String[] CONTENT;
	private AdsPackagesListFragment adsPackListFragment;

	public AdsPackagesPageAdapter(Context context, FragmentManager fm) {
		super(fm);
		onUpdateResource(context);
	}
	
	/**
	 * Reloads the titles from resources, so the titles and getCount follow the current language.
	 */
	public void onUpdateResource(Context context){
		CONTENT = context.getResources().getStringArray(R.array.ad_title_list);
	}

	@Override
	public Fragment getItem(int position) {
		// Only positions 0 and 1 are handled; any other position returns null.
		Fragment fragment = null;
		switch (position) {
		case 0:
			if(adsPackListFragment == null) {
				adsPackListFragment = new AdsPackagesListFragment();
			}
			fragment = adsPackListFragment;
			break;
		case 1:
			fragment = new AdsPurchasedPackListFragment();
			break;
		}
		return fragment;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public CharSequence getPageTitle(int position) {

		// The modulo keeps the index inside the array.
		return CONTENT[position % CONTENT.length];
	}

	@Override
	public int getCount() {
		return CONTENT.length;
	}

}
