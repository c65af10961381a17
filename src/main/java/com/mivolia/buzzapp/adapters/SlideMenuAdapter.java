/*
 * Builds slide-menu rows: a title, a left icon and an optional counter badge for each SlidePanel.
 * The icon for row i is entry i of the SLIDE_MENU_OPTION_DRAWABLES typed array, so that array must
 * list icons in the same order as the panel list. Child views are cached in a Holder on each row's
 * tag for reuse.
 */
package com.mivolia.buzzapp.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.models.SlidePanel;

import java.util.ArrayList;
import java.util.List;

public class SlideMenuAdapter extends ArrayAdapter<SlidePanel> {

	private class Holder {
		TextView txtTitleView, txtCounterView;
	}

	/**
	 * A resource array of icons indexed by menu position, read on every getView call.
	 */
	private TypedArray drawableTyped;
	private List<SlidePanel> list = new ArrayList<SlidePanel>();
	private LayoutInflater inflater;
	private int resource;

	public SlideMenuAdapter(Context context, int resource,
			List<SlidePanel> list) {
		super(context, resource, list);

		drawableTyped = context.getResources().obtainTypedArray(
				R.array.SLIDE_MENU_OPTION_DRAWABLES);
		this.list = list;
		this.inflater = LayoutInflater.from(context);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Holder holder;
		if (convertView == null) {
			holder = new Holder();

			convertView = inflater.inflate(resource, null);
			holder.txtTitleView = (TextView) convertView
					.findViewById(R.id.title);

			holder.txtCounterView = (TextView) convertView
					.findViewById(R.id.conversations_row_message_count);

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		SlidePanel sp = list.get(position);

		// The badge shows only for panels that have a counter with a positive value. For example,
		// counter 3 shows "3" and counter 0 removes the badge from layout.
		if (sp.hasCounter && sp.counter > 0) {
			holder.txtCounterView.setVisibility(View.VISIBLE);
			holder.txtCounterView.setText(sp.counter + "");
		} else {
			holder.txtCounterView.setVisibility(View.GONE);
		}

		holder.txtTitleView.setText(sp.title);

		// Sets the icon by position, with nothing on the top, right or bottom.
		holder.txtTitleView.setCompoundDrawablesWithIntrinsicBounds(
				drawableTyped.getResourceId(position, -1), 0, 0, 0);

		return convertView;
	}
}
