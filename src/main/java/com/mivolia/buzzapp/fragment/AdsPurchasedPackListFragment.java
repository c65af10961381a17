/*
 * Shows the current user's advertisement packages in a list, fetched from the server each time the
 * fragment is loaded or becomes visible in a pager. onCreateView builds the views and the
 * connectivity checker. onActivityCreated and setUserVisibleHint then either start onLoadingList
 * or show a no-connection dialog. onLoadingList runs an AsyncTask that empties the shared list on
 * the UI thread, downloads and parses the packages in the background into a separate list, and
 * copies them into the adapter's list in onPostExecute. When the host is AdsAddBannerActivity,
 * tapping a row hands the package to it.
 */
package com.mivolia.buzzapp.fragment;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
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

import com.mivolia.buzzapp.AdsAddBannerActivity;
import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.adapters.AdsPurchasedPackListAdapter;
import com.mivolia.buzzapp.models.AdsPackage;
import com.mivolia.buzzapp.util.AlertDialogManager;
import com.mivolia.buzzapp.util.BuzzUtils;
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

public class AdsPurchasedPackListFragment extends Fragment {
	private Resources res;
	private SharedPreferences pref;
	private ProgressBar progressBar;
	private TextView emptyView;
	private ListView listView;
	private AdsPurchasedPackListAdapter adapter;
	/**
	 * Backs the adapter directly, so every change here must be followed by
	 * adapter.notifyDataSetChanged() on the UI thread.
	 */
	private ArrayList<AdsPackage> list = new ArrayList<AdsPackage>();
	private int selIndex;

	private ConnectionDetector cd;
	private AlertDialogManager noConnDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ads_pack_list_screen_layout, null);
		res = getResources();
		pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

		emptyView = (TextView) view.findViewById(R.id.empty_msg_view);
		progressBar = (ProgressBar) view.findViewById(R.id.progress);
		listView = (ListView) view.findViewById(R.id.usersList);
		adapter = new AdsPurchasedPackListAdapter(getActivity(),
				R.layout.ads_package_item, list);
		listView.setAdapter(adapter);
		listView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Taps do nothing unless the host is AdsAddBannerActivity, which receives the
				// chosen package together with the whole list and its position.
				if (getActivity() instanceof AdsAddBannerActivity) {
					((AdsAddBannerActivity) getActivity()).onShowAddBannerScreen(list.get(position), list, position);
				}
			}
		});
		cd = new ConnectionDetector(getActivity());
		noConnDialog = new AlertDialogManager();

		// The inflated screen is wrapped in a LinearLayout so that a 10-pixel padding surrounds it
		// on every side.
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setPadding(10, 10, 10, 10);
		layout.addView(view);

		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Applies the stored language before the empty-list text is set again, so that text
		// follows a language change made while the fragment was paused.
		Utility.setLanguage(res, pref);
		setViewResource();
	}

	private void setViewResource() {
		emptyView.setText(R.string.you_dont_have_ads_package);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Before onCreateView (the pager may call this first) there is no view yet: onActivityCreated loads then.
		if (isVisibleToUser && cd != null) {
			if (cd.isConnectingToInternet()) {
				onLoadingList();
			} else {
				showNoConnection();
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// cd is created in onCreateView, which always runs before this callback, so it is not null
		// here.
		if (cd.isConnectingToInternet()) {
			onLoadingList();
		} else {
			showNoConnection();
		}
	}

	private void showNoConnection() {
		noConnDialog.showAlertDialog(getActivity(),
				getString(R.string.no_connection_title),
				getString(R.string.no_connection_msg), false);
	}

	private void onLoadingList() {
		// _list collects parsed rows off the UI thread, and only onPostExecute moves them into
		// list, so the adapter never sees a half-filled list.
		new AsyncTask<Void, Void, String>() {
			List<AdsPackage> _list = new ArrayList<AdsPackage>();

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressBar.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
				_list = new ArrayList<AdsPackage>();
				// Removing the old rows before the request means a reload never shows duplicates
				// of earlier results.
				list.clear();
				adapter.notifyDataSetChanged();
			}

			@Override
			protected String doInBackground(Void... params) {
				String url = "http://api.example/apis/API2/" + "api_advertisement_package_list.php?"
						+ "User_ID=" + pref.getInt("user_id", 0)
						+"&isAll=0";
				HttpCalls request = new HttpCalls();
				String result;
				try {
					request.onGetExecute(url);
					result = extractJson(request.contents);
				} catch (JSONException e) {
					e.printStackTrace();
					// Parsing failures become a readable message. Network failures pass on the
					// exception message, which may be null and then leads to the generic error
					// text in onPostExecute.
					result = getString(R.string.json_parsing_error);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					result = e.getMessage();
				} catch (IOException e) {
					e.printStackTrace();
					result = e.getMessage();
				}

				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				progressBar.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
				// If rows were found they are shown. Otherwise a non-empty result is an error
				// message and is shown as text, and an empty result means no usable package, so
				// the "no package" text appears. A null result, from an exception without a
				// message, shows the generic error.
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
						emptyView.setText(R.string.you_dont_have_ads_package);
					}
				} else {
					emptyView.setVisibility(View.VISIBLE);
					emptyView.setText(R.string.something_goes_wrong);
				}
			}

			private String extractJson(String contents) throws JSONException {
				JSONObject json = new JSONObject(contents);
				// Any status other than "ok" yields no rows and an empty result, which
				// onPostExecute shows as the "no package" text. Example: status ok with three
				// packages, one of them used, on AdsAddBannerActivity gives two rows.
				if (json.getString("status").equalsIgnoreCase("ok")) {
					JSONArray jArr = json.getJSONArray("packages");
					for (int i = 0; i < jArr.length(); i++) {
						AdsPackage ads = BuzzUtils.getAdsfromJson(jArr
								.getJSONObject(i));
						// The banner screen only lists packages that are not used yet
						if(getActivity() instanceof AdsAddBannerActivity && !ads.isUsed) {
							_list.add(ads);
						} else if(!(getActivity() instanceof AdsAddBannerActivity)) {
							_list.add(ads);
						}
					}
					return "";
				}
				return "";
			}
		}.execute();
	}

	public void showMessage(String msg) {
		new AlertDialog.Builder(getActivity()).setMessage(msg)
				.setPositiveButton(R.string.ok, null).create().show();
	}

}
