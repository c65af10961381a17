/*
 * Plain GridView subclass with only the XML-inflation constructor, so it can be declared in
 * layouts but not built in code from a context alone.
 */
package com.mivolia.buzzapp.stickygridheaders;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Grid of the picker's media. Headers are not drawn: each grid position is the index of the item
 * in the adapter, which the pick screens rely on (list.get(position), getItem((int) id)).
 */
public class StickyGridHeadersGridView extends GridView {

	public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
