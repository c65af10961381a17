package com.mivolia.buzzapp.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivolia.buzzapp.models.MainCategory;

import java.util.List;

/** Category rows: one TextView per category showing its title. */
public class MainCategoryListAdapter extends ArrayAdapter<MainCategory> {

	private List<MainCategory> list;
	private int resource;
	private LayoutInflater inflater;

	public MainCategoryListAdapter(Context context, int resource, List<MainCategory> objects) {
		super(context, resource, objects);
		this.inflater = LayoutInflater.from(context);
		this.resource = resource;
		this.list = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView;
		if (convertView == null) {
			textView = (TextView) inflater.inflate(resource, null);
			textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		} else {
			textView = (TextView) convertView;
		}
		textView.setText(list.get(position).title);
		return textView;
	}
}
