package com.mivolia.buzzapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivolia.buzzapp.models.Countries;

import java.util.List;

/** Spinner of directory locations, showing each name. */
public class DirCountriesSpinnerAdapter extends ArrayAdapter<Countries> {

	private List<Countries> list;
	private LayoutInflater inflater;
	private int resource;

	public DirCountriesSpinnerAdapter(Context context, int resource, List<Countries> objects) {
		super(context, resource, objects);
		this.inflater = LayoutInflater.from(context);
		this.resource = resource;
		this.list = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView = (TextView) (convertView == null ? inflater.inflate(resource, null) : convertView);
		textView.setText(list.get(position).countryName);
		return textView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}
}
