/*
 * Shows a paged view for one country. The arguments (package id, country and keyword) are handed
 * unchanged to a DirectoryStatePageAdapter that supplies the pages, and a TitlePageIndicator is
 * bound to the pager to show their titles.
 */
package com.mivolia.buzzapp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.adapters.DirectoryStatePageAdapter;
import com.mivolia.buzzapp.customviews.TitlePageIndicator;
import com.mivolia.buzzapp.models.Countries;

public class DirectoryStateListFragment extends Fragment{

	
	public DirectoryStateListFragment() {
		
	}
	
	public static DirectoryStateListFragment getInstance(String packID, Countries countries, String keyword) {
		DirectoryStateListFragment fragment = new DirectoryStateListFragment();
		
		Bundle args = new Bundle();
		args.putString("package_id", packID);
		args.putSerializable("country", countries);
		args.putSerializable("keyword", keyword);
		
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Views already in the container are removed before this one is built, and inflate is
		// called with attachToRoot false because the framework adds the returned view itself.
		if (container != null) {
	        container.removeAllViews();
	    }
		
		View view = inflater.inflate(R.layout.directory_country_view, container, false);
		
		// The child fragment manager makes the pages nested fragments owned by this fragment, so
		// they follow its lifecycle.
		DirectoryStatePageAdapter pageAdapter = new DirectoryStatePageAdapter(getChildFragmentManager());
		pageAdapter.setBundle(getArguments());
		
		ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
		pager.setAdapter(pageAdapter);
		
		TitlePageIndicator titleIndicator = (TitlePageIndicator) view.findViewById(R.id.titles_page_indicator);
		
		titleIndicator.setViewPager(pager);
		
		return view;
	}
}
