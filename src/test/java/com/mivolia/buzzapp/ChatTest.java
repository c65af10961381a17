package com.mivolia.buzzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivolia.buzzapp.models.MessageStatus;
import com.mivolia.buzzapp.models.SingleChat;
import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.Utility;

import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ChatTest extends AppTest {

	int me, friend;
	Phone phone;
	org.robolectric.android.controller.ActivityController<ChatListActivity> chatsScreen;

	@Before
	public void signIn() throws Exception {
		BuzzApp.dbSource = null;
		long n = System.nanoTime() % 1000000;
		me = registerAccount("chatme" + n, "secret123", "555" + n, true);
		friend = registerAccount("chatfriend" + n, "secret123", "556" + n, true);
		Users user = new Users();
		user._ID = me;
		user.isVerified = true;
		Utility.storeLoginDetails(user, pref());
	}

	@After
	public void signOut() {
		if (phone != null)
			phone.close();
		if (SocketService.getInstance() != null)
			SocketService.getInstance().disconnectSocket();
	}

	/** Opens the chat list and, as the host would, creates the services it starts; waits for the relay. */
	protected ChatListActivity openChatList() throws Exception {
		chatsScreen = Robolectric.buildActivity(ChatListActivity.class).setup();
		startServices();
		return chatsScreen.get();
	}

	protected static void startServices() throws Exception {
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (next.getComponent().getClassName().equals(SocketService.class.getName()))
				Robolectric.buildService(SocketService.class, next).create().startCommand(0, 1);
			else if (next.getComponent().getClassName().equals(MediaService.class.getName()))
				Robolectric.buildService(MediaService.class, next).create().startCommand(0, 1);
		}
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pref().getBoolean("is_socket_connect", false);
			}
		});
	}

	/** The friend's phone sends a text to me as the app does. */
	protected JSONObject friendSends(String text) throws Exception {
		JSONObject m = new JSONObject().put("Group_count", "1").put("Receiver_id", "" + me).put("Local_db_msg_id", "1")
				.put("User_id", friend).put("Sender_id", "" + friend).put("Message", text).put("Message_type", "T");
		phone.emit("Message", m);
		return ((JSONArray) new JSONArray(phone.await("Receive").toString())).getJSONObject(0);
	}

	protected static String rowText(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	protected static void waitForText(final ListView list, final int position, final int id, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() > position && rowText(list, position, id).contains(text);
			}
		});
	}

	@Test
	public void recentChatsListTheLatestMessageShowTypingAndDelete() throws Exception {
		ChatListActivity chats = openChatList();
		phone = new Phone(friend);
		final ListView list = (ListView) chats.findViewById(R.id.usersList);
		assertEquals(0, list.getAdapter().getCount());

		friendSends("hello there");
		waitForText(list, 0, R.id.message, "hello there");
		phone.await("UpdateMyReceiveStatusDone");
		friendSends("second");
		waitForText(list, 0, R.id.conversations_row_message_count, "2");
		assertEquals(1, list.getAdapter().getCount());

		phone.emit("NotifyUser", new JSONObject().put("Receiver_id", "" + me).put("Sender_id", "" + friend)
				.put("User_id", friend).put("Group_count", "1"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View row = list.getAdapter().getView(0, null, list);
				return row.findViewById(R.id.txtTyping).getVisibility() == View.VISIBLE;
			}
		});

		shadowOf(list).performItemClick(0);
		Intent open = shadowOf(chats).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(friend, ((Users) open.getSerializableExtra("friend"))._ID);

		// a long press on the chat, its context menu's Delete, then the prompt's Yes
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		chats.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_delete));
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
				.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 0;
			}
		});
	}

	/** The chat list's row for the friend, opened as a user taps it. */
	protected ChatActivity openChat(ChatListActivity chats) throws Exception {
		ListView list = (ListView) chats.findViewById(R.id.usersList);
		shadowOf(list).performItemClick(0);
		Intent open = shadowOf(chats).getNextStartedActivity();
		chatsScreen.pause();
		return Robolectric.buildActivity(ChatActivity.class, open).setup().get();
	}

	/** The status drawable shown on a message row of the conversation. */
	protected static int tick(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return shadowOf(((ImageView) row.findViewById(R.id.status)).getDrawable()).getCreatedFromResId();
	}

	protected static void waitForTick(final ListView list, final int position, final int drawable) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return tick(list, position) == drawable;
			}
		});
	}

	@Test
	public void oneToOneChatSendsReceivesTicksTypingPresenceAndEmoji() throws Exception {
		ChatListActivity chats = openChatList();
		phone = new Phone(friend);
		ListView rows = (ListView) chats.findViewById(R.id.usersList);
		friendSends("hi, are you there?");
		waitForText(rows, 0, R.id.message, "hi, are you there?");
		phone.await("UpdateMyReceiveStatusDone");

		ChatActivity chat = openChat(chats);
		final ListView list = (ListView) chat.findViewById(android.R.id.list);
		assertEquals("hi, are you there?", rowText(list, 0, R.id.msg_view));
		JSONObject read = new JSONArray(phone.await("UpdateMyReadStatusDone").toString()).getJSONObject(0);
		assertEquals("" + friend, read.getString("Sender_id"));

		// online while the friend's phone is connected
		final TextView lastSeen = (TextView) chat.getActionBar().getCustomView().findViewById(R.id.lastseen);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Online".equals(lastSeen.getText().toString());
			}
		});

		// typing reaches the friend; the friend's typing shows in the title bar
		EditText text = (EditText) chat.findViewById(R.id.messageEdit);
		text.setText("fine");
		JSONObject typing = new JSONArray(phone.await("NotifyUserTyping").toString()).getJSONObject(0);
		assertEquals("" + me, typing.getString("Sender_id"));
		phone.emit("NotifyUser", new JSONObject().put("Receiver_id", "" + me).put("Sender_id", "" + friend)
				.put("User_id", friend).put("Group_count", "1"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lastSeen.getText().toString().equals(RuntimeEnvironment.getApplication().getString(R.string.typing));
			}
		});

		// the emoji keyboard opens and types into the message
		chat.findViewById(R.id.emoji_picker_btn).performClick();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.emoji_picker_holder).getVisibility());
		android.widget.GridView grid = (android.widget.GridView) ((android.view.ViewGroup) ((android.view.ViewGroup) chat
				.findViewById(R.id.emoji_picker_holder)).getChildAt(0)).getChildAt(1);
		shadowOf(grid).performItemClick(0);
		final String sent = text.getText().toString();
		assertTrue(sent.contains("fine") && sent.length() > 4);

		// send: sending, then sent (server echo), delivered and read as the friend's phone answers
		chat.findViewById(R.id.sendButton).performClick();
		assertEquals("", text.getText().toString());
		assertEquals(R.drawable.message_unsent_light, tick(list, 1));
		JSONObject got = new JSONArray(phone.await("Receive").toString()).getJSONObject(0);
		assertEquals(sent, got.getString("Message"));
		waitForTick(list, 1, R.drawable.message_got_receipt_from_server_light);
		JSONObject receipt = new JSONObject().put("Message_read_id", got.getString("Message_id"))
				.put("Receiver_id", "" + friend).put("Sender_id", "" + me).put("User_id", friend).put("Group_count", "1");
		phone.emit("UpdateMyReceiveStatus", receipt);
		waitForTick(list, 1, R.drawable.message_got_receipt_from_target_light);
		phone.emit("UpdateMyReadStatus", receipt);
		waitForTick(list, 1, R.drawable.message_got_read_from_target_light);

		// a message from the friend while the chat is open shows at once
		friendSends("great");
		waitForText(list, 2, R.id.msg_view, "great");
	}
}
