/*
 * Shows the members of either a group or a chat room as a list, chosen by whether the launching
 * intent carries a "group" extra. The members are copied into a local list, which feeds a
 * GroupMemberListAdapter set up with the current user's id from preferences and, for groups only,
 * the admin id. Tapping any member other than the current user opens their profile. A bottom ad
 * view is created on start and paused or resumed with the activity.
 */
package com.mivolia.buzzapp;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mivolia.buzzapp.adapters.GroupMemberListAdapter;
import com.mivolia.buzzapp.customviews.BuzzAppAdView;
import com.mivolia.buzzapp.models.ChatRoomCategories;
import com.mivolia.buzzapp.models.GroupDetails;
import com.mivolia.buzzapp.models.Users;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberListActivity extends BaseActivity {
	private SharedPreferences pref;
	private ListView listView;
	/**
	 * The same list goes to the adapter, so a click position indexes straight into it.
	 */
	private List<Users> userList=new ArrayList<Users>();
	private GroupMemberListAdapter adapter;
	private String myID;
	private GroupDetails groupDetails;
	private ChatRoomCategories chatroom;
	/**
	 * Only one of groupDetails and chatroom is set, and this flag says which one.
	 */
	private boolean isChatRoom;
	private int index;
	private ActionBar actionBar;
	private BuzzAppAdView adsView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_group_member);
		pref=PreferenceManager.getDefaultSharedPreferences(getContext());
		Bundle extra=getIntent().getExtras();
		// Any extras without "group" are read as a chat room, so the intent must carry one of the
		// two keys.
		if(extra.containsKey("group")){
			isChatRoom=false;
			groupDetails=(GroupDetails)extra.getSerializable("group");
			for (Users u : groupDetails.userList) {
				userList.add(u);
			}
		}else{
			isChatRoom=true;
			chatroom=(ChatRoomCategories)extra.getSerializable("chatroom");
			for (Users u : chatroom.userList) {
				userList.add(u);
			}
		}
		
		// The stored int id becomes a string so it can be compared with ""+_ID later; with no
		// stored id it is "0".
		myID=""+pref.getInt("user_id", 0);
		actionBar=getActionBar();
		 if (actionBar!=null) {
				// The title is written both on the custom view and on the action bar's own title.
				View actionView=LayoutInflater.from(getContext()).inflate(R.layout.actionbar,null);
				TextView actionTitle=(TextView)actionView.findViewById(R.id.title);
				if (isChatRoom) {
					actionTitle.setText(chatroom.title+"-Members");
				}else {
					actionTitle.setText(groupDetails.name+"-Members");
				}
				
				ActionBar.LayoutParams lp=new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
				actionBar.setCustomView(actionView, lp);
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowHomeEnabled(true);
				if (isChatRoom) {
					actionBar.setTitle(chatroom.title+"-Members");
				}else {
					actionBar.setTitle(groupDetails.name+"-Members");
				}
				
			}
		 adapter=new GroupMemberListAdapter(getContext(), R.layout.group_member_item, userList);
		 // chat rooms have no group details, hence no group admin
		 if (!isChatRoom) {
			 adapter.setGroupAdminID(groupDetails.adminUserID);
		 }
		 adapter.setMyID(myID);
		 listView=(ListView)findViewById(R.id.usersList);
		 listView.setAdapter(adapter);
		 listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					index=position;
					// For example, with myID "42", tapping the member whose _ID is 42 gives "42",
					// so no profile opens.
					if(!myID.equals(""+userList.get(index)._ID)){
					Intent intent=new Intent();
					intent.setClass(getContext(), ProfileActivity.class);
					intent.putExtra("friend", userList.get(index));
					startActivity(intent);
					}
					
				}
			});
		 // Built here because onResume, which runs after onCreate, calls resumeAds on it.
		 adsView=new BuzzAppAdView(getContext());
			final LinearLayout adsContainer=(LinearLayout)findViewById(R.id.bottom_ads_container);
			adsContainer.addView(adsView);
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		adsView.resumeAds();
	}
	@Override
	protected void onPause() {
		super.onPause();
		adsView.pauseAds();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up acts as back, and the item still falls through to the superclass.
		case android.R.id.home:
			onBackPressed();
			break;

		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Returns the activity itself wherever a Context is needed.
	 */
	private GroupMemberListActivity getContext(){
		return this;
	}

}
