/*
 * Lists the advertisement packages for the user ID stored in default SharedPreferences. A load
 * runs after the activity is created, or when reloadList is called, but only while
 * ConnectionDetector reports a connection; otherwise a no-connection dialog is shown. The
 * background task fills its own list, and onPostExecute then copies it into the adapter's list on
 * the UI thread. Errors or an empty result appear in the empty-message view.
 */
package com.mivolia.buzzapp.fragment;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivolia.buzzapp.AdsPackageListActivity;
import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.adapters.AdsPackageListAdapter;
import com.mivolia.buzzapp.models.AdsPackage;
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
import org.json.JSONObject;

public class AdsPackagesListFragment extends Fragment{
		
	private ListView listView;
	private TextView emptyView;
	public AdsPackageListAdapter adapter;
	private List<AdsPackage> list = new ArrayList<AdsPackage>();
	private SharedPreferences pref;
	private ProgressBar progressBar;
	private ConnectionDetector cd;
	private AlertDialogManager noConnDialog;
	/**
	 * Read once in onCreateView; it is 0 when no user ID is stored.
	 */
	private int userId;
	
	
	@Override
	public void setRetainInstance(boolean retain) {
		super.setRetainInstance(retain);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.ads_pack_list_screen_layout, null);
		pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		userId = pref.getInt("user_id", 0);
		emptyView = (TextView)view.findViewById(R.id.empty_msg_view);
		progressBar = (ProgressBar)view.findViewById(R.id.progress);		
		listView = (ListView)view.findViewById(R.id.usersList);
		adapter = new AdsPackageListAdapter((AdsPackageListActivity)getActivity(), R.layout.ads_package_item, list);
		listView.setAdapter(adapter);		
		cd = new ConnectionDetector(getActivity());
		noConnDialog=new AlertDialogManager();
		LinearLayout ll=new LinearLayout(getActivity());
		ll.setPadding(10, 10, 10, 10);
		ll.addView(view);
		// The inflated layout is wrapped in a LinearLayout with 10-pixel padding on every side,
		// and that wrapper is returned as the fragment's view.
		return ll;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The fragment instance is retained across activity recreation.
		setRetainInstance(true);		
		
		if(cd.isConnectingToInternet()){
			onLoadingList();	
		}else{
			showNoConnection();
		}
	}	
	
	
	/**
	 * Lets callers refresh the list with the same connection check as the first load.
	 */
	public void reloadList() {
		if(cd.isConnectingToInternet()) {
			onLoadingList();
		} else
			showNoConnection();
	}
	
	private void showNoConnection() {
		noConnDialog.showAlertDialog(getActivity(), getString(R.string.no_connection_title),
				getString(R.string.no_connection_msg), false);		
	}
	
	
	
	private void onLoadingList() {
		
		new AsyncTask<Void, Void, String>(){
			// Filled only by extractJson on the background thread; the shared list is not touched
			// until onPostExecute.
			List<AdsPackage> _list = new ArrayList<AdsPackage>();
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				progressBar.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
				_list = new ArrayList<AdsPackage>();
				
				// The visible list is emptied at the start, so a reload never mixes old and new
				// packages.
				list.clear();
				adapter.notifyDataSetChanged();			
			}

			@Override
			protected String doInBackground(Void... params) {				
				String message ="";
				String url = "http://buzzapp.example/apis/API2/api_advertisement_package_list.php" + "?User_ID="+userId+"&isAll=1";
				HttpCalls request=new HttpCalls();
				try {
					request.onGetExecute(url);
					message = extractJson(request.contents);
				} catch (JSONException e) {
					e.printStackTrace();
					message = getString(R.string.json_parsing_error);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					// getMessage can be null, which leads to the "something goes wrong" branch in
					// onPostExecute.
					message = e.getMessage();
				} catch (IOException e) {
					e.printStackTrace();
					message = e.getMessage();
				}
				return message;
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				progressBar.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);				
				
				// With no packages, the message depends on the result. A non-empty result is the
				// error text. An empty result means the server sent nothing usable and shows "not
				// available". A null result shows the generic error.
				if (_list.size() > 0) {					
					for (AdsPackage adsPack : _list) {
						list.add(adsPack);
					}				
					adapter.notifyDataSetChanged();
				} else if (result != null) {
					if (!result.isEmpty()) {
						emptyView.setVisibility(View.VISIBLE);
						emptyView.setText(result);
					} else if (list.size() == 0 && result.isEmpty()) {
						emptyView.setVisibility(View.VISIBLE);
						emptyView.setText(R.string.ads_package_not_available);
					}
				} else {
					emptyView.setVisibility(View.VISIBLE);
					emptyView.setText(R.string.something_goes_wrong);
				}				
			}

			private String extractJson(String contents) throws JSONException{
				JSONObject json = new JSONObject(contents);
				
				// Packages are read only when status equals "ok", ignoring case. Any other status
				// leaves _list empty and returns "", which shows the "not available" message.
				if(json.getString("status").equalsIgnoreCase("ok")){
					
					JSONArray jArr = json.getJSONArray("packages");
					
					for (int i = 0; i < jArr.length(); i++) {
						_list.add(BuzzUtils.getAdsfromJson(jArr.getJSONObject(i)));
					}
				}
				
				return "";				
			}			
		}.execute();
	}
			
	
}
