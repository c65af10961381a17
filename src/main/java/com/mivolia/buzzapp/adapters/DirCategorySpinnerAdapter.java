/*
 * Lists main categories by their title, with layout and row reuse handled by TextRowAdapter.
 */
package com.mivolia.buzzapp.adapters;

import android.content.Context;

import com.mivolia.buzzapp.models.MainCategory;

import java.util.List;

/** Spinner of directory categories, showing each title. */
public class DirCategorySpinnerAdapter extends TextRowAdapter<MainCategory> {

	public DirCategorySpinnerAdapter(Context context, int resource, List<MainCategory> objects) {
		super(context, resource, objects);
	}

	/**
	 * Each row's text is the category's title field, in both the closed and the open spinner.
	 */
	@Override
	protected String text(MainCategory item) {
		return item.title;
	}
}
