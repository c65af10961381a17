/*
 * An ImageView subclass with no behaviour of its own; only the (Context, AttributeSet) constructor
 * used by layout inflation exists.
 */
package com.mivolia.buzzapp.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class OpponentImagePreview extends ImageView{

	public OpponentImagePreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
