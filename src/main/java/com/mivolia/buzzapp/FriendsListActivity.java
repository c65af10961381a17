/*
 * Shows the signed-in user's friends from the local database in a swipeable list, refreshes them
 * from the backend, and lets the user search the list, sync phone contacts (plus Facebook friend
 * ids for Facebook users) as friends, and share the app. onCreate builds the custom action bar and
 * the list, then calls onLoadingList, which fills the shared list from a database cursor and fires
 * a network request whose reply arrives in onTaskCompleted. Contact sync reads contacts on a
 * background AsyncTask and then posts them. For Facebook users, getFBRequest first gathers friend
 * ids into fb_friends_id, which the sync post then reads. The adapter is built over the same list
 * object, so every reload clears it, refills it in place and notifies the adapter.
 */
package com.mivolia.buzzapp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.mivolia.buzzapp.adapters.FriendUserListAdapter;
import com.mivolia.buzzapp.customviews.BaseSwipeListViewListener;
import com.mivolia.buzzapp.customviews.BuzzAppAdView;
import com.mivolia.buzzapp.customviews.SwipeListView;
import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.BuzzUtils;
import com.mivolia.buzzapp.util.RequestApiController;
import com.mivolia.buzzapp.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsListActivity extends BaseActivity implements
		RequestApiController.AsyncTaskCompleteListener {
	private ActionBar actionbar;
	private Resources res;
	private EditText edtSearch;
	private TextView titleView, txtEmptyView;
	private SwipeListView swipeListView;
	/**
	 * Read from the launching intent; when true, tapping a row opens MakeCallActivity instead of
	 * the profile, the sync and share buttons stay hidden, and the title uses the video chat
	 * string.
	 */
	private boolean isDirectCall;
	private ProgressDialog progressDialog;
	/**
	 * Backing data for the adapter; reloads mutate this object rather than replacing it, then call
	 * notifyDataSetChanged.
	 */
	private List<Users> list = new ArrayList<Users>();
	private FriendUserListAdapter adapter;
	private BuzzAppAdView adsView;
	private static final int FRIEND_PROFILE_VIEW = 1221;
	/**
	 * Position of the most recently tapped row, set before launching the profile or call screen.
	 */
	private int index;
	private static final int REQUEST_SYNC_CONTACTS = 1001;
	private static final int REQUEST_LOAD_FRIEND_LIST = 1002;
	private boolean isFacebookUser;
	/**
	 * Set when the slide menu opens navigation; onPause then skips pausing ads, and the next
	 * onResume skips resuming them and clears the flag, so ads keep running across that
	 * transition.
	 */
	private boolean isSlideMenu;

	private AccessToken accessToken;
	private AccessTokenTracker accessTokenTracker;
	/**
	 * Comma-separated Facebook friend ids built by getFBRequest, for example ids 11 and 22 give
	 * "11,22"; it stays null until that request completes.
	 */
	private String fb_friends_id;
	private static final int FACEBOOK_REQUEST = 0xface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friendslist);
		// The SDK is initialised before any AccessToken or GraphRequest use later in this
		// activity.
		FacebookSdk.sdkInitialize(FriendsListActivity.this);

		Bundle extra = getIntent().getExtras();
		if (extra != null && extra.containsKey("isDirectCall"))
			isDirectCall = extra.getBoolean("isDirectCall");
		res = getResources();

		// Decides whether the sync button fetches Facebook friend ids before syncing contacts.
		isFacebookUser = pref.getBoolean("isFacebook", false);

		actionbar = getActionBar();

		if (actionbar != null) {
			View actionView = LayoutInflater.from(FriendsListActivity.this)
					.inflate(R.layout.actionbar, null);
			View slideMenu = actionView.findViewById(R.id.slide_menu_btn);
			slideMenu.setVisibility(View.VISIBLE);
			slideMenu.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					isSlideMenu = true;
					BuzzUtils.openNavigation(getContext());
				}
			});
			// The friends options, with the sync and share buttons, are shown and wired only when
			// the screen was not opened for a direct call.
			if (!isDirectCall) {
				actionView.findViewById(R.id.friends_list_options)
						.setVisibility(View.VISIBLE);

				View syncContactBtn = actionView
						.findViewById(R.id.sync_contact_btn);
				syncContactBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isFacebookUser) {
							// The tracker keeps accessToken updated on later token changes, while
							// the current token is read at once so the friends request can start
							// without waiting for a change.
							accessTokenTracker = new AccessTokenTracker() {
								@Override
								protected void onCurrentAccessTokenChanged(
										AccessToken oldAccessToken,
										AccessToken currentAccessToken) {
									accessToken = currentAccessToken;
								}
							};
							accessToken = AccessToken.getCurrentAccessToken();
							getFBRequest();
						} else {
							syncContact();
						}
					}
				});
				View shareBtn = actionView.findViewById(R.id.share_btn);
				shareBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {

							Intent shareIntent = new Intent(
									android.content.Intent.ACTION_SEND);

							// The second setType replaces the first, so the chooser's base intent
							// carries the message/rfc822 type.
							shareIntent.setType("text/plain");
							shareIntent.setType("message/rfc822");

							shareIntent
									.putExtra(
											android.content.Intent.EXTRA_SUBJECT,
											getString(R.string.app_share_email_subject_text));
							shareIntent
									.putExtra(
											android.content.Intent.EXTRA_TEXT,
											getString(R.string.app_share_text));

							final PackageManager pm = getPackageManager();
							// A separate plain-text ACTION_SEND intent is used only to query which
							// installed activities can share text.
							final Intent intent = new Intent(
									android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							Intent openInChooser = Intent.createChooser(
									shareIntent,
									getString(R.string.share_using));
							final List<ResolveInfo> resInfo = pm
									.queryIntentActivities(intent, 0);
							List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
							for (int i = 0; i < resInfo.size(); i++) {
								final ResolveInfo ri = resInfo.get(i);
								final String packageName = ri.activityInfo.packageName;
								// A package whose name contains "android.email" gets no chooser
								// entry of its own; the share intent is restricted to that package
								// instead.
								if (packageName.contains("android.email")) {
									shareIntent.setPackage(packageName);
								} else if (packageName.contains("twitter")
										|| packageName.contains("facebook")
										|| packageName.contains("mms")
										|| packageName.contains("android.gm")) {
									// Each matched app gets an explicit-component ACTION_SEND
									// intent, wrapped in a LabeledIntent with the app's label and
									// icon, and added to the chooser through
									// EXTRA_INITIAL_INTENTS.
									Intent intent1 = new Intent();
									intent1.setComponent(new ComponentName(
											packageName, ri.activityInfo.name));
									intent1.setAction(Intent.ACTION_SEND);
									intent1.setType("text/plain");

									if (packageName.contains("twitter")) {
										intent1.putExtra(Intent.EXTRA_TEXT,
												getString(R.string.app_share_text));
									} else if (packageName
											.contains("facebook")) {
										intent1.putExtra(
												Intent.EXTRA_TEXT,
												getString(R.string.app_share_text));
									} else if (packageName.contains("mms")) {
										intent1.putExtra(
												Intent.EXTRA_TEXT,
												getString(R.string.app_share_text));
									} else if (packageName.contains("android.gm")) {
										// Packages containing "android.gm" receive an
										// HTML-rendered body, a subject and the rfc822 type rather
										// than the plain share text.
										intent1.putExtra(
												Intent.EXTRA_TEXT,
												Html.fromHtml(getString(
														R.string.app_share_email_text)));
										intent1.putExtra(
												Intent.EXTRA_SUBJECT,
												getString(R.string.app_share_email_subject_text));
										intent1.setType("message/rfc822");
									}

									else if (packageName.contains("skype")) {
										intent1.putExtra(
												Intent.EXTRA_TEXT,
												Html.fromHtml(getString(
														R.string.app_share_email_text)));
									}

									intentList
											.add(new LabeledIntent(intent1,
													packageName,
													ri.loadLabel(pm), ri.icon));
								}
							}
							LabeledIntent[] extraIntents = intentList
									.toArray(new LabeledIntent[intentList
											.size()]);
							openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
									extraIntents);
							startActivity(openInChooser);

						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(getContext(), e.getMessage(),
									Toast.LENGTH_LONG).show();
						}
					}
				});
			}
			titleView = (TextView) actionView.findViewById(R.id.title);
			ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.WRAP_CONTENT);
			actionbar.setCustomView(actionView, lp);
			actionbar.setDisplayShowCustomEnabled(true);
			actionbar.setDisplayShowTitleEnabled(false);
			actionbar.setDisplayUseLogoEnabled(false);
			actionbar.setDisplayHomeAsUpEnabled(false);
			actionbar.setDisplayShowHomeEnabled(false);
		}
		edtSearch = (EditText) findViewById(R.id.search);
		swipeListView = (SwipeListView) findViewById(R.id.usersList);
		adapter = new FriendUserListAdapter(getContext(),
				R.layout.userfriends_list_item, list);
		adapter.setIsStatus(true);
		swipeListView.setAdapter(adapter);
		swipeListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
			@Override
			public void onOpened(int position, boolean toRight) {
			}

			@Override
			public void onClosed(int position, boolean fromRight) {
			}

			@Override
			public void onListChanged() {
			}

			@Override
			public void onMove(int position, float x) {
			}

			@Override
			public void onStartOpen(int position, int action, boolean right) {
			}

			@Override
			public void onStartClose(int position, boolean right) {
			}

			// A front-view tap always opens ProfileActivity with the row from list, whatever
			// isDirectCall says; only the item click listener below switches to MakeCallActivity.
			@Override
			public void onClickFrontView(int position) {
				index = position;
				Intent intent = new Intent();
				intent.setClass(getContext(), ProfileActivity.class);
				intent.putExtra("friend", list.get(index));
				startActivityForResult(intent, FRIEND_PROFILE_VIEW);
			}

			@Override
			public void onClickBackView(int position) {
			}

			@Override
			public void onDismiss(int[] reverseSortedPositions) {

				for (int position : reverseSortedPositions) {
				}
				adapter.notifyDataSetChanged();
			}
		});
		swipeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int itemIndex, long position) {
				// The target screen depends on isDirectCall; both are started with the same
				// request code and receive the tapped user under the "friend" key.
				index = itemIndex;
				Intent intent = new Intent();
				if (isDirectCall)
					intent.setClass(getContext(), MakeCallActivity.class);
				else
					intent.setClass(getContext(), ProfileActivity.class);

				intent.putExtra("friend", adapter.getItem(index));
				startActivityForResult(intent, FRIEND_PROFILE_VIEW);
			}
		});

		registerForContextMenu(swipeListView);
		edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// Only the keyboard search action is consumed, after hiding the keyboard; other
				// actions return false so default handling continues.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					Utility.hideKeyboard(getContext());
					handled = true;
				}
				return handled;
			}
		});
		edtSearch.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				// Every edit re-queries the database with the trimmed text, so clearing the field
				// restores the full list.
				onSearch(s.toString().trim());

			}
		});
		txtEmptyView = (TextView) findViewById(R.id.empty_msg_view);
		txtEmptyView.setTextColor(Color.BLACK);
		txtEmptyView.setVisibility(View.GONE);
		// The first load runs after the adapter and empty view exist, so its notify calls reach
		// the attached adapter.
		onLoadingList();

		adsView = new BuzzAppAdView(getContext());
		LinearLayout adsContainer = (LinearLayout) findViewById(R.id.bottom_ads_container);
		adsContainer.addView(adsView);
	}

	/**
	 * Requests the user's Facebook friends with only id and name, then in the callback joins their
	 * ids into fb_friends_id and starts syncContact. An entry without an id is skipped; for ids 1,
	 * 2 and 3 the builder holds "1,2,3," and the trailing comma is cut to give "1,2,3". Any
	 * exception in the callback is caught and printed, and syncContact is then not reached.
	 */
	protected void getFBRequest() {

		GraphRequest friendRequest = GraphRequest.newMyFriendsRequest(
				accessToken, new GraphRequest.GraphJSONArrayCallback() {

					@Override
					public void onCompleted(JSONArray jsonArray,
							GraphResponse response) {
						try {

							StringBuilder sb = new StringBuilder();

							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jsonObject = jsonArray
										.getJSONObject(i);
								String id = null;
								try {
									id = jsonObject.getString("id");

									sb.append(id + ",");
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
							fb_friends_id = sb.toString();
							if (fb_friends_id.endsWith(",")) {
								fb_friends_id = fb_friends_id.substring(0,
										fb_friends_id.length() - 1);
							}
							syncContact();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

		Bundle friendparameters = new Bundle();
		friendparameters.putString("fields", "id,name");
		friendRequest.setParameters(friendparameters);
		friendRequest.executeAsync();
	}

	/**
	 * Builds a one-item popup whose click handler matches the item by the same literal title used
	 * to add it.
	 */
	protected void showOverflowMenu(View v) {
		PopupMenu pMenu = new PopupMenu(getContext(), v);
		pMenu.getMenu().add("Sync Contacts");
		pMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (item.getTitle().equals("Sync Contacts")) {
					syncContact();
				}
				return false;
			}
		});
		pMenu.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The stored language is reapplied on every resume, and setViewResource reloads the title,
		// hint and empty text so they follow it.
		Utility.setLanguage(res, pref);
		setViewResource();
		if (!isSlideMenu)
			adsView.resumeAds();
		else
			isSlideMenu = false;
	}

	private void setViewResource() {
		if (isDirectCall)
			titleView.setText(R.string.videochat);
		else {
			titleView.setText(R.string.connections);
		}
		edtSearch.setHint(R.string.search_friends);
		txtEmptyView.setText(R.string.no_matches_found);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!isSlideMenu)
			adsView.pauseAds();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Only this request code is handled: on RESULT_OK the "item_index" extra is passed to
		// Utility.openScreen; results for other request codes are ignored.
		case 1111:
			if (resultCode == Activity.RESULT_OK) {
				final int index = data.getExtras().getInt("item_index");
				Utility.openScreen(getContext(), index);
			}
			break;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent delivered to the running activity reloads the list from the database and
		// the network.
		onLoadingList();
	}

	private void onLoadingList() {
		// Old rows are cleared and the adapter notified before the query, so the view never shows
		// stale entries alongside new ones.
		list.clear();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		// Local data is shown first; the backend request, sent only when a network connection
		// exists, later updates the database and the list in onTaskCompleted.
		Cursor c = BuzzApp.dbSource.getUsersList(userId);
		while (c.moveToNext()) {
			Users u = new Users();
			BuzzApp.dbSource.setUserFields(c, u);
			list.add(u);
		}
		c.close();
		if (adapter != null)
			adapter.notifyDataSetChanged();

		if (Utility.haveNetworkConnection(FriendsListActivity.this)) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("url", "http://app-backend.example/apis/API2/api_list_fri_req_acc.php");
			// The user id comes from preferences and defaults to 0 when none is stored.
			map.put("User_ID", "" + pref.getInt("user_id", 0));
			new RequestApiController(FriendsListActivity.this, map, false,
					REQUEST_LOAD_FRIEND_LIST, "POST", FriendsListActivity.this);
		}
	}

	private void onSearch(String sQuery) {
		list.clear();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		Cursor c;
		// An empty query uses the unfiltered overload, the same query onLoadingList runs.
		if (sQuery.isEmpty())
			c = BuzzApp.dbSource.getUsersList(userId);
		else
			c = BuzzApp.dbSource.getUsersList(userId, sQuery);
		while (c.moveToNext()) {
			Users u = new Users();
			BuzzApp.dbSource.setUserFields(c, u);
			list.add(u);
		}
		c.close();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	protected void syncContact() {
		// doInBackground returns an empty string on success and an error message on a JSON
		// failure; onPostExecute posts the contacts only for the empty result.
		new AsyncTask<Void, Void, String>() {
			String contacts = "";

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Reuses the dialog if one exists and is hidden, otherwise creates and shows a new
				// one.
				if (progressDialog == null) {
					progressDialog = ProgressDialog.show(getContext(), "",
							getString(R.string.please_wait));
				} else if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
			}

			@Override
			protected String doInBackground(Void... params) {
				try {
					contacts = Utility.readContacts(getContext());
				} catch (JSONException e) {
					e.printStackTrace();
					return getString(R.string.json_parsing_error);
				}
				return "";
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				Log.i("Loginactivity", "result is null");

				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				// Cleared after dismissal so the next sync creates a fresh dialog.
				progressDialog = null;

				// An empty result means the contacts were read successfully
				if (result.isEmpty()) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("url", "https://app-backend.example/apis/API2/api_add_device_contact_as_friend.php");
					map.put("User_ID", "" + pref.getInt("user_id", 0));
					map.put("Contacts", contacts);
					map.put("DataFormat", "CommaSeprated");
					map.put("isNewRegistered", "false");
					// Facebook ids are sent only for Facebook users, using whatever getFBRequest
					// last stored.
					if (isFacebookUser)
						map.put("Facebookids", fb_friends_id);

					// The reply comes back through onTaskCompleted with REQUEST_SYNC_CONTACTS,
					// which reloads the list.
					new RequestApiController(FriendsListActivity.this, map,
							true, REQUEST_SYNC_CONTACTS, "POST",
							FriendsListActivity.this);
				}
			}
		}.execute();
	}

	/**
	 * Returns the activity itself, so code inside anonymous listeners and tasks can reach the
	 * activity where this refers to the inner object.
	 */
	private FriendsListActivity getContext() {
		return this;
	}

	/**
	 * Parses the backend reply; a status other than "ok" goes to showResponseMessage. For a
	 * friend-list reply, each user is updated if already stored, otherwise added unless its id
	 * equals the signed-in user's; the list is then rebuilt from the database and a toast shows
	 * when it ends up empty. A sync reply triggers onLoadingList, which issues a fresh friend-list
	 * request. Malformed JSON or a missing key is caught and its message shown as a toast.
	 */
	@Override
	public void onTaskCompleted(String response, boolean requestLoading,
			int requestCode) {
		try {
			JSONObject json = new JSONObject(response);
			if (json.getString("status").equalsIgnoreCase("ok")) {
				switch (requestCode) {
				case REQUEST_LOAD_FRIEND_LIST:
					JSONArray jarr = json.getJSONArray("users");
					for (int i = 0; i < jarr.length(); i++) {
						Users user = BuzzUtils.jsonToUser(jarr
								.getJSONObject(i));
						// For example, a user with id 42 already in the database is updated, while
						// a new user whose id equals userId is skipped, so the signed-in user
						// never appears among friends.
						if (BuzzApp.dbSource.hasUser(user._ID + ""))
							BuzzApp.dbSource.updateUserProfile(user);
						else if (user._ID != userId)
							BuzzApp.dbSource.addUser(user);
					}

					list.clear();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					// The list is rebuilt from the database rather than the reply, so rows the
					// reply omits but the database holds still appear.
					Cursor	c = BuzzApp.dbSource.getUsersList(userId);
					while (c.moveToNext()) {
						Users u = new Users();
						BuzzApp.dbSource.setUserFields(c, u);
						list.add(u);
					}
					c.close();
					adapter.notifyDataSetChanged();

					if (list.size() == 0)
						showToast(R.string.no_friends_found);

					break;
				case REQUEST_SYNC_CONTACTS:
					onLoadingList();
					break;
				default:
					showResponseMessage(json);
				}
			} else
				showResponseMessage(json);
		} catch (Exception e) {
			e.printStackTrace();
			showToast(e.getMessage());
		}

	}

	@Override
	public void onError(Object object, boolean requestLoading, int requestCode) {

	}
}
