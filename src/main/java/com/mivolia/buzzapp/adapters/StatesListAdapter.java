/*
 * Shows States items by stateName, leaving inflation, view reuse and the drop-down to
 * TextRowAdapter.
 */
package com.mivolia.buzzapp.adapters;

import android.content.Context;

import com.mivolia.buzzapp.models.States;

import java.util.List;

/** Rows of state names (a TextView layout), over the caller's own list. */
public class StatesListAdapter extends TextRowAdapter<States> {

	public StatesListAdapter(Context context, int resource, List<States> objects) {
		super(context, resource, objects);
	}

	/**
	 * Each row shows the state's stateName field as it stands.
	 */
	@Override
	protected String text(States item) {
		return item.stateName;
	}
}
