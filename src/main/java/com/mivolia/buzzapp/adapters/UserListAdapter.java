/*
 * Binds a list of Users to rows that show a picture, a name, an optional status and friend-request
 * buttons, and turns button taps into SocketService calls. getView inflates a row once, keeps its
 * views in a Holder and wires the three buttons. Every later bind fills the texts, picks which
 * controls show from the isRequestList, isSent and isStatus flags, and tags each button with that
 * row's user. A tap builds a ResponseRequestListener that reads the tag and calls the service
 * given through setSocketService; if no service was set, a tap does nothing.
 */
package com.mivolia.buzzapp.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.SocketService;
import com.mivolia.buzzapp.customviews.SwipeListView;
import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.BuzzAppImageLoader;

import java.util.ArrayList;
import java.util.List;

public class UserListAdapter extends ArrayAdapter<Users> {
	/**
	 * Both list fields end up referring to the list passed to the constructor, the same object the
	 * ArrayAdapter holds, so the empty lists created here are replaced at once.
	 */
	private List<Users> list = new ArrayList<>();
	private List<Users> mfilterlist = new ArrayList<>();
	private int resource;
	private LayoutInflater inflater;
	private BuzzAppImageLoader iLoader;
	private boolean isStatus;
	private int userId;
	private SharedPreferences pref;
	private boolean isRequestList;
	private SocketService socketService;
	private boolean isSent;
	private ProgressDialog pDialog;

	public UserListAdapter(Context context, int resource, List<Users> objects) {
		super(context, resource, objects);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.resource = resource;
		this.list = objects;
		this.mfilterlist = objects;
		iLoader = new BuzzAppImageLoader(context);
		iLoader.isSample = true;
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		userId = pref.getInt("user_id", 0);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(resource, null);
			holder = new Holder();
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.profile_pic);
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.statusView = (TextView) convertView
					.findViewById(R.id.status);
			holder.acceptBtn = (TextView) convertView
					.findViewById(R.id.accept_btn);
			holder.declineBtn = (TextView) convertView
					.findViewById(R.id.decline_btn);
			holder.cancelBtn = (TextView) convertView
					.findViewById(R.id.cancel_btn);
			// Listeners are attached only when a row is first inflated. They find the user through
			// the button's tag at tap time, so a recycled row acts on whichever user it was last
			// bound to.
			holder.acceptBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Accept and decline share one path and differ only in the isAccept flag
					// passed in.
					new ResponseRequestListener(true,v).onAcceptingRequest();
				}
			});
			holder.declineBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new ResponseRequestListener(false,v).onAcceptingRequest();
				}
			});
			holder.cancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new ResponseRequestListener(false,v).onCancelRequest();
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		if (parent instanceof SwipeListView) {
			((SwipeListView) parent).recycle(convertView, position);
		}
		String name = list.get(position).fullName;
		// An empty full name falls back to the username.
		if (name.equals("")) {
			name = list.get(position).username;
		}
		holder.nameView.setText(name);
		String status = list.get(position).status;
		holder.statusView.setText(status);
		// There are three layouts. A sent-request list shows only Cancel, and a received-request
		// list shows Accept and Decline; both hide the status. Any other list hides all buttons
		// and shows the status only when isStatus is set. Each branch sets every view's visibility
		// because a recycled row keeps the state of its last bind.
		if (isRequestList) {
			if (isSent) {
				holder.cancelBtn.setVisibility(View.VISIBLE);
				holder.acceptBtn.setVisibility(View.GONE);
				holder.declineBtn.setVisibility(View.GONE);
			} else {
				holder.cancelBtn.setVisibility(View.GONE);
				holder.acceptBtn.setVisibility(View.VISIBLE);
				holder.declineBtn.setVisibility(View.VISIBLE);
			}
			holder.statusView.setVisibility(View.GONE);
		} else {
			if (isStatus) {
				holder.statusView.setVisibility(View.VISIBLE);
			} else {
				holder.statusView.setVisibility(View.GONE);
			}
			holder.acceptBtn.setVisibility(View.GONE);
			holder.declineBtn.setVisibility(View.GONE);
			holder.cancelBtn.setVisibility(View.GONE);
		}
		iLoader.DisplayImage(list.get(position).imagePath, holder.imageView);
		// The tags are reset on every bind, which keeps the once-attached listeners pointed at the
		// current row's user.
		holder.acceptBtn.setTag(list.get(position));
		holder.declineBtn.setTag(list.get(position));
		holder.cancelBtn.setTag(list.get(position));

		return convertView;
	}

	/**
	 * The flags are read in getView, so they affect rows bound after this call; isSent matters
	 * only when isRequestList is true.
	 */
	public void setIsRequestList(boolean isRequestList, boolean isSent) {
		this.isRequestList = isRequestList;
		this.isSent = isSent;

	}

	public void setIsStatus(boolean isStatus) {
		this.isStatus = isStatus;
	}

	public void setSocketService(SocketService socketService) {
		this.socketService = socketService;
	}

	private class Holder {
		private ImageView imageView;
		private TextView nameView;
		private TextView statusView;
		private TextView acceptBtn;
		private TextView declineBtn;
		private TextView cancelBtn;
	}

	private class ResponseRequestListener {

		private Users user;
		private boolean isAccept;
		private View view;
		/**
		 * The Users comes from the clicked button's tag, set in getView.
		 */
		public ResponseRequestListener(boolean isAccept,View view) {
			this.isAccept = isAccept;
			this.user = (Users) view.getTag();
			this.view = view;
		}

		public void onCancelRequest() {
			try {
				if (socketService != null) {
					// Sends the user's _ID as a string, with null and true as the other arguments.
					// Any exception from the service is printed and shown as a generic error
					// toast.
					socketService.onFriendRequest(user._ID + "", null, true);
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(R.string.something_goes_wrong);
			}
		}

		private void onAcceptingRequest() {
			try {
				if (socketService != null) {
					// isAccept picks the reply text: true sends "Accepted" and false sends
					// "Decline".
					socketService.onFriendRequestAccept(user._ID + "",
							isAccept ? "Accepted"
									: "Decline");
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(R.string.something_goes_wrong);
			}
		}
	}

	private void showToast(String message) {
		Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
	}

	private void showToast(int message) {
		Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
	}

}
