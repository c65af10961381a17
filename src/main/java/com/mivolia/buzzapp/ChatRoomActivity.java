package com.mivolia.buzzapp;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.mivolia.buzzapp.adapters.ConversationListAdapter;
import com.mivolia.buzzapp.models.ChatRoomCategories;
import com.mivolia.buzzapp.models.Countries;
import com.mivolia.buzzapp.models.MessageStatus;
import com.mivolia.buzzapp.models.MessageType;
import com.mivolia.buzzapp.models.SingleChat;
import com.mivolia.buzzapp.models.Users;

import java.util.ArrayList;
import java.util.List;

/**
 * A public chat room ("chat_room" of "country"): joins it through SocketService while the screen
 * exists and shows the room's text messages of this visit. Members seen so far are listed by
 * GroupMemberListActivity under "chatroom".
 */
public class ChatRoomActivity extends BaseActivity {

	private static final int MENU_MEMBERS = 1;

	/** The id of the room on screen, "" when none; SocketService reads it. */
	public static String roomId = "";

	private ChatRoomCategories room;
	private List<SingleChat> chatList = new ArrayList<SingleChat>();
	private ConversationListAdapter adapter;
	private ListView listView;
	private EditText messageText;

	private BroadcastReceiver receiveRoomMsg = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SingleChat chat = (SingleChat) intent.getSerializableExtra("chat");
			if (chat != null && chat.isChatRoom && room._ID.equals("" + chat.groupId))
				onReceiveMsg(chat);
		}
	};

	private BroadcastReceiver reintServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			socketService = SocketService.getInstance();
			joinRoom(true);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_room);
		Countries country = (Countries) getIntent().getSerializableExtra("country");
		room = (ChatRoomCategories) getIntent().getSerializableExtra("chat_room");

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(room.title);
			actionBar.setSubtitle(country.countryName);
		}

		listView = (ListView) findViewById(android.R.id.list);
		adapter = new ConversationListAdapter(this);
		adapter.setList(chatList);
		adapter.setIsGroup(true);
		listView.setAdapter(adapter);

		messageText = (EditText) findViewById(R.id.messageEdit);
		findViewById(R.id.sendButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = messageText.getText().toString().trim();
				if (!text.isEmpty()) {
					sendMessage(text);
					messageText.setText("");
				}
			}
		});

		socketService = SocketService.getInstance();
		joinRoom(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		roomId = room._ID;
		registerReceiver(receiveRoomMsg, new IntentFilter("action_chat_single_msg_receive"));
		registerReceiver(reintServiceReceiver, new IntentFilter("action_re-int_service_object"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		roomId = "";
		unregisterReceiver(receiveRoomMsg);
		unregisterReceiver(reintServiceReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		joinRoom(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_MEMBERS, Menu.NONE, R.string.group_chat_members);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case MENU_MEMBERS:
			Intent intent = new Intent(this, GroupMemberListActivity.class);
			intent.putExtra("chatroom", room);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void joinRoom(boolean join) {
		if (socketService != null) {
			try {
				socketService.onJoinRoom(join, room._ID);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void sendMessage(String text) {
		SingleChat chat = new SingleChat();
		chat.isChatRoom = true;
		chat.isMyMsg = true;
		chat.sender = "" + userId;
		chat.receiver = "0";
		chat.groupId = Long.parseLong(room._ID);
		// a room message, like a group message, needs a Group_count above 1
		chat.groupMemberCounter = Math.max(2, room.userList.size() + 1);
		chat.messageType = MessageType.T;
		chat.message = text;
		chat.msgTime = System.currentTimeMillis();
		chat.messageStatus = MessageStatus.SENDING;
		if (socketService != null)
			socketService.sendMessage(chat);
		adapter.addMessage(chat);
		listView.setSelection(chatList.size() - 1);
	}

	private boolean isMember(Users user) {
		for (Users u : room.userList) {
			if (u._ID == user._ID)
				return true;
		}
		return false;
	}

	private void onReceiveMsg(SingleChat chat) {
		Users sender = BuzzApp.dbSource.getUserByID(chat.sender);
		chat.senderName = sender.fullName;
		if (!isMember(sender))
			room.userList.add(sender);
		adapter.addMessage(chat);
		listView.setSelection(chatList.size() - 1);
	}
}
