/*
 * Lists Countries items by their countryName, building on TextRowAdapter for layout and row reuse.
 */
package com.mivolia.buzzapp.adapters;

import android.content.Context;

import com.mivolia.buzzapp.models.Countries;

import java.util.List;

/** Spinner of directory locations, showing each name. */
public class DirCountriesSpinnerAdapter extends TextRowAdapter<Countries> {

	public DirCountriesSpinnerAdapter(Context context, int resource, List<Countries> objects) {
		super(context, resource, objects);
	}

	/**
	 * Supplies countryName as the row text; DirStatesSpinnerAdapter inherits this unchanged.
	 */
	@Override
	protected String text(Countries item) {
		return item.countryName;
	}
}
