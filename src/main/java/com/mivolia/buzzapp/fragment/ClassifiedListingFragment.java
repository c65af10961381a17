/*
 * Loads one page of classified listings for a package and shows them in a list, optionally
 * filtered by country or category and by keyword, as set up by the static factories. onCreateView
 * builds the views and starts getClassified. Its AsyncTask clears the shared list, then builds a
 * GET request from the arguments and the stored user id. It parses the JSON reply into a private
 * list off the UI thread and copies it into the adapter's list in onPostExecute. A non-empty
 * string returned from the background step carries an error or server message; an empty one means
 * success.
 */
package com.mivolia.buzzapp.fragment;

import android.app.AlertDialog;
import android.content.Intent;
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivolia.buzzapp.ClassifiedDetailActivity;
import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.adapters.ClassifiedListAdapter;
import com.mivolia.buzzapp.models.Classified;
import com.mivolia.buzzapp.models.Countries;
import com.mivolia.buzzapp.models.MainCategory;
import com.mivolia.buzzapp.util.BuzzUtils;
import com.mivolia.buzzapp.util.HttpCalls;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassifiedListingFragment extends Fragment {

	private SharedPreferences pref;
	
	/**
	 * Formats listing dates as month/day/year; its time zone is set to GMT inside extractJson
	 * before each format call, so dates print in GMT rather than in the device zone.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
	
	/**
	 * Backing list shared with the adapter: it is cleared in onPreExecute and refilled only in
	 * onPostExecute, both on the UI thread, so the adapter never sees a half-parsed batch.
	 */
	private List<Classified> list = new ArrayList<Classified>();
	private ClassifiedListAdapter adapter;
	private ProgressBar progressBar;
	private TextView emptyViewMsg;
	private ListView listView;
	/**
	 * Holds the most recently started load so onDestroy can cancel it.
	 */
	private AsyncTask<Void, Void, String> loadTask;
	
	/**
	 * Each factory stores only the arguments it takes. doInBackground checks containsKey for
	 * country, category and keyword, so a missing key leaves that filter out of the request. The
	 * keyword is stored as a Serializable and read back with getString.
	 */
	public static ClassifiedListingFragment getInstance(String packID,
			String keyword) {
		ClassifiedListingFragment fragment = new ClassifiedListingFragment();
		Bundle bundle = new Bundle();
		bundle.putString("package_id", packID);
		bundle.putSerializable("keyword", keyword);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Unfiltered variant: only Package_ID and User_ID reach the request.
	 */
	public static ClassifiedListingFragment getInstance(String packID) {
		ClassifiedListingFragment fragment = new ClassifiedListingFragment();
		Bundle bundle = new Bundle();
		bundle.putString("package_id", packID);
		fragment.setArguments(bundle);
		return fragment;
	}

	public static ClassifiedListingFragment getInstance(String packID,
			Countries country, String keyword) {
		ClassifiedListingFragment fragment = new ClassifiedListingFragment();
		Bundle bundle = new Bundle();
		bundle.putString("package_id", packID);
		bundle.putSerializable("country", country);
		bundle.putSerializable("keyword", keyword);
		fragment.setArguments(bundle);
		return fragment;
	}

	public static ClassifiedListingFragment getInstance(String packID,
			Countries country) {
		ClassifiedListingFragment fragment = new ClassifiedListingFragment();
		Bundle bundle = new Bundle();
		bundle.putString("package_id", packID);
		bundle.putSerializable("country", country);
		fragment.setArguments(bundle);
		return fragment;
	}

	public static ClassifiedListingFragment getInstance(String packID,
			MainCategory category, String keyword) {
		ClassifiedListingFragment fragment = new ClassifiedListingFragment();
		Bundle bundle = new Bundle();
		bundle.putString("package_id", packID);
		bundle.putSerializable("category", category);
		bundle.putSerializable("keyword", keyword);
		fragment.setArguments(bundle);
		return fragment;
	}

	public static ClassifiedListingFragment getInstance(String packID,
			MainCategory category) {
		ClassifiedListingFragment fragment = new ClassifiedListingFragment();
		Bundle bundle = new Bundle();
		bundle.putString("package_id", packID);
		bundle.putSerializable("category", category);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Changes margins only when the view's layout params support them; for any other params the
	 * call does nothing. requestLayout makes the new margins apply on the next layout pass.
	 */
	public static void setMargins (View v, int l, int t, int r, int b) {
	    if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
	        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
	        p.setMargins(l, t, r, b);
	        v.requestLayout();
	    }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated without a parent view.
		View rootView = inflater.inflate(R.layout.directory_listing_fragment,
				null);

		pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

		progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
		emptyViewMsg = (TextView) rootView.findViewById(R.id.empty_msg_view);
		emptyViewMsg.setText(getActivity().getResources().getString(
				R.string.classified_empty_list_msg));
		adapter = new ClassifiedListAdapter(getActivity(),
				R.layout.directory_list_item, list);

		listView = (ListView) rootView.findViewById(R.id.usersList);
		setMargins(listView, 0, 0, 0, 0);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int index, long id) {
				Intent intent = new Intent(getActivity(),
						ClassifiedDetailActivity.class);
				// index matches a position in list because the adapter is backed by that same list
				// object; the chosen Classified travels to the detail screen inside the Intent.
				intent.putExtra("classified", list.get(index));
				startActivity(intent);
			}
		});

		// Runs every time the view is created, so coming back after the view was destroyed fetches
		// again and replaces loadTask.
		getClassified();
		
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancel(true) may interrupt doInBackground, and a cancelled AsyncTask skips
		// onPostExecute, so the views are not touched after destruction.
		if (loadTask != null)
			loadTask.cancel(true);
	}

	private void getClassified() {
		loadTask = new AsyncTask<Void, Void, String>() {
			// rows gathered off the UI thread, handed to the adapter's list in onPostExecute
			List<Classified> _list = new ArrayList<Classified>();
			// taken while attached: the texts below are read even after the fragment has left
			Resources res = getResources();

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressBar.setVisibility(View.VISIBLE);
				emptyViewMsg.setVisibility(View.GONE);
				// Emptying the shared list first lets onPostExecute treat its size as the number
				// of rows from this load.
				list.clear();
				adapter.notifyDataSetChanged();
			}

			@Override
			protected String doInBackground(Void... params) {
				String url = "";
				Bundle extra = getArguments();
				url = "http://app-server.example/apis/API2/api_list_classifieds_listings.php?Package_ID="
						+ extra.getString("package_id");
				// Country and category are exclusive here: if both were present, only Location_ID
				// would be sent.
				if (extra.containsKey("country")) {
					url += "&Location_ID="
							+ ((Countries) extra.getSerializable("country")).ID;
				} else if (extra.containsKey("category")) {
					url += "&Category_ID="
							+ ((MainCategory) extra.getSerializable("category")).ID;
				}

				HttpCalls request = new HttpCalls();
				String result = "";
				try {
					if (extra.containsKey("keyword")) {
						String keyword = extra.getString("keyword");
						// Only a non-null keyword is URL-encoded as UTF-8, for example red car
						// becomes red+car.
						url += "&Keyword=" + (keyword == null ? keyword : URLEncoder.encode(keyword, "UTF-8"));
					}
					// User_ID falls back to 0 when no user id is stored in the default
					// preferences.
					url += "&User_ID=" + pref.getInt("user_id", 0);

					request.onGetExecute(url);
					// extractJson returns an empty string on success; a non-empty result, from
					// here or from the catch blocks below, is text for the user.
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

			// Fills _list from the listings array when status equals ok, ignoring case; otherwise
			// it returns the server's message or a generic text. A missing or mistyped field
			// throws JSONException. Rows parsed before the failure stay in _list, and because
			// onPostExecute shows rows whenever there are any, the error text then goes unseen.
			private String extractJson(String contents) throws JSONException {
				JSONObject json = new JSONObject(contents);
				if (json.getString("status").equalsIgnoreCase("ok")) {
					JSONArray jarr = json.getJSONArray("listings");
					for (int i = 0; i < jarr.length(); i++) {
						json = jarr.getJSONObject(i);
						Classified classified = new Classified();
						classified.code = json.getString("code");
						
						// The server sends the date in seconds, so it is multiplied by 1000 to get
						// milliseconds: 86400 becomes 86400000 ms and formats as 01/02/1970 in
						// GMT.
						long date = json.getLong("date")*1000;
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(date);
						sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
						classified.date = sdf.format(calendar.getTime());
						
						classified.description = json.getString("description").trim();
						classified.dofollow = json.getString("dofollow");
						classified.email = json.getString("email");
						classified.featured = json.getString("featured");
						classified.ID = json.getString("id");
						classified.phone = json.getString("phone");
						classified.ip = json.getString("ip");
						classified.link_category = json.getString("link_category");
						classified.location = json.getString("location");
						classified.name = json.getString("name");
						classified.status = json.getString("status");
						classified.title = json.getString("title");
						// original_url and thumb_url come from the same image entry, so both lists
						// keep the same order and length.
						JSONArray imgJson = json.getJSONArray("images");
						for (int k = 0; k < imgJson.length(); k++) {
							classified.imagesList.add(imgJson.getJSONObject(k).getString("original_url"));
							classified.thumbImagesList.add(imgJson.getJSONObject(k).getString("thumb_url"));
						}
						JSONObject jsonPack = json.getJSONObject("package");
						classified.subPack.active = jsonPack.getString("active");
						classified.subPack.description = jsonPack.getString("description");
						classified.subPack.featured = jsonPack.getString("featured");
						classified.subPack.follow = jsonPack.getString("follow");
						classified.subPack.ID = jsonPack.getString("id");
						classified.subPack.name = jsonPack.getString("name");
						classified.subPack.price = jsonPack.getString("price");
						
						// isUser stays false unless the listing has isUser "1", includes
						// UserDetail, and that user's _ID differs from the stored user id. A
						// listing by the current user is therefore not flagged.
						if(json.getString("isUser").equals("1")){
							if(json.has("UserDetail")){
								classified.user = BuzzUtils.jsonToUser(json.getJSONObject("UserDetail"));
								if(classified.user._ID != pref.getInt("user_id", 0)){
									classified.isUser = true;
								}
							}
						}
						_list.add(classified);
					}
				} else {
					return json.has("message") ? json.getString("message")
							: res.getString(R.string.invalid_response_from_server);
				}
				// Empty string is the success signal checked in onPostExecute.
				return "";
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				progressBar.setVisibility(View.GONE);
				list.addAll(_list);
				// Loaded rows take priority over any result text, so a message appears only when
				// nothing loaded.
				if (list.size() > 0) {
					emptyViewMsg.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					adapter.notifyDataSetChanged();
				} else if (list.size() == 0) {
					// No rows plus a non-empty result means a failure or a server message, shown
					// as a dialog. The empty-list text stays hidden in that case.
					if (!result.equals("")) {
						showMessage(result);
					} else {
						emptyViewMsg.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					}
				}
			}
		}.execute();
	}

	/**
	 * Builds the dialog on the activity, so it must run while the fragment is attached.
	 */
	private void showMessage(String message) {
		new AlertDialog.Builder(getActivity()).setMessage(message)
				.setPositiveButton(R.string.ok, null).create().show();
	}
}
