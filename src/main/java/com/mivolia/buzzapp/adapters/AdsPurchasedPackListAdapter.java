/*
 * Lists the packages already bought, showing the title, price, description, purchase and expiry
 * dates, and the type and term. A "pay now" button opens the package's payLink through an
 * ACTION_VIEW intent. Rows for used packages get a dark gray background and the others get white.
 * Every view's text, visibility and colour is set again on each bind because rows are recycled.
 */
package com.mivolia.buzzapp.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.models.AdsPackage;

import java.util.ArrayList;
import java.util.List;

public class AdsPurchasedPackListAdapter extends ArrayAdapter<AdsPackage> {
	private List<AdsPackage> list = new ArrayList<AdsPackage>();
	private LayoutInflater inflater;
	private int resource;
	public AdsPurchasedPackListAdapter(Context activity, int resource, List<AdsPackage> objects) {
		super(activity, resource, objects);
		this.inflater = LayoutInflater.from(activity);
		this.resource = resource;
		this.list = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = inflater.inflate(resource, null);
			holder = new Holder();
			holder.titleView = (TextView) convertView.findViewById(R.id.title);
			holder.priceView = (TextView) convertView.findViewById(R.id.price);
			holder.descriptionView = (TextView) convertView.findViewById(R.id.description);
			holder.purchaseDateView = (TextView) convertView.findViewById(R.id.purchase_date);
			holder.expiredDateView = (TextView) convertView.findViewById(R.id.expired_date);
			holder.expiredDateView.setVisibility(View.VISIBLE);
			// The shared row layout's purchase button is turned into a "pay now" button once, at
			// inflation.
			holder.purchaseBtn = (TextView) convertView.findViewById(R.id.purchase_btn);
			holder.purchaseBtn.setText(R.string.pay_now);
			holder.purchaseBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The URL comes from the tag set during binding; ACTION_VIEW passes it to
					// whichever app handles the link.
					String url = (String) v.getTag();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					getContext().startActivity(intent);
					
				}
			});
			holder.packTypeView = (TextView) convertView.findViewById(R.id.package_type);
			holder.packTypeValueView = (TextView) convertView.findViewById(R.id.pack_type_value);
			convertView.setTag(holder);	
		} else {
			holder = (Holder) convertView.getTag();
		}
		AdsPackage pack = list.get(position);
		holder.descriptionView.setText(pack.description);
		holder.priceView.setText("Price:" + pack.price);
		holder.titleView.setText(pack.title);
		holder.purchaseDateView.setText(pack.Purchased_Date_Time);
		holder.expiredDateView.setText(pack.expired_date);
		// The final text is either the bare label or "Purchased on: " followed by the date.
		if(pack.Purchased_Date_Time.isEmpty()) {
			holder.purchaseDateView.setText("Purchased on:");
		} else {
			holder.purchaseDateView.setText("Purchased on: "+pack.Purchased_Date_Time);
		}
		
		holder.packTypeView.setText("Type:"+pack.package_value);
		// 1 = time based, 2 = impression based, 3 = recurring
		if(pack.package_type == 1) {
			if(pack.package_term.equalsIgnoreCase("m")) {
				holder.packTypeValueView.setText("For "+pack.duration_value+" month");
			} else if(pack.package_term.equalsIgnoreCase("y")) {
				holder.packTypeValueView.setText("For "+pack.duration_value+" year");
			} else if(pack.package_term.equalsIgnoreCase("w")) {
				holder.packTypeValueView.setText("For "+pack.duration_value+" week");
			}
		} else if(pack.package_type == 2) {
			holder.packTypeValueView.setText("For "+pack.duration_value+" impression");
		} else if(pack.package_type == 3) {
			if(pack.package_term.equalsIgnoreCase("m")) {
				holder.packTypeValueView.setText("For every "+pack.duration_value+" month");
			} else if(pack.package_term.equalsIgnoreCase("y")) {
				holder.packTypeValueView.setText("For every "+pack.duration_value+" year");
			} else if(pack.package_term.equalsIgnoreCase("w")) {
				holder.packTypeValueView.setText("For every "+pack.duration_value+" week");
			}
		}
		
		
		// An empty payLink hides the button; otherwise the link is stored as the tag the click
		// handler reads.
		if(pack.payLink.isEmpty()) {
			holder.purchaseBtn.setVisibility(View.GONE);
		} else {
			holder.purchaseBtn.setTag(pack.payLink);
			holder.purchaseBtn.setVisibility(View.VISIBLE);
		}
		// The expiry view is hidden for packages with no expiry date, even though it was made
		// visible at inflation.
		if(pack.expired_date.isEmpty()) {
			holder.expiredDateView.setVisibility(View.GONE);
		} else {
			holder.expiredDateView.setVisibility(View.VISIBLE);
		}
		// Both branches set a colour so a recycled row never keeps the previous row's background.
		if(pack.isUsed) {
			convertView.setBackgroundColor(Color.DKGRAY);
		} else {
			convertView.setBackgroundColor(Color.WHITE);
		}

		return convertView;
	}
	private class Holder {
		private TextView titleView;
		private TextView priceView;
		private TextView descriptionView;
		private TextView purchaseDateView;
		private TextView packTypeView;
		private TextView packTypeValueView;
		private TextView expiredDateView;
		private TextView purchaseBtn;
	}
}
