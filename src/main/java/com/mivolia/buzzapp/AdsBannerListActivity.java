/*
 * Lists the advertisement banners for the user id stored under "user_id" in the default
 * preferences, shown in a grid through AdsBannerListAdapter. An AsyncTask fetches them from a
 * remote API and copies them into the shared list that the adapter displays. Tapping a banner
 * stores its position in selIndex and opens a detail dialog. Its delete button runs a second
 * AsyncTask that calls a removal API and, on success, drops that same index from list. Banners
 * added in AdsAddBannerActivity come back through onActivityResult and are appended without a
 * reload. The slide-menu button sets isSlideMenu so the ad view is not paused and resumed around
 * opening navigation.
 */
package com.mivolia.buzzapp;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivolia.buzzapp.adapters.AdsBannerListAdapter;
import com.mivolia.buzzapp.customviews.BuzzAppAdView;
import com.mivolia.buzzapp.models.AdsBanner;
import com.mivolia.buzzapp.util.AlertDialogManager;
import com.mivolia.buzzapp.util.BuzzAppImageLoader;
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

public class AdsBannerListActivity extends BaseActivity {
	
	private static final String TAG = AdsBannerListActivity.class.getSimpleName();
	/**
	 * Request code for AdsAddBannerActivity; onActivityResult matches it to append the returned
	 * banner.
	 */
	private static final int ADD_ADS_BANNER_REQUEST = 21;
	
	/**
	 * Backing list handed by reference to the adapter, so every change must be followed by
	 * notifyDataSetChanged; selIndex indexes into it.
	 */
	private ArrayList<AdsBanner> list = new ArrayList<AdsBanner>();
	private AdsBannerListAdapter adapter;
	private ProgressBar progressBar;
	private TextView emptyView;
	
	private ProgressDialog pDialog;
	private ConnectionDetector cd;
	private AlertDialogManager noConnDialog;
	
	/**
	 * Set when navigation is opened. onPause then skips pausing ads, and the next onResume skips
	 * resuming them and clears the flag, so pause and resume stay paired.
	 */
	private boolean isSlideMenu;
	/**
	 * Position of the last tapped grid item. promptDeleteBanner reads it, and the delete task both
	 * sends that banner's _ID and removes that index, so list must not change between the tap and
	 * the removal.
	 */
	private int selIndex;
	
	private PopupMenu morepopup;
	
	private Resources res;
	private boolean isTablet;
	private SharedPreferences pref;
	private ActionBar actionbar;
	private TextView titleView;
	private BuzzAppAdView adsView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ads_banner_list);
		
		isTablet = CompatibilityUtil.isTablet(getContext());
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		res = getResources();
		
		actionbar = getActionBar();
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
			
			View addBanner = actionView.findViewById(R.id.add_banner_btn);
			addBanner.setVisibility(View.VISIBLE);
			addBanner.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(), AdsAddBannerActivity.class);
					startActivityForResult(intent, ADD_ADS_BANNER_REQUEST);
				}
			});
			
			View moreBtn = actionView.findViewById(R.id.overflow_btn);
			moreBtn.setVisibility(View.VISIBLE);
			moreBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showMoreOption(v);
				}
			});
			
			titleView = (TextView) actionView.findViewById(R.id.title);
			
			ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
			actionbar.setCustomView(actionView, lp);
			
			// Only the custom view is shown; the built-in title, logo, home and up are hidden and
			// the title comes from titleView.
			actionbar.setDisplayShowCustomEnabled(true);
			actionbar.setDisplayShowTitleEnabled(false);
			actionbar.setDisplayUseLogoEnabled(false);
			actionbar.setDisplayHomeAsUpEnabled(false);
			actionbar.setDisplayShowHomeEnabled(false);
		}
		
		
		cd = new ConnectionDetector(getContext());
		noConnDialog = new AlertDialogManager();
		
		progressBar = (ProgressBar) findViewById(R.id.progress);
		GridView gridView = (GridView) findViewById(R.id.gridview);
		emptyView = (TextView) findViewById(R.id.empty_msg_view);
		adapter = new AdsBannerListAdapter(getContext(), R.layout.ads_banner_item, list);
		gridView.setAdapter(adapter);
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selIndex = position;
				promptDeleteBanner();
			}
		});
		
		// The list is loaded only when cd reports a connection; otherwise a dialog is shown and
		// the grid stays empty, with no retry here.
		if (cd.isConnectingToInternet()) {
			onLoadingList();
		} else {
			showNoConnection();
		}
		
		adsView = new BuzzAppAdView(getContext());
		LinearLayout adsContainer = (LinearLayout) findViewById(R.id.bottom_ads_container);
		adsContainer.addView(adsView);
	}
	
	private void setViewResource() {
		titleView.setText(R.string.banners);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// While isSlideMenu is set, the ad view was never paused, so resuming is skipped and the
		// flag is reset for the next pause.
		if (!isSlideMenu) {
			adsView.resumeAds();
		} else {
			isSlideMenu = false;
		}
		
		Utility.setLanguage(res, pref);
		
		setViewResource();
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
		
		switch (requestCode) {
			case ADD_ADS_BANNER_REQUEST:
				if (resultCode == RESULT_OK) {
					// The banner extra is read as a Serializable and appended at the end;
					// updateEmptyView then hides the empty message because list is no longer
					// empty.
					AdsBanner banner = (AdsBanner) data.getExtras().getSerializable("banner");
					list.add(banner);
					adapter.notifyDataSetChanged();
					updateEmptyView();
				}
				break;
			// A result for request code 1111 carries an "item_index" extra that is handed to
			// Utility.openScreen.
			case 1111:
				if (resultCode == RESULT_OK) {
					int index = data.getExtras().getInt("item_index");
					Utility.openScreen(getContext(), index);
				}
				break;
		}
		
	}
	
	private AdsBannerListActivity getContext() {
		return this;
	}
	
	public void showMessage(String message) {
		new AlertDialog.Builder(getContext())
		.setMessage(message)
		.setPositiveButton(R.string.ok, null)
		.create().show();
	}
	
	private void showNoConnection() {
		noConnDialog.showAlertDialog(getContext(), 
				getString(R.string.no_connection_title), 
				getString(R.string.no_connection_msg), false);
	}

	protected void showMoreOption(View v) {
		// The popup is built once, on the first tap, anchored to the view passed then; later taps
		// reuse it.
		if (morepopup == null) {
			morepopup = new PopupMenu(getContext(), v);
			morepopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					boolean result = true;
					
					// Only menu_ads_package is handled; other items return false so the click is
					// not consumed.
					switch (item.getItemId()) {
						case R.id.menu_ads_package:
							Intent intent = new Intent(getContext(), AdsPackageListActivity.class);
							startActivity(intent);
							break;
						default:
							result = false;
					}
					
					return result;
				}
			});
			Menu menu = morepopup.getMenu();
			morepopup.getMenuInflater().inflate(R.menu.ads_menu, menu);
		}
		morepopup.show();
	}
	
	private void onLoadingList() {
		new AsyncTask<Void, Void, String>() {

			// Buffer filled in doInBackground and copied into list only in onPostExecute, so the
			// background thread never changes the adapter's list.
			List<AdsBanner> _list = new ArrayList<AdsBanner>();
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				_list = new ArrayList<AdsBanner>();
				// Clearing list and notifying the adapter empties the grid while the fetch runs.
				list.clear();
				adapter.notifyDataSetChanged();
				progressBar.setVisibility(View.VISIBLE);
			}
			
			@Override
			protected String doInBackground(Void... params) {
				String output = null;
				// The user id defaults to 0 when none is stored.
				String url = "http://buzzapp.example/apis/API2/api_list_my_advertisements.php?User_ID="
						+ pref.getInt("user_id", 0);
				HttpCalls request = new HttpCalls();
				try {
					request.onGetExecute(url);
					
					// On success output is "", because this extractJson always returns ""; each
					// exception maps output to a localized error string that onPostExecute shows
					// as a toast.
					output = extractJson(request.contents);
					
				} catch (JSONException e) {
					e.printStackTrace();
					output = getString(R.string.json_parsing_error);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					output = getString(R.string.clientprotocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					output = getString(R.string.io_error);
				}
				
				return output;
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				progressBar.setVisibility(View.GONE);
				
				// Banners found are copied in. With none, "" shows the empty message and any other
				// text is toasted. For example, status "ok" with an empty advertisements array
				// leaves _list empty and result "", giving dont_have_banner_add_new.
				if (_list.size() > 0) {
					emptyView.setVisibility(View.GONE);
					
					for (AdsBanner ab : _list) {
						list.add(ab);
					}
					
					adapter.notifyDataSetChanged();
				} else {
					if (result != null) {
						if (result.equals("")) {
							updateEmptyView();
							emptyView.setText(R.string.dont_have_banner_add_new);
						} else {
							Toast.makeText(getContext(), result, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(getContext(), R.string.something_goes_wrong, Toast.LENGTH_LONG).show();
					}
				}
				
			}
			
			// A non-ok status is treated like an empty list.
			private String extractJson(String contents) throws JSONException {
				JSONObject json = new JSONObject(contents);
				// The status is compared ignoring case, so "OK" and "ok" both read the
				// advertisements array.
				if (json.getString("status").equalsIgnoreCase("ok")) {
					
					JSONArray jarr = json.getJSONArray("advertisements");
					
					for (int i = 0; i < jarr.length(); i++) {
						json = jarr.getJSONObject(i);
						AdsBanner item = BuzzUtils.jsonToAdsBanner(json); 
						_list.add(item);
					}
				}
				
				return "";
			}
			
			
		}.execute();
	}

	/**
	 * Visibility depends only on list size; callers set the message text.
	 */
	protected void updateEmptyView() {
		if (list.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}

	protected void promptDeleteBanner() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View view = inflater.inflate(R.layout.ads_banner_detail_item, null);
		
		TextView txtUrl = (TextView) view.findViewById(R.id.txtAdUrl);
		AdsBanner adBanner = list.get(selIndex);
		txtUrl.setText(adBanner.bannerLink);
		
		TextView txtRefreshRate = (TextView) view.findViewById(R.id.txtRefreshRate);
		// refreshRate is divided by 1000 before being labelled in seconds.
		txtRefreshRate.setText("Refresh rate: " + adBanner.refreshRate / 1000 + " sec");
		
		ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
		
		// A new loader is made for each prompt; stub_id is the drawable it is given for the image
		// view.
		BuzzAppImageLoader iLoader = new BuzzAppImageLoader(getContext());
		iLoader.stub_id = R.drawable.album_thumb;
		iLoader.isSample = true;
		iLoader.DisplayImage(adBanner.bannerImageThumb, imageView);
		
		new AlertDialog.Builder(getContext())
		.setTitle(R.string.delete_banner_dialog_title)
		.setView(view)
		.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onDeletingBanner();
			}
		})
		.setNegativeButton(R.string.cancel, null)
		.create().show();
	}
	
	private void onDeletingBanner() {
		new AsyncTask<Void, Void, String>() {
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// pDialog is shared through the field and stays up until onPostExecute dismisses
				// and clears it.
				pDialog = ProgressDialog.show(getContext(), "", 
						getString(R.string.please_wait));
			}
			
			@Override
			protected String doInBackground(Void... params) {
				String output = null;
				
				String url = "http://buzzapp.example/apis/API2/api_remove_advertisement_banner.php" +
						"?Banner_ID=" + list.get(selIndex)._ID;
				HttpCalls request = new HttpCalls();
				try {
					request.onGetExecute(url);
					
					output = extractJson(request.contents);
					
				} catch (JSONException e) {
					e.printStackTrace();
					output = getString(R.string.json_parsing_error);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					output = getString(R.string.clientprotocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					output = getString(R.string.io_error);
				}
				
				return output;
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				
				if (pDialog != null) {
					pDialog.dismiss();
				}
				pDialog = null;
				
				if (result != null) {
					// An empty result means success. The empty-message text is set before
					// updateEmptyView, so removing the last banner shows dont_have_banner_add_new.
					if (result.equals("")) {
						list.remove(selIndex);
						adapter.notifyDataSetChanged();
						emptyView.setText(R.string.dont_have_banner_add_new);
						updateEmptyView();
						showMessage(getString(R.string.banner_removed_successfully));
					} else {
						Toast.makeText(getContext(), result, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getContext(), R.string.something_goes_wrong, Toast.LENGTH_LONG).show();
				}
				
			}
			
			// Returns "" for status "ok". Otherwise it returns the server's "message", or
			// invalid_response_from_server when absent, so any non-empty result means the deletion
			// failed.
			private String extractJson(String contents) throws JSONException {
				String msg = "";
				JSONObject json = new JSONObject(contents);
				if (json.getString("status").equalsIgnoreCase("ok")) {
					
					msg = "";
					
				} else {
					if (json.has("message")) {
						msg = json.getString("message");
					} else {
						msg = getString(R.string.invalid_response_from_server);
					}
				}
				
				return msg;
			}
			
			
		}.execute();
	}
	
}
