/*
 * Shows the server's country list and passes a tapped country to the hosting activity.
 * onCreateView builds the adapter over the list field. It starts a CountrySync task only when the
 * list is empty and a connection is available; otherwise it shows a no-connection dialog.
 * CountrySync downloads and parses in the background, then on the UI thread refills the list and
 * notifies the adapter. Because the list lives in the fragment, a recreated view reuses the loaded
 * countries without fetching again.
 */
package com.mivolia.buzzapp.fragment;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mivolia.buzzapp.ChatRoomsListActivity;
import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.adapters.CountriesListAdapter;
import com.mivolia.buzzapp.models.Countries;
import com.mivolia.buzzapp.util.AlertDialogManager;
import com.mivolia.buzzapp.util.BuzzUtils;
import com.mivolia.buzzapp.util.ConnectionDetector;
import com.mivolia.buzzapp.util.HttpCalls;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * The country list shared by ChatRoomsListActivity (loadChatRooms) and UsersListActivity
 * (loadStateList): a tap hands the country to whichever of them hosts the fragment.
 */
public class CountryFragment extends Fragment {
	/** Implemented by UsersListActivity, which goes on to the states of the chosen country. */
	public interface StateListHost {
		void loadStateList(Countries countries);
	}

	private CountriesListAdapter adapter;
	/**
	 * Backing list of the adapter; it is only refilled in place, never replaced, so the adapter
	 * always sees the current contents.
	 */
	private List<Countries> list = new ArrayList<Countries>();
	/**
	 * The running task, or null; it keeps a second download from starting while one is running.
	 */
	private CountrySync countrySync;
	private AlertDialogManager noConnDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.listview, null);
		ListView listView = (ListView) view.findViewById(R.id.usersList);
		adapter = new CountriesListAdapter(getActivity(), R.layout.simple_list_item1, list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long arg3) {
				Countries c = list.get(index);
				// ChatRoomsListActivity is checked first, so an activity that is both kinds gets
				// loadChatRooms; a host that is neither ignores the tap.
				if (getActivity() instanceof ChatRoomsListActivity) {
					((ChatRoomsListActivity) getActivity()).loadChatRooms(c);
				} else if (getActivity() instanceof StateListHost) {
					((StateListHost) getActivity()).loadStateList(c);
				}
			}
		});
		if (list.isEmpty()) {
			if (new ConnectionDetector(getActivity()).isConnectingToInternet()) {
				getCountryList();
			} else {
				showMessage(getString(R.string.no_connection_title), getString(R.string.no_connection_msg));
			}
		}
		return view;
	}

	private void getCountryList() {
		if (countrySync == null) {
			countrySync = new CountrySync();
			countrySync.execute();
		}
	}

	private void showMessage(String title, String message) {
		// One dialog manager is created on first use and reused for every message.
		if (noConnDialog == null) {
			noConnDialog = new AlertDialogManager();
		}
		noConnDialog.showAlertDialog(getActivity(), title, message, false);
	}

	private class CountrySync extends AsyncTask<Void, Void, String> {
		/**
		 * Filled on the background thread and read in onPostExecute, which runs only after
		 * doInBackground returns.
		 */
		private List<Countries> result = new ArrayList<Countries>();

		@Override
		protected String doInBackground(Void... params) {
			HttpCalls request = new HttpCalls();
			try {
				request.onGetExecute("http://chatservice.example/apis/API2/api_list_country.php");
				// The response body must be a JSON array of country objects; anything else throws
				// JSONException.
				JSONArray jArr = new JSONArray(request.contents);
				for (int i = 0; i < jArr.length(); i++) {
					result.add(BuzzUtils.jsonToCountry(jArr.getJSONObject(i)));
				}
				// An empty string means success; any other return value is an error message for
				// onPostExecute. If a failure happens partway through the loop, the countries
				// parsed before it stay in result.
				return "";
			} catch (JSONException e) {
				e.printStackTrace();
				return getString(R.string.json_parsing_error);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return getString(R.string.clientprotocol_error);
			} catch (IOException e) {
				e.printStackTrace();
				return getString(R.string.io_error);
			}
		}

		@Override
		protected void onPostExecute(String message) {
			// Cleared first, so a later onCreateView with an empty list can start a new download.
			countrySync = null;
			// The fragment may have been detached while the task ran; in that case nothing is
			// shown and result is dropped.
			if (getActivity() == null) {
				return;
			}
			// clear and addAll keep the same list object the adapter was built on.
			list.clear();
			list.addAll(result);
			adapter.notifyDataSetChanged();
			if (!message.equals("")) {
				showMessage("", message);
			}
		}
	}
}
