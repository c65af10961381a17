/*
 * Runs the chat screens end to end under Robolectric. Each test registers two fresh accounts,
 * signs in as one, and uses a Phone connected as the other to send and answer socket events, while
 * the app's activities, services and receivers are built by hand. signIn and signOut bracket every
 * test. The phone field and the chatsScreen controller are shared state: the helpers set them and
 * the cleanup reads them. The helpers must run in order: openChatList builds the list and starts
 * the queued services, a Phone must exist before friendSends, and openChat needs chatsScreen set.
 * All waiting goes through waitFor, with conditions that re-read views, preferences or replies
 * from the relay.
 */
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

import com.mivolia.buzzapp.models.Users;

import java.util.concurrent.Callable;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import com.mivolia.buzzapp.fragment.RecentChatFragment;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Inherits registerAccount, signInAs, post, pref, waitFor and waitForStart from AppTest.
 */
public class ChatTest extends AppTest {

	/**
	 * Account ids returned by registerAccount. friend is reassigned in the delete test, so the
	 * later steps of that test act for the newer account.
	 */
	int me, friend;
	/**
	 * Client connected as the friend. It is null until a test creates one, and signOut closes it
	 * so it does not outlive the test.
	 */
	Phone phone;
	/**
	 * Controller of the chat list. It is kept so openChat can pause it and tests can resume it or
	 * hand it a new intent.
	 */
	ActivityController<ChatListActivity> chatsScreen;

	/**
	 * JUnit creates a fresh instance for each test, so when signOut runs from here the phone is
	 * always null. Only the static SocketService instance can be left over.
	 */
	@Before
	public void signIn() throws Exception {
		signOut(); // a service left by an earlier test would answer for its user
		// nanoTime modulo one million keeps n in 0..999999. For example, 123456789012 gives
		// 789012, so the names become chatme789012 and chatfriend789012 and do not collide with
		// earlier runs.
		long n = System.nanoTime() % 1000000;
		me = registerAccount("chatme" + n, "secret123", "555" + n, true);
		friend = registerAccount("chatfriend" + n, "secret123", "556" + n, true);
		// Only me is signed in on the device; the friend acts solely through the Phone created
		// later.
		signInAs(me);
	}

	/**
	 * Also called from signIn, so it must tolerate a null phone and no running service.
	 */
	@After
	public void signOut() {
		if (phone != null)
			phone.close();
		// getInstance is static and survives between test instances, which is why it is checked
		// even at the start of a test.
		if (SocketService.getInstance() != null)
			SocketService.getInstance().disconnectSocket();
	}

	/** Opens the chat list, connects the friend's phone and waits for the friend's message in the list. */
	protected ChatListActivity openChatListWith(String friendsMessage) throws Exception {
		// openChatList returns only after the socket-connect flag is set, so the friend's message
		// is sent once this device has connected.
		ChatListActivity chats = openChatList();
		phone = new Phone(friend);
		friendSends(friendsMessage);
		// Row 0 holds the friend's conversation because it is the only chat; the wait ends once
		// its message view contains the text.
		waitForText((ListView) chats.findViewById(R.id.usersList), 0, R.id.message, friendsMessage);
		return chats;
	}

	/** Opens the chat list and, as the host would, creates the services it starts; waits for the relay. */
	protected ChatListActivity openChatList() throws Exception {
		// setup runs create, start and resume, so the services the activity starts are queued.
		// Robolectric only records them and does not run them.
		chatsScreen = Robolectric.buildActivity(ChatListActivity.class).setup();
		startServices();
		return chatsScreen.get();
	}

	/**
	 * Drains the application's queue of started-service intents and builds each SocketService or
	 * MediaService by hand. Other service classes are taken off the queue and ignored. It returns
	 * once the is_socket_connect preference is true, so callers can rely on the socket being up.
	 */
	protected static void startServices() throws Exception {
		Intent next;
		// Holds class names created in this call only. A later call starts with an empty set, so a
		// service restarted after a stop is built again.
		Set<String> created = new HashSet<String>();
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// Set.add returns false for a name already present, so two queued SocketService
			// intents yield one service.
			if (!created.add(next.getComponent().getClassName()))
				continue; // already running: the app's check would not start it again
			// startCommand(0, 1) passes flags 0 and start id 1.
			if (next.getComponent().getClassName().equals(SocketService.class.getName()))
				Robolectric.buildService(SocketService.class, next).create().startCommand(0, 1);
			else if (next.getComponent().getClassName().equals(MediaService.class.getName()))
				Robolectric.buildService(MediaService.class, next).create().startCommand(0, 1);
		}
		// Blocks until the service sets is_socket_connect. A true value already stored in
		// preferences would end the wait at once.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pref().getBoolean("is_socket_connect", false);
			}
		});
	}

	/** The friend's phone sends a text to me as the app does. */
	protected JSONObject friendSends(String text) throws Exception {
		// Ids go as strings except User_id, which is the friend's int; Message_type T marks a
		// text.
		JSONObject m = new JSONObject().put("Group_count", "1").put("Receiver_id", "" + me).put("Local_db_msg_id", "1")
				.put("User_id", friend).put("Sender_id", "" + friend).put("Message", text).put("Message_type", "T");
		// After emitting, the phone waits for the relay's Receive event. Its payload is turned to
		// text, reparsed as a JSON array, and the first element is returned.
		phone.emit("Message", m);
		return new JSONArray(phone.await("Receive").toString()).getJSONObject(0);
	}

	/** Waits while the clock moves on, for screens that poll on a timer (the last-seen label). */
	protected static void waitForLabel(final TextView view, final String start) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
				return view.getText().toString().startsWith(start);
			}
		});
	}

	/**
	 * Builds a fresh row from the adapter with no recycled view, so the text reflects the
	 * adapter's current data. It throws ClassCastException if id is not a TextView.
	 */
	protected static String rowText(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * getCount is checked before the row is built, so an empty or short list keeps the wait going
	 * instead of asking the adapter for a row it lacks. contains lets the row hold more than the
	 * text.
	 */
	protected static void waitForText(final ListView list, final int position, final int id, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() > position && rowText(list, position, id).contains(text);
			}
		});
	}

	/**
	 * Checks the recent-chats list step by step. A first message makes one row, and a second
	 * raises that row's count to 2. NotifyUser shows the typing view, and a tap opens ChatActivity
	 * with the friend as a Users extra. Deleting a chat leaves only the other friend's row.
	 */
	@Test
	public void recentChatsListTheLatestMessageShowTypingAndDelete() throws Exception {
		ChatListActivity chats = openChatList();
		phone = new Phone(friend);
		final ListView list = (ListView) chats.findViewById(R.id.usersList);
		// The list starts empty because both accounts are new.
		assertEquals(0, list.getAdapter().getCount());

		friendSends("hello there");
		waitForText(list, 0, R.id.message, "hello there");
		// The device's receive acknowledgement reaches the phone before the second message is
		// sent, so the two arrivals do not overlap.
		phone.await("UpdateMyReceiveStatusDone");
		friendSends("second");
		// The count view reaches 2 while the row count stays 1: both messages from one sender
		// share a row.
		waitForText(list, 0, R.id.conversations_row_message_count, "2");
		assertEquals(1, list.getAdapter().getCount());

		// The test expects this NotifyUser event to make txtTyping visible on the friend's row.
		phone.emit("NotifyUser", new JSONObject().put("Receiver_id", "" + me).put("Sender_id", "" + friend)
				.put("User_id", friend).put("Group_count", "1"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View row = list.getAdapter().getView(0, null, list);
				return row.findViewById(R.id.txtTyping).getVisibility() == View.VISIBLE;
			}
		});

		// performItemClick runs the item listener. The started activity is only recorded, so its
		// intent is read back from the shadow.
		shadowOf(list).performItemClick(0);
		Intent open = shadowOf(chats).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		// The friend extra is a serialized Users whose _ID must equal the friend's id.
		assertEquals(friend, ((Users) open.getSerializableExtra("friend"))._ID);

		// a long press on the chat, its context menu's Delete; another friend's chat moves to the top before the prompt's Yes
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// Delete applies to the chat pressed at position 0. The final checks prove that the
		// friend's chat was removed even though row 0 has changed by then.
		chats.onContextItemSelected(new RoboMenuItem(R.id.menu_delete));
		phone.close();
		// friend now holds the new account's id, so friendSends and signOut act for it; the first
		// friend's phone was closed just before.
		phone = new Phone(friend = registerAccount("chatother" + me, "secret123", "558" + me, true));
		friendSends("me too");
		waitForText(list, 0, R.id.message, "me too");
		((AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// One row left, showing "me too", means the first friend's chat was deleted rather than
		// the row now on top.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 1;
			}
		});
		assertEquals("me too", rowText(list, 0, R.id.message));
	}

	/** The chat list's row for the friend, opened as a user taps it. */
	protected ChatActivity openChat(ChatListActivity chats) throws Exception {
		// Taps row 0, so the chat opened is whichever conversation is on top. The list is paused
		// before ChatActivity is built, as it would be once covered by the new screen.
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

	/**
	 * Each call waits for one state of a sent message: unsent, server receipt, target receipt, or
	 * read.
	 */
	protected static void waitForTick(final ListView list, final int position, final int drawable) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return tick(list, position) == drawable;
			}
		});
	}

	/**
	 * Runs a whole one-to-one conversation: read receipts on opening, the Online label, typing
	 * both ways, emoji input, the four ticks of a sent message, a live incoming message, and the
	 * last-seen label after the friend leaves.
	 */
	@Test
	public void oneToOneChatSendsReceivesTicksTypingPresenceAndEmoji() throws Exception {
		ChatListActivity chats = openChatList();
		phone = new Phone(friend);
		ListView rows = (ListView) chats.findViewById(R.id.usersList);
		friendSends("hi, are you there?");
		waitForText(rows, 0, R.id.message, "hi, are you there?");
		// Consumes the receive acknowledgement before the chat opens, so the read acknowledgement
		// awaited below comes from opening it.
		phone.await("UpdateMyReceiveStatusDone");

		ChatActivity chat = openChat(chats);
		final ListView list = (ListView) chat.findViewById(android.R.id.list);
		// Position 0 holds the message that arrived before the chat was opened.
		assertEquals("hi, are you there?", rowText(list, 0, R.id.msg_view));
		// Opening the chat makes the device report the friend's messages as read; Sender_id in
		// that report is the friend, who wrote them.
		JSONObject read = new JSONArray(phone.await("UpdateMyReadStatusDone").toString()).getJSONObject(0);
		assertEquals("" + friend, read.getString("Sender_id"));

		// online while the friend's phone is connected
		final TextView lastSeen = (TextView) chat.getActionBar().getCustomView().findViewById(R.id.lastseen);
		waitForLabel(lastSeen, "Online");

		// typing reaches the friend; the friend's typing shows in the title bar
		EditText text = (EditText) chat.findViewById(R.id.messageEdit);
		// Setting the text, with no send, is enough for the device to emit NotifyUserTyping with
		// Sender_id me.
		text.setText("fine");
		JSONObject typing = new JSONArray(phone.await("NotifyUserTyping").toString()).getJSONObject(0);
		assertEquals("" + me, typing.getString("Sender_id"));
		phone.emit("NotifyUser", new JSONObject().put("Receiver_id", "" + me).put("Sender_id", "" + friend)
				.put("User_id", friend).put("Group_count", "1"));
		// The friend's NotifyUser replaces the last-seen label with the typing string, compared in
		// full.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lastSeen.getText().toString().equals(RuntimeEnvironment.getApplication().getString(R.string.typing));
			}
		});

		// the emoji keyboard opens and types into the message
		chat.findViewById(R.id.emoji_picker_btn).performClick();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.emoji_picker_holder).getVisibility());
		// The grid is found by position: second child of the first child of the holder, so a
		// layout change there breaks the lookup.
		GridView grid = (GridView) ((ViewGroup) ((ViewGroup) chat
				.findViewById(R.id.emoji_picker_holder)).getChildAt(0)).getChildAt(1);
		shadowOf(grid).performItemClick(0);
		// sent keeps the full text, emoji included, for comparison with what the phone receives;
		// only its length shows the emoji was added.
		final String sent = text.getText().toString();
		assertTrue(sent.contains("fine") && sent.length() > 4);

		// send: sending, then sent (server echo), delivered and read as the friend's phone answers
		chat.findViewById(R.id.sendButton).performClick();
		// The field clears at once, and the new message is row 1, below the friend's row 0, with
		// the unsent tick before any answer.
		assertEquals("", text.getText().toString());
		assertEquals(R.drawable.message_unsent_light, tick(list, 1));
		JSONObject got = new JSONArray(phone.await("Receive").toString()).getJSONObject(0);
		assertEquals(sent, got.getString("Message"));
		// The server's echo of the message moves the tick to the server receipt.
		waitForTick(list, 1, R.drawable.message_got_receipt_from_server_light);
		// One receipt object serves both status events. Message_read_id is the Message_id the
		// relay assigned, which ties the receipt to this row.
		JSONObject receipt = new JSONObject().put("Message_read_id", got.getString("Message_id"))
				.put("Receiver_id", "" + friend).put("Sender_id", "" + me).put("User_id", friend).put("Group_count", "1");
		phone.emit("UpdateMyReceiveStatus", receipt);
		waitForTick(list, 1, R.drawable.message_got_receipt_from_target_light);
		phone.emit("UpdateMyReadStatus", receipt);
		waitForTick(list, 1, R.drawable.message_got_read_from_target_light);

		// a message from the friend while the chat is open shows at once
		friendSends("great");
		// The friend's new message lands at row 2, after the received and sent ones.
		waitForText(list, 2, R.id.msg_view, "great");

		// the friend's phone leaves: the open chat shows when he was last seen
		phone.close();
		// Closing the phone takes the friend offline. The label switches from Online to a time
		// today because the friend was seen moments ago.
		waitForLabel(lastSeen, "last seen today at ");
	}

	/**
	 * Signs in through the login screen while two messages from the friend are waiting. It then
	 * checks that the restore screen is launched and closes after the restore-done broadcast, and
	 * that the list shows one row with a count of 2.
	 */
	@Test
	public void signInRestoresUnreadMessagesWhileTheRestoreScreenShows() throws Exception {
		// Clears the preferences read by pref(), including is_socket_connect, so startServices
		// waits for a fresh connection.
		pref().edit().clear().commit();
		phone = new Phone(friend);
		// Both messages are sent before this device connects, so they are waiting when it does.
		friendSends("sent while you were away");
		friendSends("and again");

		// sign in as a user does; the chat list opens and its services start
		LoginActivityTest.Contacts.number = "000-0000";
		// Registers LoginActivityTest.Contacts under ContactsContract.AUTHORITY, so contact
		// queries from the login screen are answered with the number set above.
		Robolectric.buildContentProvider(LoginActivityTest.Contacts.class).create(ContactsContract.AUTHORITY);
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		// The user name comes from the server's api_list_user, so the login uses whatever name
		// registerAccount stored for me.
		String name = new JSONObject(post("api_list_user", "User_ID=" + me + "&Receiver_User_ID=" + me))
				.getJSONArray("users").getJSONObject(0).getString("User_Name");
		((EditText) login.findViewById(R.id.username)).setText(name);
		((EditText) login.findViewById(R.id.passwordEdit)).setText("secret123");
		login.findViewById(R.id.loginButton).performClick();
		// waitForStart yields the intent the login started for ChatListActivity, which is then
		// built as the host would.
		chatsScreen = Robolectric.buildActivity(ChatListActivity.class, waitForStart(login, ChatListActivity.class)).setup();
		startServices();

		// the service shows the restore screen, which closes once the restore is done
		final Intent[] restore = new Intent[1];
		// The one-element array lets the anonymous Callable hand the found intent out, since the
		// locals it captures must be final.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Each poll takes one started-activity intent off the queue, so any earlier intent
				// would be taken first and fail the type check.
				restore[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return restore[0] != null;
			}
		});
		assertEquals(RestoreDataActivity.class.getName(), restore[0].getComponent().getClassName());
		// the screen comes up only after the restore has ended: it closes at once
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Searches the string form of every broadcast sent so far, so any earlier
				// broadcast with this action would also end the wait.
				return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().toString().contains("action_restore_data_done");
			}
		});
		final Activity screen = Robolectric.buildActivity(RestoreDataActivity.class, restore[0]).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		});
		// The receive acknowledgement shows the restored messages were reported back to the
		// friend.
		phone.await("UpdateMyReceiveStatusDone");

		// Pausing and resuming the list lets it show the restored data before its rows are read.
		chatsScreen.pause().resume();
		ListView list = (ListView) chatsScreen.get().findViewById(R.id.usersList);
		assertEquals(1, list.getAdapter().getCount());
		// The expected name is the one this test assumes registerAccount gives the friend's
		// account.
		assertEquals("Test User", rowText(list, 0, R.id.name));
		assertEquals("2", rowText(list, 0, R.id.conversations_row_message_count));
	}

	/**
	 * Simulates losing the network with mobile data down and Wi-Fi disabled, then its return on
	 * Wi-Fi. It checks that the socket service is stopped and the user goes offline. A message
	 * written meanwhile stays unsent until a new service instance connects and sends it.
	 */
	@Test
	public void losingTheNetworkStopsTheSocketAndItsReturnSendsWhatWasWritten() throws Exception {
		ChatListActivity chats = openChatList();
		phone = new Phone(friend);
		friendSends("ping");
		ListView rows = (ListView) chats.findViewById(R.id.usersList);
		waitForText(rows, 0, R.id.message, "ping");
		ChatActivity chat = openChat(chats);
		final ListView list = (ListView) chat.findViewById(android.R.id.list);

		// the network goes: the receiver stops the service, which leaves the relay
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Mobile is reported as available but disconnected. Its type name is not an argument of
		// newInstance, so it is set by reflection.
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
		ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).setDefaultNetworkActive(true);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
		// Idling the main looper delivers the broadcast to the registered receivers.
		shadowOf(Looper.getMainLooper()).idle();
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(SocketService.class.getName(), stopped.getComponent().getClassName());
		// The service is stopped and not restarted in the same step.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		// Kept so the restart below can be shown to create a different instance.
		SocketService gone = SocketService.getInstance();
		gone.onDestroy(); // the host destroys the stopped service
		// Each poll sends a fresh GetLastSeen from the friend's phone until the relay answers with
		// isOnline false, which shows the socket has left.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				phone.emit("GetLastSeen", new JSONObject().put("User_id", friend).put("Receiver_id", "" + friend).put("Sender_id", "" + me));
				return !new JSONArray(phone.await("GetLastSeenResp").toString()).getJSONObject(0).getBoolean("isOnline");
			}
		});

		// a message written meanwhile waits as sending
		((EditText) chat.findViewById(R.id.messageEdit)).setText("written offline");
		chat.findViewById(R.id.sendButton).performClick();
		// With no socket, the new message sits at row 1 with the unsent tick.
		assertEquals(R.drawable.message_unsent_light, tick(list, 1));

		// Wi-Fi returns, mobile data stays off: the receiver starts the service again, which sends the waiting message
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		// Wi-Fi is both registered and active, so the connectivity broadcast finds a connected
		// network.
		shadowOf(cm).setActiveNetworkInfo(wifi);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// The receiver only queues the start; startServices builds the new SocketService and waits
		// for it to connect.
		startServices();
		assertTrue(SocketService.getInstance() != gone);
		JSONObject got = new JSONArray(phone.await("Receive").toString()).getJSONObject(0);
		assertEquals("written offline", got.getString("Message"));
		chat.sendBroadcast(new Intent("action_message_chat_read"));
		waitForTick(list, 1, R.drawable.message_got_receipt_from_server_light);

		// the open chat sends through the new service
		((EditText) chat.findViewById(R.id.messageEdit)).setText("Out of the tunnel now");
		chat.findViewById(R.id.sendButton).performClick();
		// A second message goes out at once, showing the open chat uses the new service and not
		// the destroyed one.
		assertEquals("Out of the tunnel now", new JSONArray(phone.await("Receive").toString()).getJSONObject(0).getString("Message"));
	}

	/**
	 * Idles first so a dialog posted to the main looper is shown, then presses its positive
	 * button. It idles again so the button's posted work runs before the caller checks. It throws
	 * NullPointerException if no dialog was shown.
	 */
	private static void answerYes() {
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A user's long press on a message row, then a tap on the selection bar's action. */
	private static void onSelected(ListView list, int position, int action) {
		// Checking the item starts the list's multi-choice action mode. The callback and the mode
		// are private AbsListView fields read by reflection, so their names depend on the
		// platform's implementation.
		list.setItemChecked(position, true);
		Object callback = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
		((AbsListView.MultiChoiceModeListener) callback).onActionItemClicked(
				(ActionMode) ReflectionHelpers.getField(list, "mChoiceActionMode"),
				new RoboMenuItem(action));
	}

	/**
	 * Blocks the friend from the chat menu and checks that the server records the block and the
	 * menu switches to Unblock. A send while blocked adds nothing and brings the unblock prompt;
	 * after unblocking, the same text goes out.
	 */
	@Test
	public void blockStopsSendingUntilUnblocked() throws Exception {
		ChatListActivity chats = openChatListWith("hello");
		final ChatActivity chat = openChat(chats);
		final ListView list = (ListView) chat.findViewById(android.R.id.list);

		shadowOf(chat).clickMenuItem(R.id.menu_block);
		answerYes();
		// Asks the server, as the friend, about me; DidHeBlockedMe equal to "1" confirms the block
		// reached the server.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return new JSONObject(post("api_list_user", "User_ID=" + friend + "&Receiver_User_ID=" + me))
						.getJSONArray("users").getJSONObject(0).getString("DidHeBlockedMe").equals("1");
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// menuTitle rebuilds the menu on each poll, so the title change from Block shows
				// as soon as the block is recorded.
				return !chat.getString(R.string.block).equals(menuTitle(chat, R.id.menu_block));
			}
		});
		assertEquals(chat.getString(R.string.unblock), menuTitle(chat, R.id.menu_block));

		((EditText) chat.findViewById(R.id.messageEdit)).setText("not while blocked");
		chat.findViewById(R.id.sendButton).performClick();
		// The list still holds only the friend's hello; the refused send added no row.
		assertEquals(1, list.getAdapter().getCount());
		answerYes(); // the unblock prompt
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return chat.getString(R.string.block).equals(menuTitle(chat, R.id.menu_block));
			}
		});
		// The refused send did not clear the field, so this second tap sends the same text.
		chat.findViewById(R.id.sendButton).performClick();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("not while blocked", new JSONArray(phone.await("Receive").toString()).getJSONObject(0).getString("Message"));
	}

	/**
	 * invalidateOptionsMenu only posts the rebuild, so the looper is idled before the shadow's
	 * options menu is read.
	 */
	private static String menuTitle(Activity activity, int id) {
		activity.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getOptionsMenu().findItem(id).getTitle().toString();
	}

	/**
	 * From one chat: opens the contact's info screen, refuses to share a text, deletes a message,
	 * forwards one through the recent-chat picker, and clears the conversation.
	 */
	@Test
	public void chatActionsClearDeleteForwardAndShowTheContact() throws Exception {
		ChatListActivity chats = openChatListWith("one");
		friendSends("two");
		ChatActivity chat = openChat(chats);
		final ListView list = (ListView) chat.findViewById(android.R.id.list);
		// Both of the friend's messages must be loaded before positions are used.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 2;
			}
		});

		// the contact's info
		chat.getActionBar().getCustomView().findViewById(R.id.profile_pic).performClick();
		// The profile picture tap starts UserChatInfoActivity, built here from its intent.
		Intent info = shadowOf(chat).getNextStartedActivity();
		Activity infoScreen = Robolectric.buildActivity(UserChatInfoActivity.class, info).setup().get();
		assertEquals("Test User", ((TextView) infoScreen.findViewById(R.id.txtName)).getText().toString());

		// sharing offers only images: a text selection is refused
		onSelected(list, 0, R.id.conversation_share);
		// Row 0 is a text message, so sharing it shows the forwarding-failed toast.
		assertEquals(chat.getString(R.string.message_forwarding_failed), ShadowToast.getTextOfLatestToast());

		// delete the selected message
		onSelected(list, 0, R.id.conversation_delete);
		// Deleting row 0 leaves one message, "two", now at position 0.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("two", rowText(list, 0, R.id.msg_view));

		// forward the selected message to a recent chat
		onSelected(list, 0, R.id.conversation_forward);
		Intent forward = shadowOf(chat).getNextStartedActivity();
		assertEquals(ForwordActivity.class.getName(), forward.getComponent().getClassName());
		ForwordActivity picker = Robolectric.buildActivity(ForwordActivity.class, forward).setup().get();
		// recent stays null if no RecentChatFragment is found, and performItemClick below then
		// fails.
		ListView recent = null;
		for (Fragment f : picker.getSupportFragmentManager().getFragments())
			if (f instanceof RecentChatFragment)
				recent = (ListView) f.getView().findViewById(R.id.usersList);
		// Row 0 of the recent chats is the friend's conversation, the only one.
		shadowOf(recent).performItemClick(0);
		Intent again = shadowOf(picker).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), again.getComponent().getClassName());
		Robolectric.buildActivity(ChatActivity.class, again).setup();
		// The second ChatActivity sends the forwarded text. Two seconds of idling let delayed work
		// run before the phone is asked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("two", new JSONArray(phone.await("Receive").toString()).getJSONObject(0).getString("Message"));

		// clear the conversation
		shadowOf(chat).clickMenuItem(R.id.menu_clear_conversation);
		answerYes();
		// Clearing leaves the adapter empty.
		assertEquals(0, list.getAdapter().getCount());
	}

	/**
	 * Clears a chat, pauses it while two messages arrive, and checks that resuming shows exactly
	 * those two in arrival order.
	 */
	@Test
	public void anEmptyChatShowsOnReturnWhatArrivedWhileItWasAway() throws Exception {
		ChatListActivity chats = openChatListWith("one");
		shadowOf((ListView) chats.findViewById(R.id.usersList)).performItemClick(0);
		chatsScreen.pause();
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
				shadowOf(chats).getNextStartedActivity()).setup();
		shadowOf(chat.get()).clickMenuItem(R.id.menu_clear_conversation);
		answerYes();
		// Pausing before the friend sends means the new messages are only stored and counted while
		// the chat is away.
		chat.pause();
		friendSends("two");
		friendSends("three");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// getUnreadAllMsgCounter(me) reaching 2 shows both messages are stored before the
				// chat resumes.
				return BuzzApp.dbSource.getUnreadAllMsgCounter(me) == 2;
			}
		});
		chat.resume();
		ListView list = (ListView) chat.get().findViewById(android.R.id.list);
		// Only the two new messages appear; the cleared one is gone.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("two", rowText(list, 0, R.id.msg_view));
		assertEquals("three", rowText(list, 1, R.id.msg_view));
	}

	/**
	 * Checks shares from other apps. Shared text reaches the chat list and is sent by the next
	 * chat opened, and only by that one. Shared images are copied aside and handed on, and more
	 * than ten images are refused with a toast.
	 */
	@Test
	public void sharedTextAndImagesGoToTheChosenChat() throws Exception {
		ChatListActivity chats = openChatListWith("send me that link");
		chatsScreen.pause();

		// another app shares text: the share target hands it to the chat list, the chosen chat sends it
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://link.example/");
		// The package manager resolves a plain-text ACTION_SEND to ReceiveDataActivity.
		assertEquals(ReceiveDataActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(share, 0).activityInfo.name);
		Activity target = Robolectric.buildActivity(ReceiveDataActivity.class, share).setup().get();
		Intent toList = shadowOf(target).getNextStartedActivity();
		assertEquals(ChatListActivity.class.getName(), toList.getComponent().getClassName());
		// newIntent delivers the share to the existing chat list, which is then resumed; the chat
		// opened next sends the text.
		chatsScreen.newIntent(toList).resume();
		ChatActivity chat = openChat(chats);
		assertEquals("http://link.example/", new JSONArray(phone.await("Receive").toString()).getJSONObject(0).getString("Message"));
		// The shared link is row 1, below the friend's first message.
		assertEquals("http://link.example/", rowText((ListView) chat.findViewById(android.R.id.list), 1, R.id.msg_view));
		chatsScreen.resume(); // back to the list: the next chat opened gets no shared text
		// The second openChat taps row 0 again, and its intent carries no EXTRA_TEXT.
		assertEquals(null, openChat(chats).getIntent().getStringExtra(Intent.EXTRA_TEXT));

		// images: copied aside and handed on to the chat list
		File picture = new File(android.os.Environment.getExternalStorageDirectory(), "Pictures/shot.jpg");
		picture.getParentFile().mkdirs();
		// Three bytes are enough, since only the copy's existence and path are checked.
		Files.write(picture.toPath(), new byte[] { 1, 2, 3 });
		ArrayList<Uri> uris = new ArrayList<Uri>();
		uris.add(Uri.fromFile(picture));
		target = Robolectric.buildActivity(ReceiveDataActivity.class, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)).setup().get();
		toList = shadowOf(target).getNextStartedActivity();
		// The share is marked multipleimage, and the list receives Uris of copies rather than the
		// originals.
		assertEquals("multipleimage", toList.getStringExtra("share"));
		Uri copy = (Uri) toList.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
		assertTrue(new File(copy.getPath()).isFile());
		// The copy keeps the original file name under media/images/sent.
		assertTrue(copy.getPath().endsWith("media/images/sent/shot.jpg"));

		// more than ten images are refused
		for (int i = 0; i < 10; i++)
			uris.add(Uri.fromFile(picture));
		target = Robolectric.buildActivity(ReceiveDataActivity.class, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)).setup().get();
		assertEquals(null, shadowOf(target).getNextStartedActivity());
		assertEquals(target.getString(R.string.cannot_share_more_than_limit), ShadowToast.getTextOfLatestToast());
	}

	/** A GCM message intent as GCM delivers it; the receiver hands it on and the host runs the service. */
	private static void push(String type, String statusKey, String status, JSONObject message) throws Exception {
		// The category carries the app's package name. Push_type selects the kind, and statusKey,
		// when given, adds a status extra such as send, added or removed.
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.mivolia.buzzapp")
				.putExtra("Push_type", type).putExtra("Message", message.toString());
		if (statusKey != null)
			gcm.putExtra(statusKey, status);
		// The receiver only starts GcmIntentService. The test builds it and calls onHandleIntent
		// directly, so the notification is posted before push returns.
		RuntimeEnvironment.getApplication().sendBroadcast(gcm);
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(GcmIntentService.class, service).create().get().onHandleIntent(service);
	}

	/**
	 * Reads the notification posted under id from the shadow NotificationManager.
	 */
	private static Notification notification(int id) {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(id);
	}

	/**
	 * Scans every broadcast sent so far and keeps the badge_count of the last BADGE_COUNT_UPDATE.
	 * -1 means none was sent or it carried no count.
	 */
	private static int lastBadge() {
		int badge = -1;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction()))
				badge = i.getIntExtra("badge_count", -1);
		return badge;
	}

	/**
	 * Sends chat, friend-request and group pushes as GCM would. It checks the title and text each
	 * notification shows and that the badge follows the unread count.
	 */
	@Test
	public void pushesNotifyChatsFriendRequestsAndGroupsWithTheBadge() throws Exception {
		ChatListActivity chats = openChatListWith("are you free tonight?");
		chatsScreen.pause();

		// The notification shows the friend's name and the stored message, and the badge becomes 1
		// for the one unread message.
		push("Chat", null, null, new JSONObject().put("Sender_id", "" + friend).put("Group_count", 1));
		Notification chat = notification(GcmIntentService.NOTIFICATION_NEWMSG_ID);
		assertEquals("Test User", chat.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("are you free tonight?", chat.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(1, lastBadge());

		// A fresh suffix keeps the stranger's account distinct from both accounts made in signIn.
		long n = System.nanoTime() % 1000000;
		int stranger = registerAccount("chatstranger" + n, "secret123", "557" + n, true);
		push("Friend_request", "Friend_request", "send", new JSONObject().put("Sender_id", "" + stranger)
				.put("message", "Let us be friends"));
		Notification request = notification(GcmIntentService.NOTIFICATION_FRIEND_ID);
		assertEquals("Let us be friends", request.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		push("Group_chat", "Group_chat", "added", new JSONObject().put("Group_Id", "41").put("message", "You were added to Hikers")
				.put("Receiver_id", "" + me));
		Notification group = notification(GcmIntentService.GROUP_CHAT);
		assertEquals("You were added to Hikers", group.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// a member's removal from a group counts the badge again
		int badge = lastBadge();
		friendSends("still there?");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return BuzzApp.dbSource.getUnreadAllMsgCounter(me) == 2;
			}
		});
		push("Group_chat", "Group_chat", "removed", new JSONObject().put("Group_Id", "41").put("message", "Test User left Hikers")
				.put("Receiver_id", "" + friend));
		// The removal push makes the badge be sent again, one above the saved value, matching the
		// new unread count.
		assertEquals(badge + 1, lastBadge());
	}

	/**
	 * Walks the last-seen label through Online, today, yesterday and a date. It then checks that a
	 * message of only spaces is not sent.
	 */
	@Test
	public void lastSeenLabelsAndAnEmptyMessageIsNotSent() throws Exception {
		ChatListActivity chats = openChatListWith("bye for now");
		ChatActivity chat = openChat(chats);
		final TextView lastSeen = (TextView) chat.getActionBar().getCustomView().findViewById(R.id.lastseen);
		waitForLabel(lastSeen, "Online");
		// SetLastSeen with isOnline "false" takes the friend offline, so the label switches to a
		// time today.
		phone.emit("SetLastSeen", new JSONObject().put("User_id", "" + friend).put("Sender_id", "" + friend).put("isOnline", "false"));
		waitForLabel(lastSeen, "last seen today at ");

		// Writing a Users record straight into the local store changes the last-seen time; three
		// seconds of idling let the label's timer pick it up.
		Users seen = new Users();
		seen._ID = friend;
		// 24 × 3600 × 1000 = 86,400,000 ms back lands on yesterday.
		seen.lastSeen = System.currentTimeMillis() - 24L * 3600 * 1000;
		BuzzApp.dbSource.onUserLastseenUpdate(seen);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(lastSeen.getText().toString().startsWith("last seen yesterday at "));

		// Three days back gives a date form. Its first 20 characters are "last seen " (10) plus a
		// dd/MM/yyyy date (10).
		Calendar when = Calendar.getInstance();
		when.add(Calendar.DAY_OF_MONTH, -3);
		seen.lastSeen = when.getTimeInMillis();
		BuzzApp.dbSource.onUserLastseenUpdate(seen);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("last seen " + new SimpleDateFormat("dd/MM/yyyy").format(when.getTime()),
				lastSeen.getText().toString().substring(0, 20));
		seen.lastSeen = System.currentTimeMillis();
		BuzzApp.dbSource.onUserLastseenUpdate(seen);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Today's form ends in a 12-hour time such as 09:05 PM.
		assertTrue(lastSeen.getText().toString().matches("last seen today at \\d\\d:\\d\\d [AP]M"));

		ListView list = (ListView) chat.findViewById(android.R.id.list);
		((EditText) chat.findViewById(R.id.messageEdit)).setText("   ");
		chat.findViewById(R.id.sendButton).performClick();
		// Three spaces count as empty, so nothing is added and the row count stays 1.
		assertEquals(1, list.getAdapter().getCount());
	}
}
