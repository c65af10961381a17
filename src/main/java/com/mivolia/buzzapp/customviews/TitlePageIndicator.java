/*
 * Keeps a row of equal-width title TextViews in step with a ViewPager. setViewPager registers the
 * indicator as the pager's page change listener and builds the titles. Page changes, whether from
 * a swipe or a tap, end in select, which restyles every title. Other page events are only passed
 * on to the optional listener. setViewPager must be called before setCurrentItem or
 * notifyDataSetChanged, since both use the pager.
 */
package com.mivolia.buzzapp.customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row of page titles (PagerAdapter.getPageTitle) over a ViewPager; the current page's title is
 * bold and a tap on a title shows its page.
 */
public class TitlePageIndicator extends LinearLayout implements PageIndicator {

	private ViewPager pager;
	private ViewPager.OnPageChangeListener listener;

	public TitlePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	@Override
	public void setViewPager(ViewPager view) {
		pager = view;
		// The indicator listens to the pager itself, so onPageSelected keeps the bold title in
		// step with swipes.
		pager.addOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		pager.setCurrentItem(item);
		// Styles the titles here as well, because the pager fires onPageSelected only when the
		// page really changes.
		select(item);
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		// Converts 10 dp of padding to pixels; at density 2 that gives 20 px.
		int pad = (int) (10 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView title = new TextView(getContext());
			title.setText(adapter.getPageTitle(i));
			title.setGravity(Gravity.CENTER);
			title.setPadding(pad, pad, pad, pad);
			// The tag carries the page index to the click handler shared by all titles.
			title.setTag(i);
			title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setCurrentItem((Integer) v.getTag());
				}
			});
			// Width 0 with weight 1 splits the row evenly among the titles.
			addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		// The rebuilt titles start unstyled, so the current page is marked again.
		select(pager.getCurrentItem());
	}

	private void select(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			TextView title = (TextView) getChildAt(i);
			// Only the child at position becomes selected and bold; an out-of-range position
			// leaves every title normal.
			title.setSelected(i == position);
			title.setTypeface(null, i == position ? Typeface.BOLD : Typeface.NORMAL);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		if (listener != null)
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		select(position);
		if (listener != null)
			listener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null)
			listener.onPageScrollStateChanged(state);
	}
}
