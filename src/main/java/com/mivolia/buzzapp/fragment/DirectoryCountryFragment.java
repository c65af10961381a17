/*
 * Shows the list of locations for the location id given in the arguments, and lets the user pick
 * one. onActivityCreated checks connectivity once, then either starts a CountrySync load or shows
 * a no-connection dialog. CountrySync clears the shared list on the UI thread and downloads a JSON
 * array in the background, parsing it into a private list. onPostExecute then merges that list
 * into the adapter's list, or shows an error dialog or the empty view. A tap hands the chosen
 * Countries to the hosting DirectoriesActivity, and onDestroy cancels any load still running.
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

import com.mivolia.buzzapp.DirectoriesActivity;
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

public class DirectoryCountryFragment extends Fragment{

	private ProgressBar progressBar;
	private TextView emptyViewMsg;
	private ListView listView;
	
	private CountriesListAdapter adapter;
	/**
	 * Backing list of the adapter; it is changed only on the UI thread (onPreExecute and
	 * onPostExecute), never from doInBackground.
	 */
	private List<Countries> list;
	
	private ConnectionDetector cd;
	private AlertDialogManager noConnDialog;
	
	/**
	 * Non-null only while a load is in flight; onPostExecute sets it back to null so
	 * getCountryList can start a new load.
	 */
	private CountrySync countrySync;
	
	public DirectoryCountryFragment() {
		list = new ArrayList<Countries>();
	}
	
	/**
	 * Of the two arguments, only location_id is read by this fragment, when the request URL is
	 * built.
	 */
	public static DirectoryCountryFragment getInstance(String packID, String locationID) {
		DirectoryCountryFragment fragment = new DirectoryCountryFragment();
		
		Bundle args = new Bundle();
		args.putString("package_id", packID);
		args.putString("location_id", locationID);
		
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.directory_listing_fragment, null);
		
		progressBar = (ProgressBar) view.findViewById(R.id.progress);
		emptyViewMsg = (TextView) view.findViewById(R.id.empty_msg_view);
		
		listView = (ListView) view.findViewById(R.id.usersList);
		
		// The adapter wraps this same list instance, so changing the list and calling
		// notifyDataSetChanged is enough to refresh the rows.
		adapter = new CountriesListAdapter(getActivity(), R.layout.simple_list_item1, list);
		
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int pos,
					long id) {
				// Countries with sub-locations open the state list, others open the directory directly
				if(list.get(pos).hasLocation)
					((DirectoriesActivity) getActivity()).getStateFragment(list.get(pos));
				else
					((DirectoriesActivity) getActivity()).getCountryDirectory(list.get(pos));
			}
		});
		
		listView.setAdapter(adapter);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		cd = new ConnectionDetector(getActivity());
		noConnDialog = new AlertDialogManager();
		
		// Connectivity is tested only here; when offline, the dialog is shown and no load is
		// attempted.
		if(cd.isConnectingToInternet())
			getCountryList();
		else
			showNoConnection();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancel(true) interrupts the background work, and AsyncTask then skips onPostExecute, so
		// the views of a destroyed fragment are not touched.
		if (countrySync != null)
			countrySync.cancel(true);
	}

	private void showNoConnection() {
		noConnDialog.showAlertDialog(getActivity(), getString(R.string.no_connection_title), getString(R.string.no_connection_msg), false);
	}
	
	private void getCountryList() {
		// Ignores the call while a load is running, so two tasks never append to the list at once.
		if(countrySync == null){
			countrySync = new CountrySync();
			countrySync.execute();
		}
	}
	
	private class CountrySync extends AsyncTask<Void, Void, String> {
		
		// rows gathered off the UI thread, handed to the adapter's list in onPostExecute
		List<Countries> _list = new ArrayList<Countries>();
		// taken while attached: the texts below are read even after the fragment has left
		Resources res = getResources();
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Old rows are removed before loading, so a failed load leaves an empty list rather
			// than stale data.
			list.clear();
			adapter.notifyDataSetChanged();
			
			progressBar.setVisibility(View.VISIBLE);
			emptyViewMsg.setVisibility(View.GONE);
		}
		
		@Override
		protected String doInBackground(Void... params) {
			HttpCalls request = new HttpCalls();
			try {
				String url = "http://directory-api.example/apis/API2/api_list_directory_locations.php?Location_ID=" + getArguments().getString("location_id");
				
				request.onGetExecute(url);
				// parseJson returns "" on success, while each catch branch returns a non-empty
				// message; onPostExecute relies on this to tell an error from an empty result.
				return parseJson(request.contents);
				
			} catch (JSONException e) {
				e.printStackTrace();
				return res.getString(R.string.json_parsing_error);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return res.getString(R.string.clientprotocol_error);
			} catch (IOException e) {
				e.printStackTrace();
				return res.getString(R.string.io_error);
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressBar.setVisibility(View.GONE);
			// The rows are merged here on the UI thread, because the adapter's list must not
			// change off that thread.
			list.addAll(_list);
			
			if(list.size() > 0){
				emptyViewMsg.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				
				adapter.notifyDataSetChanged();
			}else if (list.size() == 0) {
				// With no rows, a non-empty result is an error shown in a dialog, and "" means the
				// server simply sent none, so the empty view is shown.
				if(!result.equals(""))
					showMessage(result);
				else{
					emptyViewMsg.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
			}
			
			countrySync = null;
		}
		
		private String parseJson(String contents) throws JSONException {
			JSONArray jArr = new JSONArray(contents);
			
			for (int i = 0; i < jArr.length(); i++) {
				Countries c = BuzzUtils.jsonToDirectoryCountry(jArr.getJSONObject(i));
				
				// Entries whose ID is "0" are dropped; for example, a three-element array with one
				// such entry yields two rows.
				if(!c.ID.equals("0"))
					_list.add(c);
			}
			
			return "";
		}
	}

	/**
	 * Shows the message in a dialog with an empty title, reusing the same dialog manager used for
	 * the no-connection alert.
	 */
	public void showMessage(String message) {
		noConnDialog.showAlertDialog(getActivity(), "", message, false);
	}
}
