/*
 * Lists the user's recent one-to-one chats so that a set of messages can be forwarded to one of
 * them. onCreateView reads the stored user id and the "ForwardList" argument, binds the shared
 * list to the adapter, and then fills that list straight from the local database. Tapping a row
 * opens ChatActivity with that contact and the messages to forward, then closes the host activity.
 */
package com.mivolia.buzzapp.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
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
import com.mivolia.buzzapp.ChatActivity;
import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.adapters.RecentChatListAdapter;
import com.mivolia.buzzapp.models.SingleChat;
import com.mivolia.buzzapp.models.Users;

import java.util.ArrayList;
import java.util.List;

public class RecentChatFragment extends Fragment {
	public int userId;
	private SharedPreferences pref;
	private RecentChatListAdapter adapter;
	private List<Users> list=new ArrayList<Users>();	
	private ProgressBar pBar;
	ArrayList<SingleChat> chatlist;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		pref=PreferenceManager.getDefaultSharedPreferences(getActivity());
		userId=pref.getInt("user_id",0);
		// The fragment must be created with arguments; if getArguments() returned null, this line
		// would throw a NullPointerException.
		chatlist = (ArrayList<SingleChat>)getArguments().getSerializable("ForwardList");
		View view=inflater.inflate(R.layout.fragment_all_forword_tab,null);
		pBar=(ProgressBar)view.findViewById(R.id.progress);
		ListView listView=(ListView)view.findViewById(R.id.usersList);
		adapter=new RecentChatListAdapter(getActivity(), R.layout.user_chat_list_item, list);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long position) {
				Intent intent=new Intent(getActivity(),ChatActivity.class);				
				// The index maps directly into list because the adapter was built over this same
				// list object.
				intent.putExtra("friend",list.get(index));
				intent.putExtra("forward",chatlist);
				startActivity(intent);
				getActivity().finish();
			}
		});
		
		getChatList();
		return view;
	}

	private void getChatList() {
		// Runs synchronously on the UI thread, called from onCreateView, so the progress bar is
		// hidden as soon as the rows are in place.
		List<Users> _list=BuzzApp.dbSource.getChatLatestForAll(userId);
		list.clear();
		adapter.notifyDataSetChanged();
		list.addAll(_list);
		adapter.notifyDataSetChanged();
		pBar.setVisibility(View.GONE);
	}
}
