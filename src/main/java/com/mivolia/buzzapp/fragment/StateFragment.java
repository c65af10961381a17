/*
 * Lists the states of a country passed in as an argument and lets the host screen pick one.
 * getInstance stores the Countries object under "country". onCreateView binds the list, then
 * either starts StateSync or, without a connection, shows a dialog. StateSync clears the list and
 * shows a progress dialog, downloads and parses the states in the background, then fills the list
 * or shows the error text in a dialog. Taps are forwarded to UsersListActivity.loadUsersbyState
 * only when that activity is the host.
 */
package com.mivolia.buzzapp.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.UsersListActivity;
import com.mivolia.buzzapp.adapters.StatesListAdapter;
import com.mivolia.buzzapp.models.Countries;
import com.mivolia.buzzapp.models.States;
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

public class StateFragment extends Fragment {
	private StatesListAdapter adapter;
	private List<States> list=new ArrayList<States>();
	private StateSync stateSync;
	private ProgressDialog pDialog;
	private ConnectionDetector cd;
	private AlertDialogManager noConnDialog;
	/**
	 * The "country" key set here is what doInBackground reads back to build the request.
	 */
	public static StateFragment getInstance(Countries countries){
		StateFragment fragment=new StateFragment();
		Bundle b=new Bundle();
		b.putSerializable("country", countries);
		fragment.setArguments(b);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			                 Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.listview, null);
		ListView listView=(ListView)view.findViewById(R.id.usersList);
		adapter=new StatesListAdapter(getActivity(), R.layout.simple_list_item1, list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int index, long arg3) {
				// Taps are ignored when the fragment sits in any other activity.
				if(getActivity() instanceof UsersListActivity){
					((UsersListActivity)getActivity()).loadUsersbyState(list.get(index));
				}
			}
		});		
		listView.setAdapter(adapter);		
		cd=new ConnectionDetector(getActivity());
		// Without a connection no request is made, so the list stays empty behind the dialog.
		if(cd.isConnectingToInternet()){
			getStateList();
		}else{
			showNoConnection();
		}
		return view; 
	}
	
	private void showNoConnection() {
		if(noConnDialog==null){
			noConnDialog=new AlertDialogManager();
		}
		noConnDialog.showAlertDialog(getActivity(), getString(R.string.no_connection_title), getString(R.string.no_connection_msg),false);
	}

	
	private void getStateList() {
		// Only one StateSync runs at a time; stateSync is reset at the end of onPostExecute.
		if(stateSync==null){
			stateSync=new StateSync();
			stateSync.execute();
		}
	}
	
	private class StateSync extends AsyncTask<Void, Void, String>{
		// rows gathered off the UI thread, handed to the adapter's list in onPostExecute
		List<States> _list=new ArrayList<States>();
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			list.clear();
			adapter.notifyDataSetChanged();
			// The dialog is kept in a field so that onPostExecute can dismiss it and then drop the
			// reference.
			pDialog=ProgressDialog.show(getActivity(), "",getString(R.string.please_wait)+"\nLoading state list");
		}

		@Override
		protected String doInBackground(Void... params) {
			String s;
			HttpCalls request=new HttpCalls();
			try{				
				Bundle extra=getArguments();
				// Without arguments, the text "Country ID not found" is returned and later shown
				// in a dialog, because _list stays empty.
				if(extra==null){
					s="Country ID not found";
				}else{
					Countries c=(Countries)extra.getSerializable("country");				
					String url="http://chatservice.example/apis/API2/api_list_states_by_country.php?Country_ID="+c.ID;
					request.onGetExecute(url);					
					s=parseJson(request.contents);
				}
			}catch(JSONException e){
				e.printStackTrace();
				// Each failure kind maps to its own string resource, which becomes the dialog text
				// in onPostExecute.
				s=getString(R.string.json_parsing_error);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				s=getString(R.string.clientprotocol_error);
			} catch (IOException e) {
				e.printStackTrace();
				s=getString(R.string.io_error);
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(pDialog!=null){
				pDialog.dismiss();
			}
			pDialog=null;
			list.addAll(_list);
			// If states were parsed, the list is refreshed. If there are none and the result is
			// non-empty, the text is shown in a dialog. If there are none and the result is "" (an
			// empty array), nothing is shown.
			if(list.size()>0){
				adapter.notifyDataSetChanged();
			}else if(list.size()==0 && !result.equals("")){
				showMessage(result);
			}
			stateSync=null;
		}
		
		private String parseJson(String contents) throws JSONException {
			// The body must be a top-level JSON array; anything else throws JSONException and
			// yields json_parsing_error. Each object becomes a States entry through
			// BuzzUtils.jsonToState.
			JSONArray jArr=new JSONArray(contents);			
			for(int i=0;i<jArr.length();i++){
				_list.add(BuzzUtils.jsonToState(jArr.getJSONObject(i)));
			}
			return "";
		}
	}
	
	/**
	 * Shares one AlertDialogManager with showNoConnection and shows the message with an empty
	 * title.
	 */
	public void showMessage(String message){
		// the dialog manager is only created on demand
		if(noConnDialog==null){
			noConnDialog=new AlertDialogManager();
		}
		noConnDialog.showAlertDialog(getActivity(), "", message, false); 
	}

}
