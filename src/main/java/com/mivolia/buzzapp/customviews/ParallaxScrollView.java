/*
 * ScrollView that passes every scroll change, after its own handling, to one optional listener
 * along with itself.
 */
package com.mivolia.buzzapp.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports each scroll change to an OnScrollViewListener, so the screen can move
 * its header image with the scroll.
 */
public class ParallaxScrollView extends ScrollView {

	/**
	 * Receives the new horizontal and vertical scroll offsets (l, t) and the old ones (oldl,
	 * oldt).
	 */
	public interface OnScrollViewListener {
		void onScrollChanged(ParallaxScrollView v, int l, int t, int oldl,
				int oldt);
	}

	private OnScrollViewListener onScrollViewListener;

	public ParallaxScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollViewListener(OnScrollViewListener listener) {
		onScrollViewListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// super runs first, so the view has already scrolled when the listener is called.
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollViewListener != null)
			onScrollViewListener.onScrollChanged(this, l, t, oldl, oldt);
	}
}
