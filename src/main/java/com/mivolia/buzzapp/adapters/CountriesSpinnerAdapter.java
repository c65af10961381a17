/*
 * Adapter that shows country names in a spinner. It keeps the caller's list both in ArrayAdapter
 * and in its own field, and reads the names from that field. The closed spinner and its open list
 * inflate different layouts, and each reuses the view Android passes back.
 */
package com.mivolia.buzzapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.models.Countries;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner of country names taken from Countries.countryName.
 */
public class CountriesSpinnerAdapter extends ArrayAdapter<Countries> implements
		SpinnerAdapter {

	/**
	 * The constructor always replaces this with the caller's list, so the starting empty list is
	 * never read. Later changes to that list show here and in the ArrayAdapter alike.
	 */
	private List<Countries> list = new ArrayList<Countries>();
	private LayoutInflater inflater;
	private int resource;

	public CountriesSpinnerAdapter(Context context, int resource,
			List<Countries> objects) {

		super(context, resource, objects);
		inflater = LayoutInflater.from(context);
		this.resource = resource;
		this.list = objects;
	}

	/**
	 * The closed spinner always uses spinner_item_view_dropdown. The constructor's resource is
	 * used only by getDropDownView. Both layouts need a TextView as root.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		TextView textView;

		if (convertView == null)
			textView = (TextView) inflater.inflate(
					R.layout.spinner_item_view_dropdown, null);
		else
			textView = (TextView) convertView;

		// With an empty list, the view is returned with its text unchanged.
		if (list.size() > 0) {
			textView.setText(list.get(position).countryName);
		}

		return textView;
	}

	/**
	 * Builds each row of the open list from the constructor's layout, reusing convertView when one
	 * is given. The rows show the same countryName as the closed view.
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView textView;

		if (convertView == null)
			textView = (TextView) inflater.inflate(resource, null);
		else
			textView = (TextView) convertView;

		if (list.size() > 0) {
			textView.setText(list.get(position).countryName);
		}
		return textView;
	}
}
