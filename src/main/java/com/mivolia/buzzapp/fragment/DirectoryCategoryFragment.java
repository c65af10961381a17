/*
 * Shows the categories under one directory category id, fetched as a JSON array from the server
 * after the activity exists and a connection is found. Only one DirectoryListTask runs at a time:
 * getDirectoryList starts one only when the field is null, and onPostExecute clears it again. Rows
 * are gathered into a private list in the background and copied into the adapter's list on the UI
 * thread. Tapping a row asks the hosting DirectoriesActivity to open either that category's
 * subcategories or its directory.
 */
package com.mivolia.buzzapp.fragment;

import android.app.AlertDialog;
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
import com.mivolia.buzzapp.adapters.MainCategoryListAdapter;
import com.mivolia.buzzapp.models.MainCategory;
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

public class DirectoryCategoryFragment extends Fragment {

	private List<MainCategory> list = new ArrayList<MainCategory>();
	private DirectoryListTask dirListTask;
	private MainCategoryListAdapter adapter;
	private ProgressBar progressBar;
	private TextView emptyViewMsg;
	private ListView listView;

	private ConnectionDetector cd;
	private AlertDialogManager noConnDialog;

	/**
	 * Only category_id is read by the load; package_id is stored in the arguments alongside it.
	 */
	public static DirectoryCategoryFragment getInstance(String packID,
			String categoryID) {
		DirectoryCategoryFragment fragment = new DirectoryCategoryFragment();
		Bundle bundle = new Bundle();
		bundle.putString("package_id", packID);
		bundle.putString("category_id", categoryID);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.directory_listing_fragment,
				null);

		progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
		emptyViewMsg = (TextView) rootView.findViewById(R.id.empty_msg_view);
		adapter = new MainCategoryListAdapter(getActivity(),
				R.layout.simple_list_item1, list);

		listView = (ListView) rootView.findViewById(R.id.usersList);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int index, long id) {
				// The host is cast to DirectoriesActivity, so a tap throws ClassCastException if
				// this fragment sits in any other activity.
				if(list.get(index).hasSubCategory){
					((DirectoriesActivity)getActivity()).getSubCategoryFragment(list.get(index));
				} else {
					((DirectoriesActivity)getActivity()).getCategoryDirectory(list.get(index));
				}
			}
		});

		listView.setAdapter(adapter);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		cd = new ConnectionDetector(getActivity());
		noConnDialog = new AlertDialogManager();

		// With no connection the task is never started; the dialog is the only feedback and
		// nothing retries later.
		if (cd.isConnectingToInternet()) {
			getDirectoryList();
		} else {
			showNoConnection();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling with interrupt means onPostExecute will not run, so the views are not touched
		// after destruction.
		if (dirListTask != null)
			dirListTask.cancel(true);
	}

	private void showNoConnection() {
		noConnDialog.showAlertDialog(getActivity(),
				getString(R.string.no_connection_title),
				getString(R.string.no_connection_msg), false);
	}

	private void getDirectoryList() {
		// While a task is running, further calls do nothing, so loads never overlap.
		if (dirListTask == null) {
			dirListTask = new DirectoryListTask();
			dirListTask.execute();
		}
	}

	private class DirectoryListTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
			emptyViewMsg.setVisibility(View.GONE);
			// Clearing first means onPostExecute sees only the rows from this load.
			list.clear();
			adapter.notifyDataSetChanged();
		}

		// rows gathered off the UI thread, handed to the adapter's list in onPostExecute
		List<MainCategory> _list = new ArrayList<MainCategory>();
		// taken while attached: the texts below are read even after the fragment has left
		Resources res = getResources();

		@Override
		protected String doInBackground(Void... params) {
			String url = "";
			Bundle extra = getArguments();
			url = "http://app-server.example/apis/API2/api_list_directory_categories.php?Category_ID="
					+ extra.getString("category_id");

			HttpCalls request = new HttpCalls();
			String result = "";
			try {
				request.onGetExecute(url);
				result = extractJson(request.contents);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				result = res.getString(R.string.clientprotocol_error);
			} catch (IOException e) {
				e.printStackTrace();
				result = res.getString(R.string.io_error);
			} catch (JSONException e) {
				e.printStackTrace();
				result = res.getString(R.string.json_parsing_error);
			}
			return result;
		}

		private String extractJson(String contents) throws JSONException {
			// The reply must be a top-level JSON array; an object or plain error text throws
			// JSONException and becomes the parsing-error message.
			JSONArray jArr = new JSONArray(contents);
			for (int i = 0; i < jArr.length(); i++) {
				MainCategory category = BuzzUtils.jsonToDirectoryCategory(jArr
						.getJSONObject(i));
				// Entries whose ID is "0" are skipped and never shown.
				if(!category.ID.equals("0")){
					_list.add(category);
				}
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressBar.setVisibility(View.GONE);
			list.addAll(_list);
			if (list.size() > 0) {
				emptyViewMsg.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();
			} else if (list.size() == 0) {
				// An error text is shown only when no rows loaded; otherwise the empty-list
				// message is shown instead of the list.
				if (!result.equals("")) {
					showMessage(result);
				} else {
					emptyViewMsg.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
			}
			// Cleared only after a normal finish, so a later getDirectoryList can start a new
			// load; a cancelled task never reaches this line, which happens only from onDestroy.
			dirListTask = null;
		}
	}

	public void showMessage(String message) {
		new AlertDialog.Builder(getActivity()).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).create().show();
	}
}
