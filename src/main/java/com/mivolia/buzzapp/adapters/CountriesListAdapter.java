/*
 * Shows countries as plain text rows or as checkable rows. The mode depends on whether the
 * constructor was given a text-view resource id. In checkable mode each CheckBox is tagged with
 * its Countries entry, and clicks write the checked state back into that entry's isSelected flag.
 * The selection therefore lives in the model list and survives row recycling. An entry with ID
 * "-1" acts as a select-all switch, and unchecking any other entry clears the first entry.
 */
package com.mivolia.buzzapp.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mivolia.buzzapp.models.Countries;

import java.util.ArrayList;
import java.util.List;

public class CountriesListAdapter extends ArrayAdapter<Countries> {

	private List<Countries> list = new ArrayList<Countries>();
	private int resource;
	/**
	 * -1 marks plain-text mode. The value is only compared and is never used to look up a view.
	 */
	private int textViewResourceId = -1;
	private LayoutInflater inflater;

	public CountriesListAdapter(Context context, int resource, int textViewResourceId, List<Countries> objects) {
		super(context, resource, objects);
		this.inflater = LayoutInflater.from(context);
		this.resource = resource;
		this.textViewResourceId = textViewResourceId;
		this.list = objects;
	}
	
	public CountriesListAdapter(Context context, int resource, List<Countries> objects) {
		super(context, resource, objects);
		this.inflater = LayoutInflater.from(context);
		this.resource = resource;
		this.list = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// Gravity and padding are applied only to newly inflated rows; recycled rows already carry
		// them.
		if(textViewResourceId == -1) {
			TextView textView = null; 
			if(convertView == null) {
				textView = (TextView) inflater.inflate(resource, null);
				textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				textView.setPadding(10, 10, 10, 10);
			}
			else {
				textView = (TextView) convertView;
			}
			textView.setText(list.get(position).countryName);
			view = textView;
		}
		else {
			CheckBox chkTextView = null;
			if(convertView == null) {
				chkTextView = (CheckBox) inflater.inflate(resource, null);
				// The listener is attached once per inflated CheckBox, so it reads its entry from
				// the tag set at each bind rather than from the position.
				chkTextView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Countries c = (Countries) v.getTag();
						c.isSelected = ((CheckBox)v).isChecked();
						// the entry with ID "-1" toggles every entry
						if(c.ID.equals("-1"))
							selectAll(c.isSelected);
						else
							if(!c.isSelected) {
								// Index 0 is treated as the select-all entry. With [All, A, B] all
								// checked, unchecking B leaves B and All false and A still true.
								if(list.get(0).isSelected)
									list.get(0).isSelected = false;
							}
						// Redraws every row so other checkboxes show flags changed by selectAll or
						// by the index-0 reset.
						notifyDataSetChanged();
					}
				});
			}
			else {
				chkTextView = (CheckBox) convertView;
			}
			chkTextView.setText(list.get(position).countryName);
			// The checked state is reapplied from the model on every bind, because a recycled
			// CheckBox keeps its previous state.
			chkTextView.setChecked(list.get(position).isSelected);
			chkTextView.setTag(list.get(position));
			view = chkTextView;
		}
		return view;
	}
	
	/**
	 * Sets every entry's flag, including the select-all entry, and leaves the redraw to the
	 * caller.
	 */
	protected void selectAll(boolean isSelected) {
		for(Countries c : list) {
			c.isSelected = isSelected;
		}
	}

}
