/*
 * Lists directory entries for a package, optionally narrowed by a country or a category and by a
 * keyword, all carried in the arguments set by the getInstance overloads. onCreateView builds the
 * list and starts an AsyncTask at once. That task builds a query URL, fetches it, and parses a
 * status object into Directories held in a temporary list. Back on the UI thread, the rows are
 * copied into the adapter's dirList, or a server or error message is shown, or the empty view.
 * Tapping a row opens DirectoryDetailActivity with that entry, and onDestroy cancels the running
 * task.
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

import com.mivolia.buzzapp.DirectoryDetailActivity;
import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.adapters.DirectoryAdapter;
import com.mivolia.buzzapp.models.Countries;
import com.mivolia.buzzapp.models.Directories;
import com.mivolia.buzzapp.models.MainCategory;
import com.mivolia.buzzapp.util.BuzzUtils;
import com.mivolia.buzzapp.util.HttpCalls;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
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

public class DirectoryListingFragment extends Fragment {

	private ProgressBar progressBar;
	private TextView emptyViewMsg;
	private ListView listView;

	private List<Directories> dirList;
	private DirectoryAdapter dirAdapter;
	
	private SharedPreferences pref; 
	/**
	 * Holds the latest load so onDestroy can cancel it; each getDirectory call replaces it.
	 */
	private AsyncTask<Void, Void, String> loadTask;
	/**
	 * Formats listing dates as month/day/year; extractJson sets its time zone to GMT before each
	 * use.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
	
	public DirectoryListingFragment() {
		dirList = new ArrayList<Directories>();
	}

	public static DirectoryListingFragment getInstance(String packID) {
		DirectoryListingFragment fragment = new DirectoryListingFragment();

		Bundle args = new Bundle();
		args.putString("package_id", packID);

		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Each factory stores at most one of country or category; doInBackground checks country first,
	 * so that filter would win if both were present.
	 */
	public static DirectoryListingFragment getInstance(String packID,
			Countries country) {
		DirectoryListingFragment fragment = new DirectoryListingFragment();

		Bundle args = new Bundle();
		args.putString("package_id", packID);
		args.putSerializable("country", country);

		fragment.setArguments(args);
		return fragment;
	}

	public static DirectoryListingFragment getInstance(String packID,
			MainCategory category) {
		DirectoryListingFragment fragment = new DirectoryListingFragment();

		Bundle args = new Bundle();
		args.putString("package_id", packID);
		args.putSerializable("category", category);

		fragment.setArguments(args);
		return fragment;
	}

	public static DirectoryListingFragment getInstance(String packID,
			MainCategory category, String keyword) {
		DirectoryListingFragment fragment = new DirectoryListingFragment();

		Bundle args = new Bundle();
		args.putString("package_id", packID);
		args.putSerializable("category", category);
		// A String stored with putSerializable is still read back by getString in doInBackground,
		// because the Bundle keeps the same object.
		args.putSerializable("keyword", keyword);

		fragment.setArguments(args);
		return fragment;
	}

	public static DirectoryListingFragment getInstance(String packID,
			Countries country, String keyword) {
		DirectoryListingFragment fragment = new DirectoryListingFragment();

		Bundle args = new Bundle();
		args.putString("package_id", packID);
		args.putSerializable("country", country);
		args.putSerializable("keyword", keyword);

		fragment.setArguments(args);
		return fragment;
	}

	public static DirectoryListingFragment getInstance(String packID,
			String keyword) {
		DirectoryListingFragment fragment = new DirectoryListingFragment();

		Bundle args = new Bundle();
		args.putString("package_id", packID);
		args.putSerializable("keyword", keyword);

		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Does nothing unless the view's layout params carry margins; requestLayout makes the new
	 * margins take effect.
	 */
	public static void setMargins(View v, int l, int t, int r, int b) {
		if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
			p.setMargins(l, t, r, b);
			v.requestLayout();
		}
	}

	// URL-encodes a query value; a null value is appended as "null"
	private static String encodeParam(String value) {
		// For example, "café & co" becomes "caf%C3%A9+%26+co"; if encoding throws, the raw value
		// is returned instead.
		if (value == null)
			return String.valueOf(value);
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.directory_listing_fragment,
				null);

		// Kept for the background task, which reads the stored user_id when building the URL and
		// when parsing results.
		pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		progressBar = (ProgressBar) rootView.findViewById(R.id.progress);
		emptyViewMsg = (TextView) rootView.findViewById(R.id.empty_msg_view);
		emptyViewMsg.setText(getActivity().getResources().getString(R.string.directory_empty_list_msg));
		
		dirAdapter = new DirectoryAdapter(getActivity(),
				R.layout.directory_list_item, dirList);

		listView = (ListView) rootView.findViewById(R.id.usersList);

		// Clears any margins the shared layout gives the list.
		setMargins(listView, 0, 0, 0, 0);

		listView.setAdapter(dirAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int pos,
					long id) {
				
				Intent intent = new Intent(getActivity(), DirectoryDetailActivity.class);
				intent.putExtra("directory", dirList.get(pos));
				startActivity(intent);
			}
		});

		// The load starts every time the view is created, so a fragment that returns from the back
		// stack reloads its rows.
		getDirectory();

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (loadTask != null)
			loadTask.cancel(true);
	}

	private void getDirectory() {

		loadTask = new AsyncTask<Void, Void, String>() {

			private List<Directories> tempList;
			// taken while attached: the texts below are read even after the fragment has left
			private Resources res = getResources();

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressBar.setVisibility(View.VISIBLE);
				emptyViewMsg.setVisibility(View.GONE);

				dirList.clear();
				dirAdapter.notifyDataSetChanged();
				// Each run gets a fresh list, because onPostExecute clears it and sets it to null.
				tempList = new ArrayList<Directories>();
			}

			@Override
			protected String doInBackground(Void... params) {
				Bundle extra = getArguments();
				String url = "http://directory-api.example/apis/API2/api_list_directory_listings.php?Package_ID="
						+ extra.getString("package_id");

				// For example, package 5, a country with ID 12 and keyword "a b" add
				// "Package_ID=5&Location_ID=12&Keyword=a+b", followed by the User_ID parameter.
				if (extra.containsKey("country")) {
					url += "&Location_ID="
							+ ((Countries) extra.getSerializable("country")).ID;
				} else if (extra.containsKey("category")) {
					url += "&Category_ID="
							+ ((MainCategory) extra.getSerializable("category")).ID;
				}

				if (extra.containsKey("keyword")) {
					url += "&Keyword=" + encodeParam(extra.getString("keyword"));
				}

				// Sends 0 when no user id is stored.
				url += "&User_ID=" + pref.getInt("user_id", 0);
				
				HttpCalls request = new HttpCalls();
				try {
					request.onGetExecute(url);
					return extractJson(request.contents);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					return res.getString(R.string.clientprotocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					// The exception's own message is preferred; the generic text is used only when
					// that message is null.
					return e.getMessage() != null ? e.getMessage() : res.getString(R.string.io_error);
				} catch (JSONException e) {
					e.printStackTrace();
					return res.getString(R.string.json_parsing_error);
				}
			}

			private String extractJson(String contents) throws JSONException {
				JSONObject json = new JSONObject(contents);

				// Only a status of "ok", in any case, yields rows; otherwise the server's message,
				// or a generic text, becomes the result.
				if (json.getString("status").equalsIgnoreCase("ok")) {
					JSONArray jarr = json.getJSONArray("listings");
					for (int i = 0; i < jarr.length(); i++) {
						// The variable is reused for each listing, since the outer object is no
						// longer needed once the listings array is taken.
						json = jarr.getJSONObject(i);
						
						Directories d = new Directories();
						d.code = json.getString("code");
						
						// The server sends seconds, so the value is scaled to milliseconds; for
						// example, 86400 becomes 86400000, which formats as "01/02/1970" in GMT.
						long date = json.getLong("date") * 1000;
						Calendar c = Calendar.getInstance();
						c.setTimeInMillis(date);
						
						sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
						d.date = sdf.format(c.getTime());
						
						d.description = json.getString("description").trim();
						d.dofollow = json.getString("dofollow");
						d.email = json.getString("email");
						d.featured = json.getString("featured");
						d.ID = json.getString("id");
						d.images = json.getString("images");
						d.imagesThumb = json.getString("images_thumb");
						d.ip = json.getString("ip");
						d.link_category = json.getString("link_category");
						d.location = json.getString("location");
						d.name = json.getString("name");
						d.status = json.getString("status");
						d.title = json.getString("title");
						d.url = json.getString("url");
						
						if(!d.url.contains("http"))
							d.url = "http://" + d.url;

						// Each getString or getJSONObject throws JSONException if its key is
						// missing, which ends the whole parse at that listing.
						JSONObject jsonPack = json.getJSONObject("package");
						d.subPack.active = jsonPack.getString("active");
						d.subPack.description = jsonPack.getString("description");
						d.subPack.featured = jsonPack.getString("featured");
						d.subPack.follow = jsonPack.getString("follow");
						d.subPack.ID = jsonPack.getString("id");
						d.subPack.name = jsonPack.getString("name");
						d.subPack.price = jsonPack.getString("price");
						
						// Empty image fields are replaced by fixed placeholder names, so neither
						// field is left empty.
						if(d.imagesThumb.isEmpty())
							d.imagesThumb = "thumbimage";

						if(d.images.isEmpty())
							d.images = "image";
						
						// User details are parsed only when isUser is "1" and UserDetail exists;
						// isUser is set true only when that user differs from the stored user, for
						// example stored 7 against detail 9.
						if(json.getString("isUser").equals("1") && json.has("UserDetail")){
							JSONObject user = json.getJSONObject("UserDetail");
							
							d.user = BuzzUtils.jsonToUser(user);
							if(d.user._ID != pref.getInt("user_id", 0))
								d.isUser = true;
						}
						tempList.add(d);
					}
					return "";
				} else {
					if (json.has("message"))
						return json.getString("message");
					else
						return res.getString(R.string.invalid_response_from_server);
				}
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				progressBar.setVisibility(View.GONE);

				// Rows parsed before an exception are still shown here, and the error text is then
				// not displayed.
				if (tempList.size() > 0) {
					emptyViewMsg.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);

					for (Directories d : tempList) {
						dirList.add(d);
					}
					
					dirAdapter.notifyDataSetChanged();
				} else if (tempList.size() == 0) {
					if(!result.equals(""))
						showMessage(result);
					else{
						emptyViewMsg.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					}
				}
				// The list is cleared and dropped after use; the next run creates a new one in
				// onPreExecute.
				tempList.clear();
				tempList = null;
			}

		}.execute();
	}

	/**
	 * A plain dialog whose OK button just dismisses it.
	 */
	private void showMessage(String message) {
		new AlertDialog.Builder(getActivity()).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).create().show();
	}

}
