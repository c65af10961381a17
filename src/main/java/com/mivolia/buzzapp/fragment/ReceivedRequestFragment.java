/*
 * Shows the friend requests the current user has received, loaded from the server by a RequestTask
 * that also mirrors each user into BuzzApp.dbSource. onLoadingList starts a load when none is
 * running. It runs on creation and again whenever a broadcast reports a successful cancel, send or
 * response. A second broadcast hands a fresh SocketService to the list adapter. Tapping a row
 * opens ProfileActivity, and the user it returns replaces that row.
 */
package com.mivolia.buzzapp.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivolia.buzzapp.BuzzApp;
import com.mivolia.buzzapp.ProfileActivity;
import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.RequestListActivity;
import com.mivolia.buzzapp.SocketService;
import com.mivolia.buzzapp.adapters.UserListAdapter;
import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.BuzzUtils;
import com.mivolia.buzzapp.util.HttpCalls;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceivedRequestFragment extends Fragment {
	
	/**
	 * Request code for ProfileActivity, checked in onActivityResult.
	 */
	private static final int PROFILE_VIEW = 2;
	/**
	 * Values expected in the requestType extra of the friend-request broadcast.
	 */
	public static final int REQUEST_CANCEL_FRIEND_REQUEST 		= 1002;
	public static final int REQUEST_SEND_FRIEND_REQUEST 		= 1003;
	public static final int REQUEST_RESPONSE_FRIEND_REQUEST 	= 1004;
	private TextView emptyView;
	private ListView listView;
	private ProgressBar progressBar;
	private SharedPreferences	pref;
	private long userId;
	private UserListAdapter	adapter;
	private SocketService	socketService;
	private List<Users> list 		= new ArrayList<Users>();
	/**
	 * Row opened in ProfileActivity; onActivityResult writes the returned user back at this index.
	 */
	private int selIndex;
	/**
	 * Non-null while a load is running; onLoadingList uses it to skip a second load.
	 */
	private RequestTask requestTask;

	private IntentFilter reintServiceFilter		= new IntentFilter("action_re-int_service_object");
	private BroadcastReceiver reintServiceReceiver	= new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reads the current singleton again; the adapter is updated only when both the service
			// and the adapter exist.
			socketService	= SocketService.getInstance();
			
			if(socketService != null && adapter != null) {
				adapter.setSocketService(socketService);
			}
		}
	};
	
	private IntentFilter friendReqReceiverFilter	= new IntentFilter("action_friend_request_update");
	private BroadcastReceiver friendReqReceiver	= new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// An unknown or missing requestType (default 0) with an ok status falls to default
				// and changes nothing.
				int reqType	= intent.getIntExtra("requestType", 0);
				JSONObject json	= new JSONObject(intent.getStringExtra("response"));
				// Status is compared case-insensitively. Any other status goes to the host's
				// showResponseMessage, so the host must be a RequestListActivity.
				if(json.getString("status").equalsIgnoreCase("ok") == true) {
					switch (reqType) {
					
					case REQUEST_CANCEL_FRIEND_REQUEST:
						onLoadingList();
						break;
						
					case REQUEST_SEND_FRIEND_REQUEST:
						onLoadingList();
						break;
						
					case REQUEST_RESPONSE_FRIEND_REQUEST:
						onLoadingList();
						break;
						
					default:
						break;
					}
				} else {
					((RequestListActivity)getActivity()).showResponseMessage(json);
				}
			} catch (Exception e) {
				// A missing or malformed response, including one without a status, ends here and
				// is reported as a toast with the exception message.
				e.printStackTrace();
				((RequestListActivity)getActivity()).showToast(e.getMessage());
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		socketService	= SocketService.getInstance();
		
		View view	= inflater.inflate(R.layout.request_screen_layout, null);
		pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Defaults to 0 when no id is stored; extractJson compares users against this id.
		userId = pref.getInt("user_id", 0);
		emptyView	= (TextView) view.findViewById(R.id.empty_msg_view);
		progressBar	= (ProgressBar) view.findViewById(R.id.progress);

		listView	= (ListView) view.findViewById(R.id.usersList);
		adapter	= new UserListAdapter(getActivity(), R.layout.user_list_item, list);
		adapter.setSocketService(socketService);
		adapter.setIsRequestList(true, false);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long position) {
				Intent intent	= new Intent(getActivity(),ProfileActivity.class);
				intent.putExtra("friend", list.get(index));
				selIndex	= index;
				startActivityForResult(intent, PROFILE_VIEW);
			}
		});
		
		// The inflated layout is wrapped in a LinearLayout with 10 pixels of padding on each side,
		// and the fragment returns this wrapper.
		LinearLayout ll	= new LinearLayout(getActivity());
		ll.setPadding(10, 10, 10, 10);
		ll.addView(view);

		onLoadingList();
		
		return ll;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so broadcasts sent while the fragment is paused
		// are missed.
		getActivity().registerReceiver(reintServiceReceiver, reintServiceFilter);
		getActivity().registerReceiver(friendReqReceiver, friendReqReceiverFilter);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(friendReqReceiver);
		getActivity().unregisterReceiver(reintServiceReceiver);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case PROFILE_VIEW:
			
			Bundle extra	= data.getExtras();
			
			if(extra != null) {
				// The returned user comes back as a Serializable "friend" extra and is swapped in
				// at selIndex.
				Users user	= (Users) extra.getSerializable("friend");

				list.remove(selIndex);
				list.add(selIndex, user);
				adapter.notifyDataSetChanged();
			}
			
			break;
			
		default:
			break;
		}
	}

	public void onLoadingList() {
		// A call while a task runs is dropped, not queued; requestTask returns to null in
		// onPostExecute.
		if(requestTask == null) {
			requestTask	= new RequestTask();
			requestTask.execute();
		}
	}

	private class RequestTask extends AsyncTask<Void, Void, String> {
		
		List<Users> _list	= new ArrayList<Users>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			progressBar.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			
			// Old rows are cleared from the view before the request starts, so the list stays
			// empty until onPostExecute.
			_list = new ArrayList<Users>();
			list.clear();
			adapter.notifyDataSetChanged();
		}

		@Override
		protected String doInBackground(Void... params) {
			// An empty string means no error to show. Each caught failure swaps in a localized
			// message, which onPostExecute shows in emptyView when no users were loaded.
			String resultString = "";
			String loadquery = "http://social.example/apis/API2/api_list_fri_req_await.php?User_ID="+pref.getInt("user_id", 0)+"&Request_Type=received";
			HttpCalls request = new HttpCalls();
			try {
				request.onGetExecute(loadquery);
				// extractJson fills _list from the contents read by onGetExecute and returns an
				// empty string both on success and for a non-ok status.
				resultString = extractJson(request.contents);
			} catch (JSONException e) {
				e.printStackTrace();
				resultString = getString(R.string.json_parsing_error);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				resultString = getString(R.string.clientprotocol_error);
			} catch (IOException e) {
				e.printStackTrace();
				resultString = getString(R.string.io_error);
			}
			return resultString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			progressBar.setVisibility(View.GONE);
			
			// Example: three loaded users give three rows. With no users, a result of "" leaves
			// the empty view hidden, while an error message is shown in it.
			if(_list.size() > 0) {
				for (Users user : _list) {
					list.add(user);
				}
				
				adapter.notifyDataSetChanged();
			} else {
				if(result != null) {
					if(result.equals("") == false) {
						emptyView.setVisibility(View.VISIBLE);
						emptyView.setText(result);
					}
				} else {
					emptyView.setVisibility(View.VISIBLE);
					emptyView.setText(R.string.something_goes_wrong);
				}
			}
			
			requestTask	= null;
		}
		
		/**
		 * Parses the user array only when status is ok. Each user is converted by
		 * BuzzUtils.jsonToUser, then updated in the local store if present, or added unless its id
		 * is the current user's.
		 */
		private String extractJson(String contents) throws JSONException {
			JSONObject json		= new JSONObject(contents);
			
			if (json.getString("status").equalsIgnoreCase("ok")) {
				JSONArray jarr	= json.getJSONArray("users");
				
				for (int i = 0; i < jarr.length(); i++) {
					Users user	= BuzzUtils.jsonToUser(jarr.getJSONObject(i));
					_list.add(user);
					
					if(BuzzApp.dbSource.hasUser(user._ID+"") == true) {
						BuzzApp.dbSource.updateUserProfile(user);
					} else {
						if(user._ID != userId) {
							BuzzApp.dbSource.addUser(user);
						}
					}
				}
			} else {
				return "";
			}

			return "";
		}
	}
}
