/*
 * Shows users as checkable rows for sharing. Tapping a row flips that user's isSelected flag and
 * its checkmark. A fresh row view is inflated on every getView call and the recycled view is not
 * used. The constructor casts the context to Activity to get its inflater, so it must be given an
 * Activity.
 */
package com.mivolia.buzzapp.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.models.Users;

import java.util.List;

public class ShareContactListAdapter extends BaseAdapter {

	private static final String TAG = "ContactsListAdapter";
	private List<Users> list;
	private Context context;
	private SharedPreferences pref;
	private LayoutInflater inflate;

	public ShareContactListAdapter(Context _context, List<Users> list) {
		this.list = list;
		this.context = _context;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		inflate = ((Activity) context).getLayoutInflater();
	}

	@Override
	public int getCount() {
		return this.list.size();
	}

	@Override
	public Object getItem(int position) {
		return this.list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {

		// Each call inflates a new row, so every row gets its own listener and tag.
		View view = inflate.inflate(R.layout.share_contact_item, null);
		Users u = list.get(position);

		String label = u.fullName.trim();

		if (label.length() >= 0) {
			CheckedTextView textView = (CheckedTextView) view
					.findViewById(R.id.text1);
			textView.setText(label);
			// The tag ties the row to its Users object so the click handler can change that user.
			textView.setTag(list.get(position));
			textView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Users u = (Users) v.getTag();
					CheckedTextView ctv = (CheckedTextView) v;
					// Updates the checkmark at once. notifyDataSetChanged then redraws every row
					// from the flags.
					u.isSelected = !u.isSelected;
					ctv.setChecked(u.isSelected);
					notifyDataSetChanged();
				}
			});

			textView.setChecked(u.isSelected);
		}
		return view;
	}
}
