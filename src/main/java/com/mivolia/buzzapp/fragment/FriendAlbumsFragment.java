/*
 * Shows a grid of albums that belong to the signed-in user's friends, and opens the tapped album
 * in PhotosActivity. Loading is driven by setUserVisibleHint. When the page becomes visible and a
 * connection exists, an AsyncTask fetches the albums and flattens every friend's albums into a
 * working list. On the UI thread it then copies them into the list the adapter reads. If the hint
 * arrives before onCreateView has made the connection checker, the load is deferred through
 * isLoadPending and replayed once the view exists.
 */
package com.mivolia.buzzapp.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivolia.buzzapp.PhotosActivity;
import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.adapters.AlbumsAdapter;
import com.mivolia.buzzapp.models.Albums;
import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.AlertDialogManager;
import com.mivolia.buzzapp.util.BuzzUtils;
import com.mivolia.buzzapp.util.CompatibilityUtil;
import com.mivolia.buzzapp.util.ConnectionDetector;
import com.mivolia.buzzapp.util.HttpCalls;
import com.mivolia.buzzapp.util.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendAlbumsFragment extends Fragment {

	private GridView gridView;
	private TextView emptyView;
	private ProgressBar progressBar;
	private AlbumsAdapter adapter;
	/**
	 * Backing list shared with the adapter, which keeps this same instance, so it is always
	 * cleared and refilled in place rather than replaced.
	 */
	private List<Albums> list = new ArrayList<Albums>();
	private AlertDialogManager noConnDialog;
	/**
	 * Request code passed with startActivityForResult when an album is opened.
	 */
	private static final int PHOTO_LIST_VIEW = 2;
	private SharedPreferences pref;
	private int selIndex;
	private ConnectionDetector cd;
	private boolean isTablet;
	/**
	 * Set when the page was made visible while cd was still null, meaning the views, adapter and
	 * checker did not exist yet.
	 */
	private boolean isLoadPending;
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gridview, null);
		isTablet = CompatibilityUtil.isTablet(getActivity());
		 
		pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point outSize = new Point();
		display.getSize(outSize);
		int width = outSize.x - 100;
		
		gridView = (GridView)view.findViewById(R.id.gridview);
		emptyView = (TextView)view.findViewById(R.id.empty_msg_view);
		progressBar = (ProgressBar)view.findViewById(R.id.progress);
		adapter = new AlbumsAdapter(getActivity(), R.layout.album_item, list);
		adapter.setIsFriendsAlbum(true);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(), PhotosActivity.class);
				// Passing the album as an extra requires Albums to be Serializable or Parcelable.
				intent.putExtra("album", list.get(position));
				intent.putExtra("isFriendsAlbum", true);
				selIndex = position;
				startActivityForResult(intent, PHOTO_LIST_VIEW);
			}
		});
		cd = new ConnectionDetector(getActivity());
		noConnDialog = new AlertDialogManager();
		// the pager showed this page before its view existed
		if(isLoadPending)
			setUserVisibleHint(true);
		return view;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);	
		
		// Only becoming visible triggers work, so every return to this page reloads the whole
		// list.
		if(isVisibleToUser){
			// A null cd means onCreateView has not run, and loading now would touch views that are
			// not created yet.
			if(cd == null){
				isLoadPending = true;
			}else if(cd.isConnectingToInternet()){
				onLoadingList();
			}else{
				showNoConnection();
			}
		}
	}
	
	/**
	 * Reapplies the saved language and resets the empty message so it shows in that language;
	 * onCreateView must have run first, since emptyView and pref are set there.
	 */
	public void onUpdateResource(){
		Utility.setLanguage(getResources(), pref);
		emptyView.setText(R.string.no_friends_album);
	}
	
	private void showNoConnection(){
		noConnDialog.showAlertDialog(getActivity(), getString(R.string.no_connection_title), getString(R.string.no_connection_msg), false);
	}
	
	private void onLoadingList(){
		new AsyncTask<Void, Void, String>(){
			List<Albums> _list = new ArrayList<Albums>();
			// kept for the result: the user may leave the screen while the list loads
			Activity activity = getActivity();
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Each run starts from an empty working list, so albums from an earlier load are
				// never added twice.
				_list = new ArrayList<Albums>();
				// The grid is emptied before the fetch, so old albums do not stay visible while
				// the spinner runs.
				list.clear();
				adapter.notifyDataSetChanged();
				progressBar.setVisibility(View.VISIBLE);
			}
			@Override
			protected String doInBackground(Void... params) {
				String result = "";
				// A user id of 0 is sent when no "user_id" is stored.
				String url = "http://social.example/apis/API2/api_list_friends_albums.php?User_ID=" + pref.getInt("user_id", 0);
				HttpCalls request = new HttpCalls();
				
				try{
					request.onGetExecute(url);
					String content = request.contents;
					result = extractJson(content);
				}catch (JSONException e) {
					e.printStackTrace();
					// Uses the activity captured when the task was created, not getActivity(),
					// which can be null once the fragment is detached.
					result = activity.getString(R.string.json_parsing_error);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					result = activity.getString(R.string.clientprotocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					result = activity.getString(R.string.io_error);
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				progressBar.setVisibility(View.GONE);
				// The outcome comes from the working list and the result string. Albums found fill
				// the grid. Otherwise an empty string shows the no-albums message, and any other
				// string is shown as a toast.
				if(_list.size() > 0){
					emptyView.setVisibility(View.GONE);
					for(Albums a : _list)
						list.add(a);
					adapter.notifyDataSetChanged();
				}else{
					if(result != null){
						if(result.equals("")){
							emptyView.setVisibility(View.VISIBLE);
							emptyView.setText(R.string.no_friends_album);
						}else{
							Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
						}
					}else{
						Toast.makeText(activity, R.string.something_goes_wrong, Toast.LENGTH_LONG).show();
					}
				}
			}
			
			// Builds one Albums per entry of each user's "Album" array, giving each album a Users
			// object that carries that friend's id and name. It returns an empty string whenever
			// nothing throws, including when the status is not "ok", so that case ends in the
			// no-albums message.
			private String extractJson(String contents) throws JSONException{
				JSONObject json = new JSONObject(contents);
				if(json.getString("status").equalsIgnoreCase("ok")){
					JSONObject jobj;
					JSONArray jarr = json.getJSONArray("users");
					for(int i=0; i<jarr.length(); i++){
						// The outer response object is no longer needed once the users array is
						// read, so json is reused for each user entry.
						json = jarr.getJSONObject(i);
						Users user = new Users();
						user._ID = json.getInt("User_ID");
						user.fullName = json.getString("Name");
						JSONArray pjArr = json.getJSONArray("Album");
						for(int j=0; j<pjArr.length(); j++){
							jobj = pjArr.getJSONObject(j);
							Albums album = BuzzUtils.jsonToAlbum(jobj, user);
							_list.add(album);
						}
					}
				}
				return "";
			}
			
		}.execute();
	}
	
}
