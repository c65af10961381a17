/*
 * Same rows as DirCountriesSpinnerAdapter: the states are Countries items, so each row shows its
 * countryName, and nothing is added here.
 */
package com.mivolia.buzzapp.adapters;

import android.content.Context;

import com.mivolia.buzzapp.models.Countries;

import java.util.List;

/** Spinner of a directory location's states, shown like the locations themselves. */
public class DirStatesSpinnerAdapter extends DirCountriesSpinnerAdapter {

	public DirStatesSpinnerAdapter(Context context, int resource, List<Countries> objects) {
		super(context, resource, objects);
	}
}
