/*
 * Runs a three-step drill-down in one fragment container: a country list, then the states of a
 * chosen country, then the users of a state. The screen has a custom action bar with a slide-menu
 * button and an ad banner at the bottom. The country list is the root screen and is not on the
 * back stack. Each later step replaces the container and is pushed on the back stack, so Back
 * steps up one level at a time. The isSlideMenu flag is shared by the menu click handler, onPause
 * and onResume, so opening the navigation menu neither pauses nor resumes the ads.
 */
package com.mivolia.buzzapp;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivolia.buzzapp.customviews.BuzzAppAdView;
import com.mivolia.buzzapp.fragment.CountryFragment;
import com.mivolia.buzzapp.fragment.StateFragment;
import com.mivolia.buzzapp.fragment.UsersListFragment;
import com.mivolia.buzzapp.models.Countries;
import com.mivolia.buzzapp.models.States;
import com.mivolia.buzzapp.util.BuzzUtils;
import com.mivolia.buzzapp.util.Utility;

public class UsersListActivity extends BaseActivity implements CountryFragment.StateListHost {
	
	private ActionBar actionbar; 
	/**
	 * Set when the slide-menu button opens navigation; onPause then skips pausing the ads, and the
	 * next onResume clears the flag instead of resuming them, so one trip into the menu leaves the
	 * ads running.
	 */
	private boolean isSlideMenu;
	private TextView titleView;
	private BuzzAppAdView adsView;
	private Resources res;
	private StateFragment stateFragment;
	CountryFragment countryFrag;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_users_list);
		res = getResources();
		// actionbar code start
		actionbar = getActionBar();
		// The custom bar, including titleView, is set up only when the theme supplies an action
		// bar.
		if (actionbar != null) {
			// create action bar view from xml
			View actionView = LayoutInflater.from(this).inflate( R.layout.actionbar, null);
			View slideMenu = actionView.findViewById(R.id.slide_menu_btn);
			slideMenu.setVisibility(View.VISIBLE);
			// set on click listener
			slideMenu.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					isSlideMenu = true;
					BuzzUtils.openNavigation(getContext());
				}
			});
			// get action bar title & set value
			titleView = (TextView) actionView.findViewById(R.id.title);
			// set action bar layout
			ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
			// MATCH_PARENT width lets the inflated view span the whole bar; the setDisplay calls
			// below hide the stock title, logo and home button so only the custom view is shown.
			actionbar.setCustomView(actionView, lp);
			actionbar.setDisplayShowCustomEnabled(true);
			actionbar.setDisplayShowTitleEnabled(false);
			actionbar.setDisplayUseLogoEnabled(false);
			actionbar.setDisplayHomeAsUpEnabled(false);
			actionbar.setDisplayShowHomeEnabled(false);
		}
		// actionbar code end

		// A recreated screen keeps the fragments and back stack the system restored.
		if (savedInstanceState == null)
			addCountryFragment(); 
		
		// The ad view is built in code and added to the bottom container; onPause and onResume
		// pause and resume it.
		adsView = new BuzzAppAdView(getContext());
		LinearLayout adsContainer = (LinearLayout) findViewById(R.id.bottom_ads_container);
		adsContainer.addView(adsView);
	}

	@Override
	public void onBackPressed() {
		
		FragmentManager fm = getFragmentManager();
		int fCount = fm.getBackStackEntryCount();
		// The country list is committed without addToBackStack, so an empty back stack means it is
		// showing and Back leaves the activity; otherwise one level is popped, e.g. users back to
		// states, then states back to countries.
		if (fCount == 0) {
			super.onBackPressed();
		} else {
			fm.popBackStack();
		}
		

	} 

	@Override
	protected void onResume() {
		super.onResume();
		// The language is applied again on every resume, before the title is set, so the title
		// text from R.string.find_people follows the chosen language.
		Utility.setLanguage(res, pref);
		setViewResource();
		if (!isSlideMenu) {
			adsView.resumeAds();
		} else {
			isSlideMenu = false;
		}
	}

	private void setViewResource() {
		// set title value
		titleView.setText(R.string.find_people);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!isSlideMenu) {
			adsView.pauseAds();
		}
	}
	 

	


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1111 is the screen-selection request: on RESULT_OK the "item_index" extra
		// chooses the screen that Utility.openScreen opens, and any other result code is ignored.
		switch (requestCode) {
		// screen selection request
		case 1111:
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				int index = bundle.getInt("item_index");
				Utility.openScreen(getContext(), index);
			}
			
			break;
		}
	}
	
	
	private UsersListActivity getContext() {
		return this;
	}
	
	
	/**
	 * An existing countryFrag is reused; replace without addToBackStack makes it the root screen,
	 * and it is retained across configuration changes.
	 */
	private void addCountryFragment() { 
		if(countryFrag == null)
			countryFrag = new CountryFragment(); 
		FragmentManager manager = getFragmentManager();
		FragmentTransaction trans = manager.beginTransaction();
		trans.replace(R.id.fragment_container, countryFrag, "country");
		countryFrag.setRetainInstance(true);
		trans.commit();
	}
	
	/**
	 * Callback from CountryFragment through StateListHost; it replaces the country list with the
	 * states of the given country under back-stack entry "state".
	 */
	public void loadStateList(Countries countries){
		stateFragment = StateFragment.getInstance(countries);
		FragmentManager manager = getFragmentManager();
		FragmentTransaction trans = manager.beginTransaction();
		trans.replace(R.id.fragment_container, stateFragment, "state");
		trans.addToBackStack("state");
		stateFragment.setRetainInstance(true);
		trans.commit(); 
	}
	
	/**
	 * Shows the users of the given state in the same container; the back-stack entry "users" lets
	 * Back return to the state list.
	 */
	public void loadUsersbyState(States state)
	{
		UsersListFragment usersListFragment = UsersListFragment.getInstance(state);
		FragmentManager manager = getFragmentManager();
		FragmentTransaction trans = manager.beginTransaction();
		trans.replace(R.id.fragment_container, usersListFragment, "users");
		trans.addToBackStack("users");
		usersListFragment.setRetainInstance(true);
		trans.commit();  
	}

}
