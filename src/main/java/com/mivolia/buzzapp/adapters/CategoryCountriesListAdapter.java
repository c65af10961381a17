package com.mivolia.buzzapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivolia.buzzapp.models.ChatRoomCategories;

import java.util.List;

/** The chat rooms of one country: the room's title and how many users have joined it. */
public class CategoryCountriesListAdapter extends ArrayAdapter<ChatRoomCategories> {

	private List<ChatRoomCategories> list;
	private int resource;
	private LayoutInflater inflater;

	public CategoryCountriesListAdapter(Context context, int resource, List<ChatRoomCategories> objects) {
		super(context, resource, objects);
		this.inflater = LayoutInflater.from(context);
		this.resource = resource;
		this.list = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView = (TextView) (convertView == null ? inflater.inflate(resource, null) : convertView);
		ChatRoomCategories room = list.get(position);
		textView.setText(room.title + " (" + room.countJoinUser + ")");
		return textView;
	}
}
