/*
 * Lets the user search other users by keyword, lists the matches, and opens ProfileActivity for a
 * tapped user. The keyboard's search action trims the typed text and, if it is not empty, posts it
 * with the user id through RequestApiController. The reply comes back to onTaskCompleted tagged
 * REQUEST_SEARCH and is parsed into _list. Those users are then copied into list, the same list
 * UserListAdapter was built on, so notifyDataSetChanged shows them. The action bar, slide-menu
 * flag and ad pausing follow the same pattern as the request screen.
 */
package com.mivolia.buzzapp;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mivolia.buzzapp.adapters.UserListAdapter;
import com.mivolia.buzzapp.customviews.BuzzAppAdView;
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

public class SearchActivity extends BaseActivity implements RequestApiController.AsyncTaskCompleteListener{
	private ActionBar actionbar;
	private TextView titleView;
	private Resources res;
	private BuzzAppAdView adsView;
	private boolean isSlideMenu;
	/**
	 * Tags the search request so onTaskCompleted can tell its reply apart from others.
	 */
	private final static int REQUEST_SEARCH = 1001;
	private EditText searchEdit;
	private ListView listView;
	private UserListAdapter adapter;
	/**
	 * The list handed to UserListAdapter. It is cleared and refilled in place and never replaced,
	 * so the adapter always sees its contents.
	 */
	private List<Users> list = new ArrayList<Users>();
	private TextView txtEmptyView;
	private String search = "";
	/**
	 * Staging list for one search reply. onLoadingList creates it anew for each search, so users
	 * from earlier searches are not mixed in.
	 */
	List<Users> _list = new ArrayList<Users>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
				
		res = getResources();
		actionbar = getActionBar();
		if(actionbar!=null){
			View actionView = inflater.inflate(R.layout.actionbar, null);
			View slideMenu = actionView.findViewById(R.id.slide_menu_btn);
			slideMenu.setVisibility(View.VISIBLE);
			slideMenu.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					isSlideMenu = true;
					BuzzUtils.openNavigation(getContext());
				}
			});
			titleView = (TextView) actionView.findViewById(R.id.title);
			ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				    ActionBar.LayoutParams.MATCH_PARENT, 
			        ActionBar.LayoutParams.WRAP_CONTENT);
			actionbar.setCustomView(actionView,lp);
			actionbar.setDisplayShowCustomEnabled(true);
			actionbar.setDisplayShowTitleEnabled(false);
			actionbar.setDisplayUseLogoEnabled(false);
			actionbar.setDisplayHomeAsUpEnabled(false);
			actionbar.setDisplayShowHomeEnabled(false);
		}
		txtEmptyView = (TextView) findViewById(R.id.empty_msg_view);
		txtEmptyView.setTextColor(Color.BLACK);
		txtEmptyView.setVisibility(View.GONE);
		listView = (ListView) findViewById(R.id.usersList);
		adapter = new UserListAdapter(getContext(), R.layout.user_list_item, list);
		adapter.setIsStatus(false);
		listView.setAdapter(adapter);
		listView.setDivider(getResources().getDrawable(R.drawable.divider));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int index, long position) {
				Intent intent = new Intent(getContext(),ProfileActivity.class);
				// The row index is looked up directly in list, which holds the same items in the
				// same order as the adapter.
				intent.putExtra("friend", list.get(index));
				startActivity(intent);
			}
		});
		searchEdit = (EditText) findViewById(R.id.search);
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is handled. Returning false for other actions, or when
                // the text is empty, leaves the event to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                	// Stored in the search field, which onLoadingList sends as the Keyword
                	// parameter.
                	search = v.getText().toString().trim();                	                	
                	hideKeyboard();
                	if(!search.equals("")){
                		onLoadingList();                		
                		return true;
                	}
                }
                return false;
            }
        });
		adsView = new BuzzAppAdView(getContext());
        LinearLayout adsContainer = (LinearLayout)findViewById(R.id.bottom_ads_container);
        adsContainer.addView(adsView);
	}

	protected void hideKeyboard() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Utility.setLanguage(res, pref);
		setViewResource();
		if(!isSlideMenu) {
			adsView.resumeAds();
		} else {
			isSlideMenu = false;
		}
	}

	private void setViewResource() {
		searchEdit.setHint(R.string.search_user);
		titleView.setText(R.string.search_user);
		// The no-match text is loaded here but made visible only when a search returns no users.
		txtEmptyView.setText(R.string.no_matches_found);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(!isSlideMenu) {
			adsView.pauseAds();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case 1111:
			if(resultCode == RESULT_OK) {
				int index = data.getExtras().getInt("item_index");
				Utility.openScreen(getContext(), index);
			}
			break;
		}
	}
	
	@Override
	public void onTaskCompleted(String response, boolean requestLoading,
			int requestCode) {
		// Replies with any other request code are ignored. A parse failure is printed and its
		// message is shown as a toast, leaving the current list as it was.
		switch (requestCode) {
			case REQUEST_SEARCH:
				try {
					onParseJsonSearchUser(response);
				} catch (Exception e) {
					e.printStackTrace();
					showToast(e.getMessage());
				}
				break;
		}
	}

	@Override
	public void onError(Object object, boolean requestLoading, int requestCode) {
		
	}
	
	private void onLoadingList() {
		_list = new ArrayList<Users>();
		Map<String,String> map = new HashMap<String,String>();
		map.put("url", "https://api.example/apis/API2/api_list_keyword.php");
		map.put("User_ID",userId+"");
		map.put("Keyword",search);
		// The reply is delivered to this activity's onTaskCompleted with REQUEST_SEARCH as its
		// code.
		new RequestApiController(getContext(), map, true, REQUEST_SEARCH, "POST", this);
	}
	
	private void onParseJsonSearchUser(String response) throws JSONException{
		JSONObject json = new JSONObject(response);
		// If the status is anything other than "ok", no users are added, so the no-users branch
		// below runs.
		if(json.getString("status").equalsIgnoreCase("ok")){
			JSONArray jarr = json.getJSONArray("users");
			for (int i = 0; i < jarr.length(); i++) {
				json = jarr.getJSONObject(i);
				Users user = new Users();
				user._ID = json.getInt("User_ID");
				user.username = json.getString("User_Name");
				user.email = json.getString("User_Email");
				user.fullName = json.getString("Name");
				user.imagePath = json.getString("Profile_Picture");
				// A picture value of "none", in any case, becomes an empty path.
				if(user.imagePath.equalsIgnoreCase("none")){
					user.imagePath = "";
				}
				user.password = json.getString("User_Password");
				user.phone = json.getString("MobileNo");
				user.status = json.getString("Status");
				user.inviteStatus = json.getString("Invite_Status");
				// The block flags are optional. A value of "1" gives true and any other value
				// gives false, while a missing key leaves the Users default.
				if(json.has("DidHeBlockedMe")){
					user.DidHeBlockedMe = json.getString("DidHeBlockedMe").equals("1");
				}
				if(json.has("DidIBlockedHim")){
					user.DidIBlockedHim = json.getString("DidIBlockedHim").equals("1");
				}
				_list.add(user);
			}
		}
		setProgressBarIndeterminateVisibility(false);
		txtEmptyView.setVisibility(View.GONE);
		// A reply with three users clears list and copies those three in. A reply with none clears
		// list, shows the no-match message and toasts no_users_found.
		if(_list.size()>0){
			list.clear();
			// The first notify after clearing lets the adapter see the list emptied before it is
			// refilled.
			adapter.notifyDataSetChanged();
			for (Users friend : _list) {
				list.add(friend);
			}
			adapter.notifyDataSetChanged();
		}else {
			if(_list.size()==0){
				list.clear();
				adapter.notifyDataSetChanged();
				txtEmptyView.setVisibility(View.VISIBLE);
				showToast(R.string.no_users_found);
			}else {
				showResponseMessage(json);
			}
		}
	}
	
	private SearchActivity getContext() {
		return this;
	}
	
}
