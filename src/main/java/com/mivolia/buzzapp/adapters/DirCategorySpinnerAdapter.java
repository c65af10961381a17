package com.mivolia.buzzapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivolia.buzzapp.models.MainCategory;

import java.util.List;

/** Spinner of directory categories, showing each title. */
public class DirCategorySpinnerAdapter extends ArrayAdapter<MainCategory> {

	private List<MainCategory> list;
	private LayoutInflater inflater;
	private int resource;

	public DirCategorySpinnerAdapter(Context context, int resource, List<MainCategory> objects) {
		super(context, resource, objects);
		this.inflater = LayoutInflater.from(context);
		this.resource = resource;
		this.list = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView = (TextView) (convertView == null ? inflater.inflate(resource, null) : convertView);
		textView.setText(list.get(position).title);
		return textView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}
}
