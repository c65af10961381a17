/*
 * Shows a paged view for one main category. The arguments (package id, category and keyword) are
 * handed unchanged to a DirectorySubCategoryPageAdapter that supplies the pages, and a
 * TitlePageIndicator is bound to the pager to show their titles.
 */
package com.mivolia.buzzapp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.adapters.DirectorySubCategoryPageAdapter;
import com.mivolia.buzzapp.customviews.TitlePageIndicator;
import com.mivolia.buzzapp.models.MainCategory;

public class DirectorySubCategoryListFragment extends Fragment{

	
	public DirectorySubCategoryListFragment() {
		
	}
	
	public static DirectorySubCategoryListFragment getInstance(String packID, MainCategory category, String keyword) {
		DirectorySubCategoryListFragment fragment = new DirectorySubCategoryListFragment();
		
		Bundle args = new Bundle();
		args.putString("package_id", packID);
		args.putSerializable("category", category);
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
		
		// The child fragment manager makes the page fragments nested in this one, so they are
		// created and destroyed along with it.
		DirectorySubCategoryPageAdapter pageAdapter = new DirectorySubCategoryPageAdapter(getChildFragmentManager());
		// The pager adapter receives this fragment's arguments as they are, including the category
		// and keyword.
		pageAdapter.setBundle(getArguments());
		
		ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
		pager.setAdapter(pageAdapter);
		
		TitlePageIndicator titleIndicator = (TitlePageIndicator) view.findViewById(R.id.titles_page_indicator);
		
		titleIndicator.setViewPager(pager);
		
		return view;
	}
}
