/*
 * Shows the classified locations under one parent location and lets the host ClassifiedActivity
 * either drill into its sub-locations or open its classifieds. onActivityCreated checks
 * connectivity and starts CountrySync. That task downloads the array in the background, skips
 * entries with ID "0", and fills the adapter's list in onPostExecute. countrySync guards against
 * overlapping loads: it is set when a task starts, cleared when it finishes, and cancelled in
 * onDestroy.
 */
package com.mivolia.buzzapp.fragment;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivolia.buzzapp.ClassifiedActivity;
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

public class ClassifiedCountryFragment extends Fragment {
	private List<Countries> list = new ArrayList<Countries>();
	private CountriesListAdapter adapter;
	private CountrySync countrySync;

	private ConnectionDetector cd;
	private AlertDialogManager noConnDialog;
	private ProgressBar progressBar;
	private TextView emptyViewMsg;
	private ListView listView;

	/**
	 * doInBackground builds its request from the location_id argument, so instances should come
	 * from this factory.
	 */
	public static ClassifiedCountryFragment getInstance(String packId, String locationId) {
		ClassifiedCountryFragment f = new ClassifiedCountryFragment();
		Bundle b = new Bundle();
		b.putString("package_id", packId);
		b.putString("location_id", locationId);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.directory_listing_fragment, null);

		progressBar = (ProgressBar) view.findViewById(R.id.progress);
		emptyViewMsg = (TextView) view.findViewById(R.id.empty_msg_view);

		listView = (ListView) view.findViewById(R.id.usersList);
		adapter = new CountriesListAdapter(getActivity(), R.layout.simple_list_item1, list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Requires a ClassifiedActivity host. A location with hasLocation opens the state
				// list; others open the classifieds for that location.
				if (list.get(position).hasLocation) {
					((ClassifiedActivity) getActivity())
							.getStateFragment(list.get(position));
				} else {
					((ClassifiedActivity) getActivity())
							.getCountryClassified(list.get(position));
				}
			}
		});
		listView.setAdapter(adapter);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// noConnDialog is created here and showMessage also uses it, so neither dialog can be
		// shown before this callback.
		cd = new ConnectionDetector(getActivity());
		noConnDialog = new AlertDialogManager();

		if (cd.isConnectingToInternet()) {
			getCountryList();
		}
		else {
			showNoConnection();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (countrySync != null)
			countrySync.cancel(true);
	}

	private void showNoConnection() {
		noConnDialog.showAlertDialog(getActivity(),
				getString(R.string.no_connection_title),
				getString(R.string.no_connection_msg), false);
	}

	private void getCountryList() {
		// Only one load runs at a time: a call while a task is running does nothing.
		if(countrySync == null) {
			countrySync = new CountrySync();
			countrySync.execute();
		}
	}

	public void showMessage(String msg) {
		// Shown with an empty title, reusing the same dialog helper as the no-connection message.
		noConnDialog.showAlertDialog(getActivity(), "", msg, false);
	}

	private class CountrySync extends AsyncTask<Void, Void, String> {

		// rows gathered off the UI thread, handed to the adapter's list in onPostExecute
		List<Countries> _list = new ArrayList<Countries>();
		// taken while attached: the texts below are read even after the fragment has left
		Resources res = getResources();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Emptying the list before the request keeps stale rows from mixing with the new ones.
			list.clear();
			adapter.notifyDataSetChanged();
			progressBar.setVisibility(View.VISIBLE);
			emptyViewMsg.setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(Void... params) {
			HttpCalls request = new HttpCalls();
			String url;
			String result;
			try {
				url = "http://api.example/apis/API2/" + "api_list_classifieds_locations.php?" +
                        "Location_ID=" + getArguments().getString("location_id");
				// Every exception path returns a resource text, so onPostExecute never receives
				// null; the result is "" only after a successful parse.
				request.onGetExecute(url);
				result = parseJson(request.contents);
			} catch (JSONException e) {
				e.printStackTrace();
				result = res.getString(R.string.json_parsing_error);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				result = res.getString(R.string.clientprotocol_error);
			} catch (IOException e) {
				e.printStackTrace();
				result = res.getString(R.string.io_error);
			}

			return result;	
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressBar.setVisibility(View.GONE);
			list.addAll(_list);
			// Rows found replace the empty message. With none, a non-empty result is an error
			// shown in a dialog, and an empty one means the server had no locations, shown as the
			// empty message with the list hidden.
			if(list.size() > 0) {
				emptyViewMsg.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
			} else if (list.size() == 0) {
				if(!result.equals("")) {
					showMessage(result);
				} else {
					emptyViewMsg.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
				
			}
			// Clearing it lets getCountryList start another load later.
			countrySync = null;
		}

		private String parseJson(String contents) throws JSONException {
			// Example: a response array with IDs "0", "12" and "15" yields two rows. Anything
			// other than a JSON array throws and becomes the parsing error text.
			JSONArray jArr = new JSONArray(contents);
			for(int i = 0 ; i < jArr.length() ; i++) {
				Countries c = BuzzUtils.jsonToClassifiedCountry(jArr.getJSONObject(i));
                if(!c.ID.equals("0")) {
				    _list.add(c);
                }
			}
			return "";
		}
	}
}
