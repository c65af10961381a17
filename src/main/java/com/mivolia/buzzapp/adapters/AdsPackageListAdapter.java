/*
 * Lists the ad packages that can be bought; each row shows the title, price, description, type,
 * term, purchase date and a purchase button. Tapping the button asks for confirmation, then runs
 * PurchasePackTask with the owning activity for that row's package. The package travels in the
 * button's tag, which getView sets again on every bind, so a recycled row always acts on the
 * package it currently shows. updateObject copies a purchase result into the matching list entry
 * and redraws.
 */
package com.mivolia.buzzapp.adapters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivolia.buzzapp.AdsPackageListActivity;
import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.models.AdsPackage;
import com.mivolia.buzzapp.util.PurchasePackTask;

import java.util.ArrayList;
import java.util.List;

public class AdsPackageListAdapter extends ArrayAdapter<AdsPackage> {
	/**
	 * The constructor replaces this empty list with the list it is given, which is the list
	 * ArrayAdapter also holds, so changes made in updateObject are seen by both.
	 */
	private List<AdsPackage> list = new ArrayList<AdsPackage>();
	private LayoutInflater inflater;
	private int resource;
	private AdsPackageListActivity activity;
	public AdsPackageListAdapter(AdsPackageListActivity activity, int resource, List<AdsPackage> objects) {
		super(activity, resource, objects);
		this.inflater = LayoutInflater.from(activity);
		this.resource = resource;
		this.list = objects;
		this.activity = activity;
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
			holder.purchaseBtn = convertView.findViewById(R.id.purchase_btn);
			// The listener is attached once per inflated row and reads the package from the
			// button's tag at click time rather than capturing a position.
			holder.purchaseBtn.setVisibility(View.VISIBLE);
			holder.purchaseBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					promptPurchase(v);
					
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
		
		// An empty purchase date shows only the label.
		if(pack.Purchased_Date_Time.isEmpty()) {
			holder.purchaseDateView.setText("Purchased on:");
		} else {
			holder.purchaseDateView.setText("Purchased on: "+pack.Purchased_Date_Time);
		}
		// Refreshed on every bind so the confirm dialog gets this row's package.
		holder.purchaseBtn.setTag(pack);
		return convertView;
	}

	/**
	 * OK reads the package from the tapped view's tag and starts the purchase task; Cancel just
	 * closes the dialog.
	 */
	protected void promptPurchase(View v) {
		new AlertDialog.Builder(getContext())
		.setTitle("Purchase Package")
		.setMessage("Do you want to purchase this Package?")
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				AdsPackage pack = (AdsPackage) v.getTag();
				PurchasePackTask purchaseTask = new PurchasePackTask(getContext(), pack, activity);
				purchaseTask.execute();
			}
		})
		.setNegativeButton(R.string.cancel, null).create().show();
		
	}

	/**
	 * Matches on Package_ID with equals and updates only the first match, redrawing only if one is
	 * found; if nothing matches, no change is made.
	 */
	public void updateObject(AdsPackage adsPack) {
		for (AdsPackage pack : list) {
			if(adsPack.Package_ID.equals(pack.Package_ID)) {
				pack.Purchased_Date_Time = adsPack.Purchased_Date_Time;
				pack.Package_Order_ID = adsPack.Package_Order_ID;
				notifyDataSetChanged();
				break;
			}
		}
		
	}

	private class Holder {
		private TextView titleView;
		private TextView priceView;
		private TextView descriptionView;
		private TextView purchaseDateView;
		private TextView packTypeView;
		private TextView packTypeValueView;
		private View purchaseBtn;
	}
}
