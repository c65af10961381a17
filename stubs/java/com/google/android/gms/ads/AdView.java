// Stand-in for Google Mobile Ads' AdView (com.google.android.gms.ads): an empty view that shows
// nothing; the app only declares a field of this type.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}
}
