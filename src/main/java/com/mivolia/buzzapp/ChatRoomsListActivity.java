/*
 * Hosts the chat room browser: a country list fragment that loadChatRooms replaces with the chat
 * room fragment for the chosen country. The room fragment goes on the back stack, so Back returns
 * to the country list before it leaves the activity. A flag set when the slide menu opens makes
 * the next onPause and onResume leave the ad view alone.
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
import com.mivolia.buzzapp.fragment.ChatRoomByCountryFragment;
import com.mivolia.buzzapp.fragment.CountryFragment;
import com.mivolia.buzzapp.models.Countries;
import com.mivolia.buzzapp.util.BuzzUtils;
import com.mivolia.buzzapp.util.Utility;

public class ChatRoomsListActivity extends BaseActivity
{
	private Resources res;	
	private TextView titleView;
	CountryFragment countryFrag;
	private BuzzAppAdView adsView;
	private boolean isSlideMenu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_room_list);
		
		res = getResources();
		
		if(actionbar != null)
		{
			LayoutInflater actInflator = LayoutInflater.from(this);
			View actionView = actInflator.inflate(R.layout.actionbar, null);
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
			
			ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.WRAP_CONTENT);
			actionbar.setCustomView(actionView, lp);
			actionbar.setDisplayShowCustomEnabled(true);
			actionbar.setDisplayShowTitleEnabled(false);
			actionbar.setDisplayUseLogoEnabled(false);
			actionbar.setDisplayHomeAsUpEnabled(false);
			actionbar.setDisplayShowHomeEnabled(false);
		}
		
		// On recreation the fragment manager restores the current fragments, so the country list
		// is added only on a fresh start.
		if(savedInstanceState == null)
			loadCountryList();
		// adsView is always set here, so the lifecycle methods use it without a null check.
		adsView = new BuzzAppAdView(getContext());
		LinearLayout adsContainer = (LinearLayout) findViewById(R.id.bottom_ads_container);
		adsContainer.addView(adsView);
	}

	@Override
	public void onBackPressed() 
	{
		FragmentManager fm = getFragmentManager();
		int count = fm.getBackStackEntryCount();
		// With no room fragment on the back stack, Back finishes as usual; otherwise it pops back
		// to the country list.
		if(count == 0)
		{
			super.onBackPressed();
		}
		else
		{
			fm.popBackStack();		
			
		}
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		Utility.setLanguage(res, pref);
		setViewResource();
		// On return from the slide menu the ads are not resumed, matching onPause, which did not
		// pause them; the flag is reset here.
		if(!isSlideMenu)
		{
			adsView.resumeAds();
		}
		else
		{
			isSlideMenu = false;
		}
	}
	
	private void setViewResource()
	{
		titleView.setText(R.string.chat_room);
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		if(!isSlideMenu)
		{
			adsView.pauseAds();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		int index;
			switch (requestCode) {
			case 1111:
				// onActivityResult runs before onResume, so clearing the flag here makes that
				// onResume resume the ads; a result with an item_index is handed to
				// Utility.openScreen.
				isSlideMenu = false;
				if(resultCode == RESULT_OK)
				{
					index = data.getExtras().getInt("item_index");
					Utility.openScreen(getContext(), index);
				}
				break;

			default:
				break;
			}
	}
	
	private ChatRoomsListActivity getContext()
	{
		return this;
	}
	private void loadCountryList()
	{
		// Reuses the CountryFragment instance if one was already made.
		if(countryFrag == null)
			countryFrag = new CountryFragment();
		
		FragmentManager manager = getFragmentManager();
		FragmentTransaction trans = manager.beginTransaction();
		trans.replace(R.id.fragment_container, countryFrag, "country");
		// A retained fragment instance survives configuration changes instead of being rebuilt.
		countryFrag.setRetainInstance(true);
		trans.commit();
	}
	
	public void loadChatRooms(Countries country)
	{
		ChatRoomByCountryFragment fragment = ChatRoomByCountryFragment.getInstance(country);
		FragmentManager manager = getFragmentManager();
		FragmentTransaction trans = manager.beginTransaction();
		trans.replace(R.id.fragment_container, fragment, "chat_rooms");
		// Adding the transaction to the back stack is what lets onBackPressed return to the
		// country list.
		trans.addToBackStack("chat_rooms");
		fragment.setRetainInstance(true);
		trans.commit();		
	}
	
	
}
