/*
 * Lists MainCategory items as single-line rows of their title, with TextRowAdapter doing the
 * inflating and reuse.
 */
package com.mivolia.buzzapp.adapters;

import android.content.Context;

import com.mivolia.buzzapp.models.MainCategory;

import java.util.List;

/** Category rows: one TextView per category showing its title. */
public class MainCategoryListAdapter extends TextRowAdapter<MainCategory> {

	public MainCategoryListAdapter(Context context, int resource, List<MainCategory> objects) {
		super(context, resource, objects);
	}

	/**
	 * Row text is the title field, passed through unchanged.
	 */
	@Override
	protected String text(MainCategory item) {
		return item.title;
	}
}
