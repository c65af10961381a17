/*
 * Supplies two request tabs to a pager: position 0 is received requests and position 1 is sent
 * requests. Each fragment is created on first request and cached in a field, so the reload methods
 * can reach the same instance the pager shows. Tab titles and the tab count both come from a
 * string-array resource.
 */
package com.mivolia.buzzapp.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.fragment.ReceivedRequestFragment;
import com.mivolia.buzzapp.fragment.SentRequestFragment;

public class RequestPageAdapter extends FragmentPagerAdapter {
	SentRequestFragment sentFrag;
	ReceivedRequestFragment recFrag;
	private String[] CONTENT;

	public RequestPageAdapter(Context context, FragmentManager fm) {
		super(fm);

		onUpdateResource(context);
	}

	/**
	 * Replaces the cached titles from the context's resources. It can be called again with a new
	 * context to refresh them.
	 */
	public void onUpdateResource(Context context) {
		CONTENT = context.getResources().getStringArray(R.array.request_list);
	}

	@Override
	public Fragment getItem(int position) {
		// Positions other than 0 and 1 return null.
		Fragment f = null;
		switch (position) {
		case 0:
			if (recFrag == null)
				recFrag = new ReceivedRequestFragment();

			f = recFrag;
			break;

		case 1:
			if (sentFrag == null)
				sentFrag = new SentRequestFragment();
			f = sentFrag;
			break;
		}

		return f;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public CharSequence getPageTitle(int position) {
		// The modulo keeps the index inside the title array.
		return CONTENT[position % CONTENT.length];
	}

	@Override
	public int getCount() {
		return CONTENT.length;
	}

	/**
	 * Does nothing until the pager has asked for the received tab at least once.
	 */
	public void reloadReceivedRequest() {
		if (recFrag != null) {
			recFrag.onLoadingList();
		}
	}

	/**
	 * Does nothing until the sent tab's fragment has been created by getItem.
	 */
	public void reloadSentRequest() {
		if (sentFrag != null) {
			sentFrag.onLoadingList();
		}
	}
}
