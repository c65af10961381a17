package com.mivolia.buzzapp;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivolia.buzzapp.adapters.StorageListAdapter;
import com.mivolia.buzzapp.customviews.BuzzAppAdView;
import com.mivolia.buzzapp.models.StorageDetails;
import com.mivolia.buzzapp.util.BuzzUtils;
import com.mivolia.buzzapp.util.HttpCalls;
import com.mivolia.buzzapp.util.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The storage packages (StorageListAdapter), the user's own marked; a purchased row opens MyStorageDetailsActivity. */
public class StorageActivity extends BaseActivity {

	private List<StorageDetails> list = new ArrayList<StorageDetails>();
	private StorageListAdapter adapter;
	private ProgressBar progressBar;
	private TextView emptyView;
	private BuzzAppAdView adsView;
	private boolean isSlideMenu;
	private Resources res;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_storage);
		res = getResources();

		if (actionbar != null) {
			View actionView = LayoutInflater.from(this).inflate(R.layout.actionbar, null);
			View slideMenu = actionView.findViewById(R.id.slide_menu_btn);
			slideMenu.setVisibility(View.VISIBLE);
			slideMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isSlideMenu = true;
					BuzzUtils.openNavigation(getContext());
				}
			});
			((TextView) actionView.findViewById(R.id.title)).setText(R.string.storage);
			actionbar.setCustomView(actionView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT));
			actionbar.setDisplayShowCustomEnabled(true);
			actionbar.setDisplayShowTitleEnabled(false);
			actionbar.setDisplayShowHomeEnabled(false);
		}

		progressBar = (ProgressBar) findViewById(R.id.progress);
		emptyView = (TextView) findViewById(R.id.empty_msg_view);
		ListView listView = (ListView) findViewById(R.id.storage_list);
		adapter = new StorageListAdapter(this, R.layout.storage_list_item, list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (list.get(position).isPurchased) {
					Intent intent = new Intent(getContext(), MyStorageDetailsActivity.class);
					intent.putExtra("storage", list.get(position));
					startActivity(intent);
				}
			}
		});
		onLoadingList();

		adsView = new BuzzAppAdView(this);
		((LinearLayout) findViewById(R.id.bottom_ads_container)).addView(adsView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!isSlideMenu) {
			adsView.resumeAds();
		} else {
			isSlideMenu = false;
		}
		Utility.setLanguage(res, pref);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!isSlideMenu) {
			adsView.pauseAds();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1111 && resultCode == RESULT_OK) {
			Utility.openScreen(this, data.getExtras().getInt("item_index"));
		}
	}

	private StorageActivity getContext() {
		return this;
	}

	private void onLoadingList() {
		new AsyncTask<Void, Void, String>() {
			List<StorageDetails> _list = new ArrayList<StorageDetails>();
			StorageDetails mine;

			@Override
			protected void onPreExecute() {
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			protected String doInBackground(Void... params) {
				HttpCalls request = new HttpCalls();
				try {
					request.onGetExecute("http://api.example/apis/API2/api_list_storage_packages.php?User_ID=" + userId);
					JSONObject json = new JSONObject(request.contents);
					if (!json.getString("status").equalsIgnoreCase("ok")) {
						return json.optString("message", getString(R.string.something_goes_wrong));
					}
					JSONArray packages = json.getJSONArray("Packages");
					for (int i = 0; i < packages.length(); i++) {
						JSONObject obj = packages.getJSONObject(i);
						StorageDetails details = new StorageDetails();
						details._ID = obj.getString("Package_ID");
						details.title = obj.getString("Title");
						details.description = obj.getString("Description");
						details.price = obj.getString("Price");
						details.max_allowed_storage_mb = obj.getInt("Max_Storage_MB");
						details.isPurchased = obj.getBoolean("Is_Purchased");
						details.storageAvailable = obj.optString("Storage_Available");
						details.storageCapacity = obj.optString("Storage_Capacity");
						if (details.isPurchased) {
							mine = details;
						}
						_list.add(details);
					}
					return mine == null ? getString(R.string.something_goes_wrong) : "";
				} catch (Exception e) {
					e.printStackTrace();
					return getString(R.string.json_parsing_error);
				}
			}

			@Override
			protected void onPostExecute(String result) {
				progressBar.setVisibility(View.GONE);
				if (result.isEmpty()) {
					adapter.setMyStorageDetails(mine);
					list.clear();
					list.addAll(_list);
					adapter.notifyDataSetChanged();
				} else {
					emptyView.setText(result);
				}
				emptyView.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
			}
		}.execute();
	}
}
