package com.mivolia.buzzapp.adapters;

import android.content.Context;

import com.mivolia.buzzapp.models.ChatRoomCategories;

import java.util.List;

/** The chat rooms of one country: the room's title and how many users have joined it. */
public class CategoryCountriesListAdapter extends TextRowAdapter<ChatRoomCategories> {

	public CategoryCountriesListAdapter(Context context, int resource, List<ChatRoomCategories> objects) {
		super(context, resource, objects);
	}

	@Override
	protected String text(ChatRoomCategories item) {
		return item.title + " (" + item.countJoinUser + ")";
	}
}
