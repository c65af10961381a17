/*
 * Shows the friend list rows with name, optional status line and picture, lets the user unfriend a
 * row, and narrows rows by a name search. getView binds rows from list and stores each row's Users
 * in the unfriend button's tag, so a click reaches promptUnfriend, whose confirmation starts
 * onCancelFriendRequest. That task calls the server in the background and, on success, updates the
 * local user record and drops the user from both lists. ValueFilter searches mfilterlist, the full
 * set, and swaps list to the matches, so getCount, getItem and getView always read the current
 * filtered view.
 */
package com.mivolia.buzzapp.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivolia.buzzapp.BuzzApp;
import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.customviews.SwipeListView;
import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.BuzzAppImageLoader;
import com.mivolia.buzzapp.util.HttpCalls;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;

public class FriendUserListAdapter extends ArrayAdapter<Users> implements
		Filterable {

	/**
	 * The rows currently shown; after a search it points at the filter's result list rather than
	 * the list given to the constructor.
	 */
	private List<Users> list = new ArrayList<Users>();
	/**
	 * The full unfiltered set that searches run against; it starts as the same list object as
	 * list.
	 */
	private List<Users> mfilterlist = new ArrayList<Users>();
	private LayoutInflater inflater;
	private int resource;
	private BuzzAppImageLoader iLoader;
	/**
	 * Whether the status line is shown; false until setIsStatus is called, and only applied to
	 * rows bound after that call.
	 */
	private boolean isStatus;
	/**
	 * Kept in a field so onPostExecute can dismiss the dialog that onPreExecute showed.
	 */
	private ProgressDialog pDialog;
	private SharedPreferences pref;

	public FriendUserListAdapter(Context context, int resource,
			List<Users> objects) {
		super(context, resource, objects);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.resource = resource;
		this.list = objects;
		this.mfilterlist = objects;
		this.iLoader = new BuzzAppImageLoader(context);
		this.iLoader.isSample = true;

		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Creates the ValueFilter up front; getFilter returns that one instance from then on.
		getFilter();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Users getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {

		return list.get(position)._ID;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = inflater.inflate(resource, null);
			holder = new Holder();
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.profile_pic);
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.statusView = (TextView) convertView.findViewById(R.id.status);
			holder.acceptBtn = (TextView) convertView
					.findViewById(R.id.accept_btn);
			holder.declineBtn = (TextView) convertView
					.findViewById(R.id.decline_btn);
			holder.cancelBtn = (TextView) convertView
					.findViewById(R.id.cancel_btn);
			convertView.setTag(holder);

			// The listener is attached once per inflated view and reads the user from the button's
			// tag at click time, because a reused view is later bound to other rows.
			holder.btnUnfriend = convertView.findViewById(R.id.btnUnfriend);
			holder.btnUnfriend.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					promptUnfriend((Users) v.getTag());

				}
			});

		} else {
			holder = (Holder) convertView.getTag();
		}
		
		// Hands the reused view and its position to a SwipeListView parent before the row is
		// bound.
		if (parent instanceof SwipeListView) {
			((SwipeListView) parent).recycle(convertView, position);
		}

		// An empty fullName falls back to username, e.g. fullName "" and username "sam" shows
		// "sam".
		String name = list.get(position).fullName;
		if (name.equals(""))
			name = list.get(position).username;

		holder.nameView.setText(name);

		String status = list.get(position).status;

		holder.statusView.setText(status);
		if (isStatus)
			holder.statusView.setVisibility(View.VISIBLE);
		else
			holder.statusView.setVisibility(View.GONE);

		// These three buttons are always hidden in this adapter; only the unfriend button acts.
		holder.acceptBtn.setVisibility(View.GONE);
		holder.declineBtn.setVisibility(View.GONE);
		holder.cancelBtn.setVisibility(View.GONE);

		iLoader.DisplayImage(list.get(position).imagePath, holder.imageView);

		// The tag is reset on every bind so a recycled button carries the user now in this row.
		holder.btnUnfriend.setTag(list.get(position));
		return convertView;
	}

	protected void promptUnfriend(final Users friendUser) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage("Do you want unfriend this person?")
				.setPositiveButton(R.string.unfriend,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								onCancelFriendRequest(friendUser);
							}
						})
				.setNegativeButton(R.string.cancel, null).create().show();

	}

	/**
	 * Runs the cancel call off the main thread; the result string is empty on success and
	 * otherwise a message shown as a toast.
	 */
	protected void onCancelFriendRequest(final Users friendUser) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = ProgressDialog.show(getContext(), "", getContext()
						.getString(R.string.cancel_friend_request));
			}

			@Override
			protected String doInBackground(Void... params) {
				// execute http get
				String returnResponse = "Error";
				// The sender id comes from the stored user_id preference, 0 when it was never
				// stored.
				String url = "http://api.example/apis/API2/api_cancel_request.php"
						+ "?Sender_User_ID=" + pref.getInt("user_id", 0)
						+ "&Receiver_User_ID=" + friendUser._ID;

				HttpCalls request = new HttpCalls();
				// If either exception is thrown, returnResponse keeps "Error", which onPostExecute
				// shows as a toast.
				try {
					request.onGetExecute(url);
					returnResponse = extractJson(request.contents);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return returnResponse;
			}

			private String extractJson(String response) {
				String returnResponse = "";
				// Success is judged by text alone: a reply containing both "status" and "ok", such
				// as {"status":"ok"}, yields "", anything else "Invalid response".
				boolean status = (response.contains("status") && response
						.contains("ok"));
				if (!status) {
					returnResponse = "Invalid response";
				}
				return returnResponse;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (pDialog != null)
					pDialog.dismiss();

				// On success the user is marked "Invite" and written to the local store, updating
				// an existing record or adding a new one.
				if (result.equals("")) {
					friendUser.inviteStatus = "Invite";
					if (BuzzApp.dbSource.hasUser(friendUser._ID + "")) {
						BuzzApp.dbSource.onUserInviteStatusUpdate(friendUser);
					} else {
						BuzzApp.dbSource.addUser(friendUser);
					}

					// With no search applied both fields are the same list, so the second remove
					// finds nothing; after a search each list loses the user separately.
					mfilterlist.remove(friendUser);
					list.remove(friendUser);
					notifyDataSetChanged();
					notifyDataSetInvalidated();
				} else {
					Toast.makeText(getContext(), result, Toast.LENGTH_LONG)
							.show();
				}

			}
		}.execute();

	}

	private class Holder {
		private ImageView imageView;
		private TextView nameView;
		private TextView statusView;
		private TextView acceptBtn;
		private TextView declineBtn;
		private TextView cancelBtn;
		private View btnUnfriend;

	}

	/**
	 * Sets whether getView shows the status line.
	 */
	public void setIsStatus(boolean b) {
		this.isStatus = b;

	}

	private ValueFilter valueFilter;

	@Override
	public Filter getFilter() {
		if (valueFilter == null) {
			valueFilter = new ValueFilter();
		}
		return valueFilter;
	}

	private class ValueFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			// A null or empty query returns the full set; otherwise it keeps users whose fullName
			// contains the query ignoring case, e.g. "an" matches "Dana" and "ANNA", and users
			// with an empty fullName never match.
			if (constraint != null && constraint.length() > 0) {
				List<Users> filterList = new ArrayList<Users>();
				String query = "" + constraint;

				for (int i = 0; i < mfilterlist.size(); i++) {

					if ((mfilterlist.get(i).fullName).toLowerCase().contains(
							query.toLowerCase())) {
						filterList.add(mfilterlist.get(i));
					}

				}

				results.count = filterList.size();
				results.values = filterList;

			} else {
				results.count = mfilterlist.size();
				results.values = mfilterlist;
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {

			// With an empty query the result is mfilterlist itself, so list and mfilterlist become
			// the same object again.
			list = (ArrayList<Users>) results.values;
			notifyDataSetChanged();
		}

	}
}
