/*
 * Hosts three tabs (recent chats, friends and recent group chats) and passes the list received
 * under the "ForwardData" extra to each tab's fragment. A ViewPager is fed by PageAdapter, which
 * creates each fragment on first request and caches it. A TitlePageIndicator is linked to the
 * pager, and the tab labels come from the FORWORD_TABS string array. The language setting is
 * applied again on every resume, and an optional bottom ad view follows pause and resume.
 */
package com.mivolia.buzzapp;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.mivolia.buzzapp.customviews.BuzzAppAdView;
import com.mivolia.buzzapp.customviews.TitlePageIndicator;
import com.mivolia.buzzapp.fragment.FriendsFragment;
import com.mivolia.buzzapp.fragment.RecentChatFragment;
import com.mivolia.buzzapp.fragment.RecentGroupChatFragment;
import com.mivolia.buzzapp.models.SingleChat;
import com.mivolia.buzzapp.util.Utility;

import java.util.ArrayList;

public class ForwordActivity extends BaseActivity {

	private boolean isResume;
	private ActionBar actionbar;
	private Intent intent;
	/**
	 * Stays null when the intent carries no extras; each fragment then gets a null "ForwardList"
	 * argument.
	 */
	ArrayList<SingleChat> singlelist;
	private SharedPreferences pref;
	private Resources res;
	private BuzzAppAdView adsView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forword);

		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		res = getResources();

		actionbar = getActionBar();

		if (actionbar != null) {
			actionbar.setTitle(R.string.forword);
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setDisplayShowHomeEnabled(true);
		}

		intent = getIntent();

		Bundle extra = intent.getExtras();
		if (extra != null) {
			// The cast is unchecked, so the extra must really be an ArrayList of SingleChat.
			singlelist = (ArrayList<SingleChat>) extra
					.getSerializable("ForwardData");
		}

		// Failures while setting up ads are only logged. If the ad view cannot be built, adsView
		// stays null, which is why onResume and onPause check it.
		try {
			adsView = new BuzzAppAdView(getContext());
			LinearLayout adsContainer = (LinearLayout) findViewById(R.id.bottom_ads_container);
			adsContainer.addView(adsView);
		} catch (Exception e) {
			e.printStackTrace();
		}

		PageAdapter adapter = new PageAdapter(getContext(),
				getSupportFragmentManager());

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);

		TitlePageIndicator titleIndicator = (TitlePageIndicator) findViewById(R.id.titles_page_indicator);

		titleIndicator.setViewPager(pager);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Language is applied from preferences on every resume, not only at creation.
		Utility.setLanguage(res, pref);
		setViewResource();
		if (adsView != null)
			adsView.resumeAds();
	}

	private void setViewResource() {
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (adsView != null)
			adsView.pauseAds();
	}

	private ForwordActivity getContext() {
		return ForwordActivity.this;
	}

	private class PageAdapter extends FragmentPagerAdapter {
		/**
		 * Tab labels indexed by page position; the FORWORD_TABS array must hold at least
		 * getCount() entries or getPageTitle goes out of bounds.
		 */
		private String[] CONTENT;

		RecentGroupChatFragment groupfrag;
		RecentChatFragment recChatFrag;
		FriendsFragment friendFrag;

		public PageAdapter(Context context, FragmentManager fm) {
			super(fm);
			onUpdateResource(context);
		}

		public void onUpdateResource(Context context) {
			CONTENT = context.getResources().getStringArray(R.array.FORWORD_TABS);
		}

		/**
		 * Each position builds its fragment once and keeps it in a field. Position 0 gives recent
		 * chats, 1 gives friends, and any other position gives group chats, all with the same
		 * singlelist under "ForwardList".
		 */
		@Override
		public Fragment getItem(int position) {

			if (position == 0) {
				if (recChatFrag == null) {
					recChatFrag = new RecentChatFragment();

					Bundle bundle = new Bundle();

					bundle.putSerializable("ForwardList", singlelist);
					recChatFrag.setArguments(bundle);
				}

				return recChatFrag;
			} else if (position == 1) {
				if (friendFrag == null) {
					friendFrag = new FriendsFragment();

					Bundle bundle = new Bundle();
					bundle.putSerializable("ForwardList", singlelist);
					friendFrag.setArguments(bundle);
				}
				return friendFrag;
			} else {
				if (groupfrag == null) {
					groupfrag = new RecentGroupChatFragment();

					Bundle bundle = new Bundle();
					bundle.putSerializable("ForwardList", singlelist);
					groupfrag.setArguments(bundle);
				}
				return groupfrag;
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return CONTENT[position];
		}

		@Override
		public int getCount() {
			// Fixed at three to match the three fragments getItem can return.
			return 3;
		}

	}

}
