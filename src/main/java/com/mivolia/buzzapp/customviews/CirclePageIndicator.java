/*
 * Draws one dot per ViewPager page and fills the current page's dot. setViewPager registers this
 * view as the pager's page listener, so a page selection updates current and redraws. Every page
 * event is also passed on to the listener set through setOnPageChangeListener. setCurrentItem
 * needs setViewPager to have run first.
 */
package com.mivolia.buzzapp.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/** A row of dots under a ViewPager, one per page; the current page's dot is filled. */
public class CirclePageIndicator extends View implements PageIndicator {

	private ViewPager pager;
	/**
	 * Optional outside listener that receives every pager event this view gets.
	 */
	private ViewPager.OnPageChangeListener listener;
	private int current;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setViewPager(ViewPager view) {
		pager = view;
		pager.addOnPageChangeListener(this);
		current = pager.getCurrentItem();
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		pager.setCurrentItem(item);
		current = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (pager == null || pager.getAdapter() == null)
			return;
		int count = pager.getAdapter().getCount();
		// Dots are 4dp in radius with centres 3 radii apart, so the gaps are one radius and the
		// row is (3·count − 1) radii wide, centred. For example, density 2, count 3 and width 200
		// give radius 8 and row width 64. The left edge is then 68, and the centres fall at 76,
		// 100 and 124.
		float radius = 4 * getResources().getDisplayMetrics().density;
		float left = (getWidth() - (count * 3 - 1) * radius) / 2 + radius;
		for (int i = 0; i < count; i++) {
			paint.setColor(i == current ? 0xFF333333 : 0xFFBBBBBB);
			canvas.drawCircle(left + i * 3 * radius, getHeight() / 2f, radius, paint);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null)
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		current = position;
		invalidate();
		if (listener != null)
			listener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null)
			listener.onPageScrollStateChanged(state);
	}
}
