/*
 * Spinner adapter that lists purchased packages as "title (available/max)". Packages with no
 * banners left appear greyed out, and isEnabled reports them as not selectable. The closed spinner
 * uses the spinner_item_view_dropdown layout, while dropdown rows use the layout passed to the
 * constructor. Both views are cast directly to TextView, so each layout's root has to be a
 * TextView.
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
import com.mivolia.buzzapp.models.AdsPackage;

import java.util.ArrayList;

public class AdsPurchasedPackSpinnerAdapter extends ArrayAdapter<AdsPackage> implements SpinnerAdapter {
	private ArrayList<AdsPackage> list = new ArrayList<AdsPackage>();
	private LayoutInflater inflater;
	private int resource;
	
	public AdsPurchasedPackSpinnerAdapter(Context context, int resource, ArrayList<AdsPackage> objects) {
		super(context, resource, objects);
		this.inflater = LayoutInflater.from(context);
		this.resource = resource;
		this.list = objects;
	}
	
	/**
	 * Positions whose package has available_banners of 0 are reported as disabled, so the dropdown
	 * will not let them be picked.
	 */
	@Override
	public boolean isEnabled(int position) {
		AdsPackage pack = list.get(position);
		return pack.available_banners != 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		TextView titleView;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.spinner_item_view_dropdown, null);
			titleView = (TextView)convertView;
		} else {
			titleView = (TextView)convertView;
		}
		AdsPackage pack = list.get(position);
		// E.g. title "Gold", 2 available, 5 allowed gives "Gold (2/5)".
		titleView.setText(pack.title +" ("+pack.available_banners+"/"+pack.max_allowed_banners+")");
		if (pack.available_banners == 0) {
			titleView.setEnabled(false);
		} else {
			titleView.setEnabled(true);
		}
		return convertView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView titleView;
		if (convertView == null) {
			convertView = inflater.inflate(resource, null);
			titleView = (TextView) convertView;
		} else {
			titleView = (TextView) convertView;
		}
		AdsPackage pack = list.get(position);
		// Same label and enabled rule as getView, applied to each dropdown row.
		titleView.setText(pack.title +" ("+pack.available_banners+"/"+pack.max_allowed_banners+")");
		if (pack.available_banners == 0) {
			titleView.setEnabled(false);
		} else {
			titleView.setEnabled(true);
		}
		return convertView;
	}
}
