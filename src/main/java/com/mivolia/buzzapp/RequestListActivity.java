/*
 * Shows the user's requests as swipeable pages built by RequestPageAdapter, under a custom action
 * bar with a slide-menu button and above a bottom ad view. onCreate builds the views once.
 * onResume applies the saved language and reloads the title and page texts. onNewIntent reloads
 * only the page currently shown. The isSlideMenu flag is set when the slide menu is opened; it
 * makes the next pause and resume leave the ads alone, and the next resume clears it.
 */
package com.mivolia.buzzapp;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivolia.buzzapp.adapters.RequestPageAdapter;
import com.mivolia.buzzapp.customviews.BuzzAppAdView;
import com.mivolia.buzzapp.customviews.TitlePageIndicator;
import com.mivolia.buzzapp.util.BuzzUtils;
import com.mivolia.buzzapp.util.CompatibilityUtil;
import com.mivolia.buzzapp.util.Utility;

public class RequestListActivity extends BaseActivity{
	private ActionBar actionbar;
	private TextView titleView;
	private ViewPager pager;
	private SharedPreferences pref;
	private Resources res;
	private RequestPageAdapter rpAdapter;
	private boolean isTablet;
	private BuzzAppAdView adsView;
	/**
	 * Set by the slide-menu button. While true, onPause does not pause the ads, and the next
	 * onResume skips resumeAds and resets it to false, so opening the navigation does not stop and
	 * restart the ads.
	 */
	private boolean isSlideMenu; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_requests);
		
		isTablet = CompatibilityUtil.isTablet(getContext());
		
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		res = getResources();
		actionbar = getActionBar();
		// The custom view replaces the stock title, logo and home button, and titleView is only
		// assigned inside this block.
		if(actionbar!=null){
			View actionView = LayoutInflater.from(this).inflate(R.layout.actionbar, null);
			View slideMenu = actionView.findViewById(R.id.slide_menu_btn);
			slideMenu.setVisibility(View.VISIBLE);
			slideMenu.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					isSlideMenu = true;
					BuzzUtils.openNavigation(getContext());
				}
			});
			titleView = (TextView) actionView.findViewById(R.id.title);
			// MATCH_PARENT width lets the inflated layout span the whole action bar.
			ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				    ActionBar.LayoutParams.MATCH_PARENT, 
			        ActionBar.LayoutParams.WRAP_CONTENT);
			actionbar.setCustomView(actionView,lp);
			actionbar.setDisplayShowCustomEnabled(true);
			actionbar.setDisplayShowTitleEnabled(false);
			actionbar.setDisplayUseLogoEnabled(false);
			actionbar.setDisplayHomeAsUpEnabled(false);
			actionbar.setDisplayShowHomeEnabled(false);
		}
		rpAdapter = new RequestPageAdapter(this, getSupportFragmentManager());
        
        pager = (ViewPager)findViewById(R.id.pager);
        pager.setAdapter(rpAdapter);
        
        TitlePageIndicator titleIndicator = (TitlePageIndicator)findViewById(R.id.titles_page_indicator);
        // The indicator takes its page titles and position from the pager, so the pager's adapter
        // is set first.
        titleIndicator.setViewPager(pager);
        adsView = new BuzzAppAdView(getContext());
        LinearLayout adsContainer = (LinearLayout)findViewById(R.id.bottom_ads_container);
        adsContainer.addView(adsView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs before setViewResource so that the strings loaded next are read after the language
		// is set from the preferences.
		Utility.setLanguage(res, pref);
		setViewResource();
		if(!isSlideMenu) {
			adsView.resumeAds();
		} else {
			isSlideMenu = false;
		}
	}

	private void setViewResource() {
		titleView.setText(R.string.requests);
		// The adapter refreshes its own texts from this activity, then notifyDataSetChanged makes
		// the pager redraw its pages.
		rpAdapter.onUpdateResource(this);
		rpAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Mirrors onResume: a pause caused by opening the slide menu keeps the ads running.
		if(!isSlideMenu) {
			adsView.pauseAds();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(rpAdapter!=null && pager!=null){
			// Page 0 gets the received-request reload, and any other page gets the sent-request
			// reload.
			if(pager.getCurrentItem()==0){
				rpAdapter.reloadReceivedRequest();
			}else{
				rpAdapter.reloadSentRequest();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		 switch (item.getItemId()) {
	        case android.R.id.home:
	            onBackPressed();
	            break;

	        default:
	        	break;
        }
        // Returns true for every item, whatever the superclass returned, so each menu event counts
        // as handled.
        return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		// Only request code 1111 with RESULT_OK is acted on, and its "item_index" extra is passed
		// to Utility.openScreen.
		case 1111:
			if(resultCode == RESULT_OK) {
				int index = data.getExtras().getInt("item_index");
				Utility.openScreen(getContext(), index);
			}
			break;
		}
	}
	
	/**
	 * Returns the activity itself so the anonymous listeners can pass it where a context is
	 * needed.
	 */
	private RequestListActivity getContext() {
		return this;
	}
	
}
