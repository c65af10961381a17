/*
 * Lists DirectorySubscriptPackage items as one TextView row each, with TextRowAdapter building and
 * recycling the views.
 */
package com.mivolia.buzzapp.adapters;

import android.content.Context;

import com.mivolia.buzzapp.models.DirectorySubscriptPackage;

import java.util.List;

/** Spinner of subscription packages, showing each package's name. */
public class SubscriptPackAdapter extends TextRowAdapter<DirectorySubscriptPackage> {

	public SubscriptPackAdapter(Context context, int resource, List<DirectorySubscriptPackage> objects) {
		super(context, resource, objects);
	}

	/**
	 * Row text is the package's name field, shown in both the closed and the open spinner.
	 */
	@Override
	protected String text(DirectorySubscriptPackage item) {
		return item.name;
	}
}
