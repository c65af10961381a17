/*
 * Lists the users of one state and opens a profile when a row is tapped. getInstance stores the
 * States object in the arguments. If the list is still empty, onCreateView sends a POST through
 * RequestApiController with the user id from the default preferences and the state's ID. The
 * controller calls back onTaskCompleted, which parses the JSON reply into the list and refreshes
 * the adapter, or shows a toast.
 */
package com.mivolia.buzzapp.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.mivolia.buzzapp.ProfileActivity;
import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.adapters.UserListAdapter;
import com.mivolia.buzzapp.models.States;
import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.BuzzUtils;
import com.mivolia.buzzapp.util.RequestApiController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** The users who live in one state (UsersListActivity's last step); a row opens that user's profile. */
public class UsersListFragment extends Fragment implements RequestApiController.AsyncTaskCompleteListener {
	/**
	 * Request code passed to RequestApiController; onTaskCompleted does not check it, since this
	 * fragment sends only one kind of request.
	 */
	private static final int REQUEST_USERS = 1001;
	private UserListAdapter adapter;
	private List<Users> list = new ArrayList<Users>();

	/**
	 * Use this factory rather than the constructor: onCreateView reads the "state" argument and
	 * fails without it.
	 */
	public static UsersListFragment getInstance(States state) {
		UsersListFragment fragment = new UsersListFragment();
		Bundle b = new Bundle();
		b.putSerializable("state", state);
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.listview, null);
		ListView listView = (ListView) view.findViewById(R.id.usersList);
		adapter = new UserListAdapter(getActivity(), R.layout.user_list_item, list);
		adapter.setIsStatus(true);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long arg3) {
				Intent intent = new Intent(getActivity(), ProfileActivity.class);
				// index is both the adapter position and the list index, because the adapter is
				// built on list.
				intent.putExtra("friend", list.get(index));
				startActivity(intent);
			}
		});
		// Only an empty list triggers a request, so a recreated view keeps the users already
		// loaded.
		if (list.isEmpty()) {
			States state = (States) getArguments().getSerializable("state");
			Map<String, String> map = new HashMap<String, String>();
			map.put("url", "http://api.example/apis/API2/api_list_users_by_state.php");
			// Sends user id 0 when no "user_id" is stored in the preferences.
			map.put("User_ID", String.valueOf(PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("user_id", 0)));
			map.put("State_ID", state.ID);
			// The controller is not kept; its reply arrives through the listener passed as the
			// last argument.
			new RequestApiController(getActivity(), map, true, REQUEST_USERS, "POST", this);
		}
		return view;
	}

	@Override
	public void onTaskCompleted(String response, boolean requestLoading, int requestCode) {
		// A detached fragment or a null response ends here without any message.
		if (getActivity() == null || response == null) {
			return;
		}
		try {
			JSONObject json = new JSONObject(response);
			// The reply must contain "status", and "ok" in any letter case means a "users" array
			// follows; a missing key throws and ends in the parsing-error toast.
			if (json.getString("status").equalsIgnoreCase("ok")) {
				JSONArray jarr = json.getJSONArray("users");
				// Cleared only once a "users" array is present, so a reply without one leaves the
				// old rows in place.
				list.clear();
				for (int i = 0; i < jarr.length(); i++) {
					list.add(BuzzUtils.jsonToUser(jarr.getJSONObject(i)));
				}
				adapter.notifyDataSetChanged();
				if (list.isEmpty()) {
					Toast.makeText(getActivity(), R.string.no_users_found, Toast.LENGTH_SHORT).show();
				}
			} else {
				// optString gives an empty string when the reply has no "message", so the toast
				// can be empty.
				Toast.makeText(getActivity(), json.optString("message"), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), R.string.json_parsing_error, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onError(Object object, boolean requestLoading, int requestCode) {
	}
}
