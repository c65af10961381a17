/*
 * Shows a title-labelled pager of classified pages for one country. The fragment's own arguments
 * (package id, country, keyword) go unchanged to the page adapter that fills the pager.
 */
package com.mivolia.buzzapp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.adapters.ClassifiedStatePageAdapter;
import com.mivolia.buzzapp.customviews.TitlePageIndicator;
import com.mivolia.buzzapp.models.Countries;

public class ClassifiedStateListFragment extends Fragment {
	
	/**
	 * The keyword is stored even when null, so the keyword key is always present in these
	 * arguments.
	 */
	public static ClassifiedStateListFragment getInstance(String packID, Countries countries, String keyword){
		ClassifiedStateListFragment fragment = new ClassifiedStateListFragment();
		Bundle bundle = new Bundle();
		bundle.putString("package_id", packID);
		bundle.putSerializable("country", countries);
		bundle.putSerializable("keyword", keyword);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    // Clears any views the container already holds before this layout is added.
	    if (container != null) {
	        container.removeAllViews();
	    }

	    View view =  inflater.inflate(R.layout.directory_country_view, container, false);
	    // Uses the child fragment manager so the pages belong to this fragment and are removed
	    // with it.
	    ClassifiedStatePageAdapter pageAdapter = new ClassifiedStatePageAdapter(getChildFragmentManager());
	    pageAdapter.setBundle(getArguments());
	    
	    ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
		pager.setAdapter(pageAdapter);
		
		TitlePageIndicator titleIndicator = (TitlePageIndicator) view.findViewById(R.id.titles_page_indicator);
        // The indicator is bound only after the pager has its adapter.
        titleIndicator.setViewPager(pager);
		
        return view;
	}
	
}
