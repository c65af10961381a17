/*
 * Base for the adapters whose rows are a single TextView; a subclass only says which text an item
 * shows. getView inflates or reuses the row and sets that text. getDropDownView sends the open
 * spinner through the same path, so both use one layout.
 */
package com.mivolia.buzzapp.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/** A list or spinner over the caller's own list whose rows are one TextView (the resource) showing text(item). */
public abstract class TextRowAdapter<T> extends ArrayAdapter<T> {

	private LayoutInflater inflater;
	private int resource;

	public TextRowAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, objects);
		this.inflater = LayoutInflater.from(context);
		this.resource = resource;
	}

	/**
	 * Called for every row that is bound; its result goes straight to setText, so it decides all a
	 * row shows.
	 */
	protected abstract String text(T item);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView = (TextView) convertView;
		// Gravity is set only on newly inflated rows; recycled rows keep the gravity they were
		// given when first made.
		if (textView == null) {
			textView = (TextView) inflater.inflate(resource, null);
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		}
		textView.setText(text(getItem(position)));
		return textView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}
}
