/*
 * Lists the local groups so that a set of messages can be forwarded to one of them. onCreateView
 * reads the stored user id and the "ForwardList" argument, then binds the shared list to the
 * adapter. getChatList builds each group synchronously from the local database, walking a group
 * cursor and, for each group, a member cursor. Tapping a row opens GroupChatActivity with that
 * group and the messages to forward, then closes the host activity.
 */
package com.mivolia.buzzapp.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.mivolia.buzzapp.BuzzApp;
import com.mivolia.buzzapp.GroupChatActivity;
import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.adapters.GroupChatListAdapter;
import com.mivolia.buzzapp.models.GroupDetails;
import com.mivolia.buzzapp.models.SingleChat;
import com.mivolia.buzzapp.models.Users;

import java.util.ArrayList;
import java.util.List;

public class RecentGroupChatFragment extends Fragment {
	public int userId;
	private SharedPreferences pref;
	private GroupChatListAdapter adapter;
	private List<GroupDetails> list=new ArrayList<GroupDetails>();	
	private ProgressBar pBar;
	ArrayList<SingleChat> chatlist;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		pref=PreferenceManager.getDefaultSharedPreferences(getActivity());
		userId=pref.getInt("user_id",0);
		chatlist = (ArrayList<SingleChat>)getArguments().getSerializable("ForwardList");
		View view=inflater.inflate(R.layout.fragment_all_forword_tab,null);
		pBar=(ProgressBar)view.findViewById(R.id.progress);
		ListView listView=(ListView)view.findViewById(R.id.usersList);
		adapter=new GroupChatListAdapter(getActivity(),R.layout.groupchat_item_layout, list);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long position) {
				Intent intent=new Intent(getActivity(),GroupChatActivity.class);				
				intent.putExtra("group",list.get(index));
				intent.putExtra("forward",chatlist);
				startActivity(intent);
				getActivity().finish();
			}
		});
		
		getChatList();
		return view;
	}

	private void getChatList() {
		
		list.clear();
		adapter.notifyDataSetChanged();
		// get group list from sqlite
				
			Cursor c=BuzzApp.dbSource.getGroupList();
			// Each group row is expanded into a GroupDetails with its members and unread count
			// before being added to the list.
			GroupDetails gd;
			while(c.moveToNext()){
				gd=BuzzApp.dbSource.cursorToGroupDetails(c);
				
				Cursor usrCur=BuzzApp.dbSource.getGroupMemberList(gd._ID);
				Users u;				
				while(usrCur.moveToNext()){
					// The member id is read as a long from "group_user_id" and turned into a
					// string for getUserByID; for example, 42 becomes "42".
					u=BuzzApp.dbSource.getUserByID(""+usrCur.getLong(usrCur.getColumnIndex("group_user_id")));
					// The current member cursor row is passed along so that group-specific member
					// details are applied to the looked-up user.
					u=BuzzApp.dbSource.getGroupMemberDetails(u,usrCur);
					gd.userList.add(u);
				}
				// The member cursor is closed once per group, before the next group is read; the
				// outer cursor is closed after the loop.
				usrCur.close();
				// Unread messages are counted per group for the stored user id, which is 0 if no
				// id was saved.
				gd.TotalUnreadMSGOfGroup=BuzzApp.dbSource.getUnreadGroupMessageCount(gd._ID, userId);
				list.add(gd);
			}
			c.close();
		
		// A single refresh after all groups are added, so the list shows every group together.
		adapter.notifyDataSetChanged();
	}
}
