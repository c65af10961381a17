/*
 * Builds one tab per ViewPager page and keeps the row in step with the pager. Each tab keeps its
 * page index as its tag, and a tap sets the pager's page. A page change calls select, which marks
 * and bolds the current tab and scrolls it into view. The pager needs its adapter before
 * setViewPager is called.
 */
package com.mivolia.buzzapp.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Scrollable strip of tabs, one per ViewPager page titled by PagerAdapter.getPageTitle; a tap on a
 * tab shows its page and the tab of the current page is selected and kept in view.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	private LinearLayout tabStrip;

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		tabStrip = new LinearLayout(context);
		addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
	}

	public void setViewPager(final ViewPager viewPager) {
		tabStrip.removeAllViews();
		PagerAdapter adapter = viewPager.getAdapter();
		// Padding is 16dp across and 8dp top and bottom, turned into pixels; at density 2 that is
		// 32 and 16.
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(pad, pad / 2, pad, pad / 2);
			tab.setTag(i);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem((Integer) v.getTag());
				}
			});
			// Width 0 with weight 1 gives each tab an equal share of the strip.
			tabStrip.addView(tab, new LinearLayout.LayoutParams(0,
					LayoutParams.WRAP_CONTENT, 1));
		}
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				select(position);
			}
		});
		select(viewPager.getCurrentItem());
	}

	private void select(int position) {
		for (int i = 0; i < tabStrip.getChildCount(); i++) {
			TextView tab = (TextView) tabStrip.getChildAt(i);
			tab.setSelected(i == position);
			tab.setTypeface(null, i == position ? Typeface.BOLD : Typeface.NORMAL);
		}
		// getChildAt gives null for a position with no tab, such as any position when the adapter
		// is empty, so scrolling is skipped.
		View tab = tabStrip.getChildAt(position);
		if (tab != null)
			smoothScrollTo(tab.getLeft(), 0);
	}
}
