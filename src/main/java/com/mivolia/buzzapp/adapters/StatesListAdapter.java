package com.mivolia.buzzapp.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivolia.buzzapp.models.States;

import java.util.List;

/** Rows of state names (a TextView layout), over the caller's own list. */
public class StatesListAdapter extends ArrayAdapter<States> {

	private List<States> list;
	private int resource;
	private LayoutInflater inflater;

	public StatesListAdapter(Context context, int resource, List<States> objects) {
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
			textView.setPadding(10, 10, 10, 10);
		} else {
			textView = (TextView) convertView;
		}
		textView.setText(list.get(position).stateName);
		return textView;
	}
}
