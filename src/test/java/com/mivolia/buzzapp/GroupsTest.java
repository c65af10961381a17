/*
 * Tests the group screens: the group list with its context menu, group creation, group chat,
 * member management and country chat rooms. people() registers accounts, makes the first one
 * friends with the rest and stores it as the signed-in user; groups are then made either through
 * the screens or directly through api_create_group. Tests that need live messages start the
 * SocketService and use Phone connections for the other members, reading what they receive as JSON
 * arrays. Results of activities started for a result are handed back by hand with receiveResult,
 * and server state is read back through api_list_groups.
 */
package com.mivolia.buzzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivolia.buzzapp.models.ChatRoomCategories;
import com.mivolia.buzzapp.models.GroupDetails;
import com.mivolia.buzzapp.models.MessageStatus;
import com.mivolia.buzzapp.models.MessageType;
import com.mivolia.buzzapp.models.SingleChat;
import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.Utility;

import java.io.File;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Groups, creating one, group chat with its members and chat rooms. */
public class GroupsTest extends AppTest {

	/**
	 * Counts accounts made across all tests in one run of this class, so every name and phone
	 * number in that run differs.
	 */
	private static int accounts;

	/** A confirmed account with its own phone number; the first one signs in, the others become its friends. */
	private static int[] people(int n) throws Exception {
		int[] ids = new int[n];
		StringBuilder phones = new StringBuilder();
		for (int i = 0; i < n; i++) {
			// Builds the number from the counter: the third account gives 100000 + 21 plus 0 to 6,
			// so 0400100021 to 0400100027; the step of 7 keeps the ranges of neighbouring accounts
			// apart.
			String phone = "0400" + (100000 + (++accounts) * 7 + (int) (System.nanoTime() % 7));
			// The name adds part of the clock to the counter, so a name from an earlier run
			// against the same server is unlikely to repeat.
			ids[i] = registerAccount("grp" + accounts + "x" + System.nanoTime() % 100000, "secret1", phone, true);
			// Only the others' numbers go into the list, each followed by a comma, so the first
			// account befriends them all in one call.
			if (i > 0)
				phones.append(phone).append(',');
		}
		// With n of 1 there is no one to befriend and no call is made.
		if (n > 1)
			post("api_add_device_contact_as_friend", "User_ID=" + ids[0] + "&Contacts=" + phones + "&Facebookids=");
		Users me = new Users();
		me._ID = ids[0];
		me.isVerified = true;
		Utility.storeLoginDetails(me, pref());
		return ids;
	}

	private static long createGroup(int admin, String title, int... members) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int m : members)
			sb.append(m).append(',');
		// Members go in as a comma list with a trailing comma, the admin apart from them; the
		// server's Group_ID is returned.
		return new JSONObject(post("api_create_group", "User_ID=" + admin + "&Title=" + title + "&Member_ID=" + sb)).getLong("Group_ID");
	}

	private static String groupsOf(int userId) throws Exception {
		return post("api_list_groups", "User_ID=" + userId);
	}

	/** Starts the socket service as the host would, and waits until it is on the chat relay. */
	private static void startSocketService() throws Exception {
		// Clears the flag first so the wait below cannot pass on a connection left from an earlier
		// test.
		pref().edit().putBoolean("is_socket_connect", false).commit();
		Robolectric.buildService(SocketService.class).create().startCommand(0, 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pref().getBoolean("is_socket_connect", false);
			}
		});
	}

	private static void waitForCount(final ListView list, final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The adapter stays null until the screen sets one, hence the guard.
				return list.getAdapter() != null && list.getAdapter().getCount() == count;
			}
		});
	}

	private static AlertDialog waitForDialog(final String message) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// Matching the message keeps an older dialog still on record from satisfying the
				// wait.
				return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void confirm(AlertDialog dialog) {
		// Runs pending main-thread work before the click so the dialog has finished showing, and
		// after it so what the click started has run before the next check.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static int indexOf(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((GroupDetails) list.getAdapter().getItem(i)).name.equals(name))
				return i;
		}
		// Returning -1 lets tests assert that a group is gone.
		return -1;
	}

	/** Long-presses a group row; returns its context menu as the screen builds it. */
	private static ContextMenuBuilder longPress(GroupRecentChatActivity screen, ListView list, int index) {
		// Calls the long-click listener directly with the index as both position and id and no row
		// view; the screen has to keep the pressed row from this call, because the menu handlers
		// get only the menu item.
		list.getOnItemLongClickListener().onItemLongClick(list, null, index, index);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// The screen fills this builder and sets which items are visible for the pressed group.
		screen.onCreateContextMenu(menu, list, null);
		return menu;
	}

	private static JSONObject message(Phone from, long groupId, int count, String text) throws Exception {
		// Group_count is the number of people in the group as a string, for example "3" for an
		// admin with two members; Receiver_id is the group id and Message_type is T.
		return new JSONObject().put("Group_count", "" + count).put("Receiver_id", "" + groupId)
				.put("Sender_id", "" + from.userId).put("User_id", from.userId).put("Message", text)
				.put("Message_type", "T").put("Local_db_msg_id", "1");
	}

	private static String text(Object args) throws Exception {
		// The relay delivers its payload as a JSON array; this returns the first message's text.
		return new JSONArray(String.valueOf(args)).getJSONObject(0).getString("Message");
	}

	/** Types into the chat screen and sends. */
	private static void send(Activity chat, String text) {
		((EditText) chat.findViewById(R.id.messageEdit)).setText(text);
		// Sending goes through the screen's own button, as a user would.
		chat.findViewById(R.id.sendButton).performClick();
	}

	@Test
	public void createGroupWithFriends() throws Exception {
		// Two people, so the create form lists one friend.
		int[] ids = people(2);
		GroupRecentChatActivity groups = Robolectric.buildActivity(GroupRecentChatActivity.class).setup().get();
		groups.getActionBar().getCustomView().findViewById(R.id.create_btn).performClick();
		// The create screen is built from the intent the list started for a result, and its result
		// is handed back below.
		ShadowActivity.IntentForResult create = shadowOf(groups).getNextStartedActivityForResult();
		CreateGroupActivity form = Robolectric.buildActivity(CreateGroupActivity.class, create.intent).setup().get();
		ListView friends = (ListView) form.findViewById(R.id.usersList);
		waitForCount(friends, 1);

		View createBtn = form.getActionBar().getCustomView().findViewById(R.id.create_text_btn);
		EditText title = (EditText) form.findViewById(R.id.group_title);
		// With an empty title the error lands on the title field.
		createBtn.performClick();
		assertEquals(form.getString(R.string.please_provide_group_name), String.valueOf(title.getError()));
		title.setText("Hikers");
		createBtn.performClick();
		// With a title but no member chosen, a dialog asks for at least one contact.
		confirm(waitForDialog(form.getString(R.string.select_atleast_one_contact)));

		// Clicks a fresh row view from the adapter to pick the only friend; the row's own click
		// handler records the choice.
		friends.getAdapter().getView(0, null, friends).performClick();
		createBtn.performClick();
		confirm(waitForDialog(form.getString(R.string.group_created_successfully)));
		assertTrue(form.isFinishing());
		// Passes the form's result code and intent back to the list, as the platform would on
		// finish; the list then shows the new group.
		shadowOf(groups).receiveResult(create.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		ListView list = (ListView) groups.findViewById(R.id.usersList);
		assertTrue(indexOf(list, "Hikers") >= 0);
		// The member also sees the group on the server.
		assertTrue(groupsOf(ids[1]).contains("\"Hikers\""));
	}

	@Test
	public void groupsSyncRenameClearDeleteAndExit() throws Exception {
		int[] ids = people(2);
		// The signed-in user is admin of Team; Club is run by the other account with the signed-in
		// user as a member.
		long team = createGroup(ids[0], "Team", ids[1]);
		createGroup(ids[1], "Club", ids[0]);
		GroupRecentChatActivity groups = Robolectric.buildActivity(GroupRecentChatActivity.class).setup().get();
		ListView list = (ListView) groups.findViewById(R.id.usersList);
		waitForCount(list, 2);

		// the admin renames his group
		ContextMenuBuilder menu = longPress(groups, list, indexOf(list, "Team"));
		// The admin's own group offers rename but not delete-and-exit.
		assertTrue(menu.findItem(R.id.menu_rename_group).isVisible());
		assertFalse(menu.findItem(R.id.menu_delete_exit).isVisible());
		groups.onContextItemSelected(menu.findItem(R.id.menu_rename_group));
		// The rename dialog's view is the edit field that takes the new title.
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("Team two");
		confirm(rename);
		// Two confirms: the rename dialog itself, then the success message.
		confirm(waitForDialog(groups.getString(R.string.group_title_udpated_successfully)));
		assertTrue(indexOf(list, "Team two") >= 0);
		assertTrue(groupsOf(ids[1]).contains("\"Team two\""));

		// clear the group's messages
		SingleChat chat = new SingleChat();
		// Stores a message locally for the group so there is something to clear.
		chat.groupId = team;
		chat.groupMemberCounter = 2;
		chat.sender = "" + ids[1];
		chat.receiver = "" + ids[0];
		chat.messageType = MessageType.T;
		chat.message = "old";
		chat.messageStatus = MessageStatus.DELIVERED;
		BuzzApp.dbSource.newMessage(chat, null);
		menu = longPress(groups, list, indexOf(list, "Team two"));
		groups.onContextItemSelected(menu.findItem(R.id.menu_clear_conversation));
		// After confirming, a toast names the group and the group's local messages are gone.
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(String.format(groups.getString(R.string.group_message_deleted_successfully), "Team two"),
				ShadowToast.getTextOfLatestToast());
		android.database.Cursor left = BuzzApp.dbSource.getGroupChatMessages(team);
		assertEquals(0, left.getCount());
		left.close();

		// a member of another's group may only delete and exit
		menu = longPress(groups, list, indexOf(list, "Club"));
		// A plain member gets neither rename nor delete.
		assertFalse(menu.findItem(R.id.menu_rename_group).isVisible());
		assertFalse(menu.findItem(R.id.menu_deletegroup).isVisible());
		groups.onContextItemSelected(menu.findItem(R.id.menu_delete_exit));
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		// The first confirm answers the question and the second dismisses the success message; the
		// group leaves the list and the server no longer lists it for this user.
		confirm(waitForDialog(groups.getString(R.string.group_deleted_successfully)));
		assertEquals(-1, indexOf(list, "Club"));
		assertFalse(groupsOf(ids[0]).contains("\"Club\""));

		// the admin deletes his group, for its members too
		menu = longPress(groups, list, indexOf(list, "Team two"));
		groups.onContextItemSelected(menu.findItem(R.id.menu_deletegroup));
		confirm(ShadowAlertDialog.getLatestAlertDialog());
		confirm(waitForDialog(groups.getString(R.string.group_deleted_successfully)));
		// Deleting as admin also removes the group from the member's list on the server.
		assertEquals(0, list.getAdapter().getCount());
		assertFalse(groupsOf(ids[1]).contains("\"Team two\""));
	}

	@Test
	public void aMemberWhoDeletesAGroupNoLongerListsIt() throws Exception {
		int[] ids = people(2);
		long club = createGroup(ids[1], "Club", ids[0]);
		GroupRecentChatActivity groups = Robolectric.buildActivity(GroupRecentChatActivity.class).setup().get();
		ListView list = (ListView) groups.findViewById(R.id.usersList);
		waitForCount(list, 1);
		// The long press selects row 0, then onDeleteExit is called directly with false.
		longPress(groups, list, 0);
		groups.onDeleteExit(false);
		waitForDialog(groups.getString(R.string.group_deleted_successfully));
		assertEquals(0, list.getAdapter().getCount());
		// The group is gone from the local database too.
		assertFalse(BuzzApp.dbSource.hasGroup(club));
	}

	@Test
	public void groupChatWithMembers() throws Exception {
		int[] ids = people(3);
		// Three people, the admin and two members, so the group count is 3.
		long groupId = createGroup(ids[0], "Chatters", ids[1], ids[2]);
		startSocketService();
		Phone b = new Phone(ids[1]);
		try {
			GroupRecentChatActivity groups = Robolectric.buildActivity(GroupRecentChatActivity.class).setup().get();
			ListView list = (ListView) groups.findViewById(R.id.usersList);
			waitForCount(list, 1);
			ChatListActivity.isRecentChat = false; // no chat list shows, as in a fresh process
			// b writes before the chat is opened, so the list row shows one unread message.
			b.emit("Message", message(b, groupId, 3, "Before you open it"));
			// Waits until b's phone gets Receive, so the relay has passed the message on.
			b.await("Receive");
			ChatTest.waitForText(list, 0, R.id.conversations_row_message_count, "1");
			shadowOf(list).performItemClick(0);
			ShadowActivity.IntentForResult open = shadowOf(groups).getNextStartedActivityForResult();
			GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class, open.intent).setup().get();
			// Opening the chat sets the static groupID to the group's id as a string.
			assertEquals("" + groupId, GroupChatActivity.groupID);

			send(chat, "Hello all");
			JSONObject sent = new JSONArray(String.valueOf(b.await("Receive"))).getJSONObject(0);
			assertEquals("Hello all", sent.getString("Message"));
			assertEquals("" + groupId, sent.getString("Receiver_id"));
			// The app sends the member count along with each group message.
			assertEquals("3", sent.getString("Group_count"));

			b.emit("Message", message(b, groupId, 3, "Hi from b"));
			ListView messages = (ListView) chat.findViewById(android.R.id.list);
			// Three rows: the unread one, the one just sent and b's reply.
			waitForCount(messages, 3);

			// Menu item 1 opens the member list, which shows all three people.
			shadowOf(chat).clickMenuItem(1);
			Intent members = shadowOf(chat).getNextStartedActivity();
			GroupMemberListActivity memberList = Robolectric.buildActivity(GroupMemberListActivity.class, members).setup().get();
			assertEquals(3, ((ListView) memberList.findViewById(R.id.usersList)).getAdapter().getCount());

			chat.onBackPressed();
			// Going back hands the chat's result to the list, which still holds the one group.
			shadowOf(groups).receiveResult(open.intent, shadowOf(chat).getResultCode(), shadowOf(chat).getResultIntent());
			assertEquals(1, list.getAdapter().getCount());
		} finally {
			b.close();
		}
	}

	@Test
	public void imageSharedIntoAGroupReachesItsMembers() throws Exception {
		int[] ids = people(2);
		long groupId = createGroup(ids[0], "Photos", ids[1]);
		startSocketService();
		// The media service is created so the image upload has it running.
		Robolectric.buildService(MediaService.class).create();
		final Phone b = new Phone(ids[1]);
		try {
			File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("DCIM"), "shared.jpg");
			FileUtils.writeByteArrayToFile(photo, MediaTest.jpeg(40, 30));
			// A share intent with share set to image and the file Uri opens the group list in
			// share mode; picking the group sends the image into its chat.
			Intent share = new Intent().putExtra("share", "image").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
			GroupRecentChatActivity groups = Robolectric.buildActivity(GroupRecentChatActivity.class, share).setup().get();
			ListView list = (ListView) groups.findViewById(R.id.usersList);
			waitForCount(list, 1);
			shadowOf(list).performItemClick(0);
			Robolectric.buildActivity(GroupChatActivity.class, shadowOf(groups).getNextStartedActivityForResult().intent).setup();
			// The send relies on work that needs time to pass, so the wait lets time pass until
			// b's phone holds a Receive.
			MediaTest.waitWhileTimePasses(new Callable<Boolean>() {
				public Boolean call() {
					return b.has("Receive");
				}
			});
			JSONObject got = new JSONArray(String.valueOf(b.await("Receive"))).getJSONObject(0);
			// The message arrives as type I, with the group id and a count of 2.
			assertEquals("I", got.getString("Message_type"));
			assertEquals("" + groupId, got.getString("Receiver_id"));
			assertEquals("2", got.getString("Group_count"));
			// The fetched file starts with the JPEG start-of-image marker, whose second byte is
			// 0xD8.
			assertEquals((byte) 0xD8, MediaTest.fetch(got.getString("Media_file"))[1]);
		} finally {
			b.close();
		}
	}

	@Test
	public void adminRemovesMembersButNotTheLastOne() throws Exception {
		final int[] ids = people(3);
		final long groupId = createGroup(ids[0], "Crew", ids[1], ids[2]);
		startSocketService();
		Phone b = new Phone(ids[1]);
		Phone c = new Phone(ids[2]);
		try {
			GroupRecentChatActivity groups = Robolectric.buildActivity(GroupRecentChatActivity.class).setup().get();
			ListView list = (ListView) groups.findViewById(R.id.usersList);
			waitForCount(list, 1);
			Intent open = new Intent(groups, GroupChatActivity.class).putExtra("group", (GroupDetails) list.getAdapter().getItem(0));
			GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class, open).setup().get();

			// Menu item 2 opens member management for a result.
			shadowOf(chat).clickMenuItem(2);
			ShadowActivity.IntentForResult manage = shadowOf(chat).getNextStartedActivityForResult();
			ManageGroupMemberActivity screen = Robolectric.buildActivity(ManageGroupMemberActivity.class, manage.intent).setup().get();
			ListView rows = (ListView) screen.findViewById(R.id.usersList);
			waitForCount(rows, 3);
			// Removing c succeeds, and the server records c as removed.
			rowOf(rows, ids[2]).findViewById(R.id.remove_member).performClick();
			confirm(waitForDialog("Member removed successfully"));
			assertEquals("removed", statusOf(ids[0], ids[2]));

			// b is the last member left: he stays
			rowOf(rows, ids[1]).findViewById(R.id.remove_member).performClick();
			// Removing b would leave no member besides the admin, so the screen refuses with a
			// message and b stays joined.
			confirm(waitForDialog(screen.getString(R.string.at_least_one_member_required_for_groupchat)));
			assertEquals("joined", statusOf(ids[0], ids[1]));

			screen.onBackPressed();
			// Back hands the manage screen's result to the chat.
			shadowOf(chat).receiveResult(manage.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

			// a removed member gets no further group messages
			send(chat, "Without c");
			// After c's removal only b receives the admin's message.
			assertEquals("Without c", text(b.await("Receive")));
			b.emit("Message", message(b, groupId, 2, "Still here"));
			b.await("Receive");
			// The short sleep gives the relay time to deliver anything to c before checking that
			// nothing came.
			Thread.sleep(200);
			assertFalse(c.has("Receive"));
		} finally {
			b.close();
			c.close();
		}
	}

	/** The member's Joining_Status in the first group the viewer has on the server. */
	private static String statusOf(int viewer, int member) throws Exception {
		// Reads only the first group in the viewer's list, so callers keep the viewer in one
		// group; returns null when the member is not listed.
		JSONArray members = new JSONObject(groupsOf(viewer)).getJSONArray("Groups").getJSONObject(0).getJSONArray("Members");
		for (int i = 0; i < members.length(); i++) {
			if (members.getJSONObject(i).getInt("User_ID") == member)
				return members.getJSONObject(i).getString("Joining_Status");
		}
		return null;
	}

	private static View rowOf(ListView rows, int userId) {
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			// Builds a fresh row view for the user's position; throws when the user is not in the
			// list.
			if (((Users) rows.getAdapter().getItem(i))._ID == userId)
				return rows.getAdapter().getView(i, null, rows);
		}
		throw new AssertionError("no row for user " + userId);
	}

	@Test
	public void aFailedRemovalLeavesTheButtonUsable() throws Exception {
		int[] ids = people(3);
		long groupId = createGroup(ids[0], "Crew", ids[1], ids[2]);
		GroupRecentChatActivity groups = Robolectric.buildActivity(GroupRecentChatActivity.class).setup().get();
		ListView list = (ListView) groups.findViewById(R.id.usersList);
		waitForCount(list, 1);
		Intent manage = new Intent(groups, ManageGroupMemberActivity.class).putExtra("group", (GroupDetails) list.getAdapter().getItem(0));
		ManageGroupMemberActivity screen = Robolectric.buildActivity(ManageGroupMemberActivity.class, manage).setup().get();
		ListView rows = (ListView) screen.findViewById(R.id.usersList);
		waitForCount(rows, 3);
		// c leaves by himself before the admin taps remove
		post("api_remove_group_member", "Group_ID=" + groupId + "&User_ID=" + ids[2] + "&Removed_By=" + ids[2] + "&Remove_Listing=1");
		final View remove = rowOf(rows, ids[2]).findViewById(R.id.remove_member);
		remove.performClick();
		// The app's removal then fails, and the server's message appears as a toast.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Not a member of this group".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// After the failure the remove button is enabled again, so the admin can retry.
		assertTrue(remove.isEnabled());
	}

	@Test
	public void chatRoomsByCountry() throws Exception {
		int[] ids = people(2);
		startSocketService();
		Phone b = new Phone(ids[1]);
		try {
			Activity groups = Robolectric.buildActivity(GroupRecentChatActivity.class).setup().get();
			// Chat rooms are reached through the menu; the controller is kept so the screen can be
			// recreated below.
			Intent rooms = openFromMenu(groups, Utility.MENU_CHAT_ROOMS, ChatRoomsListActivity.class);
			org.robolectric.android.controller.ActivityController<ChatRoomsListActivity> shown = Robolectric
					.buildActivity(ChatRoomsListActivity.class, rooms).setup();
			ChatRoomsListActivity screen = shown.get();
			assertEquals(screen.getString(R.string.chat_room),
					((TextView) screen.getActionBar().getCustomView().findViewById(R.id.title)).getText().toString());
			ListView countries = (ListView) screen.findViewById(R.id.usersList);
			// The first level lists 6 countries.
			waitForCount(countries, 6);
			shadowOf(countries).performItemClick(0);
			// Tapping a country refills the same list with that country's rooms, 2 here.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			final ListView roomList = (ListView) screen.findViewById(R.id.usersList);
			waitForCount(roomList, 2);

			// b joins room 1 before the app does, so the server count reaches 2 once the app
			// joins.
			b.emit("JoinRoom", new JSONObject().put("User_id", "" + ids[1]).put("Sender_id", "" + ids[1]).put("Receiver_id", "1"));
			shadowOf(roomList).performItemClick(0);
			Intent open = waitForStart(screen, ChatRoomActivity.class);
			assertEquals("Sydney talk", ((com.mivolia.buzzapp.models.ChatRoomCategories) open.getSerializableExtra("chat_room")).title);
			ChatRoomActivity room = Robolectric.buildActivity(ChatRoomActivity.class, open).setup().get();
			// The room screen sets the static roomId.
			assertEquals("1", ChatRoomActivity.roomId);
			waitFor(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					// Polls the server until the room category for country 1 shows two users, b
					// and the signed-in user.
					return post("api_list_crcategory_by_country", "User_ID=1&Country_ID=1").contains("\"CRCatUserCnt\":\"2\"");
				}
			});

			send(room, "Hello room");
			// Room messages reach b on the RoomMessageReceive event.
			assertEquals("Hello room", text(b.await("RoomMessageReceive")));
			// message() is reused with room 1 as Receiver_id and a count of 2.
			b.emit("RoomMessage", message(b, 1, 2, "Hi from b"));
			ListView messages = (ListView) room.findViewById(android.R.id.list);
			// Two rows: the message sent and b's reply.
			waitForCount(messages, 2);

			shadowOf(room).clickMenuItem(1);
			Intent members = shadowOf(room).getNextStartedActivity();
			GroupMemberListActivity memberList = Robolectric.buildActivity(GroupMemberListActivity.class, members).setup().get();
			ListView memberRows = (ListView) memberList.findViewById(R.id.usersList);
			// The room's member list shows one row, for b.
			assertEquals(1, memberRows.getAdapter().getCount());
			assertEquals(ids[1], ((Users) memberRows.getAdapter().getItem(0))._ID);
			// Builds b's row to check that rendering it does not fail.
			memberRows.getAdapter().getView(0, null, memberRows);

			// turned, the screen keeps the country's rooms, each once, with their new counts
			final ListView turned = (ListView) shown.recreate().get().findViewById(R.id.usersList);
			// Waits until the recreated screen's first row is a room whose count reads 2, then
			// checks there are exactly 2 rows, so rooms were neither lost nor doubled.
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					Object first = turned.getAdapter().getItem(0);
					return first instanceof ChatRoomCategories && ((ChatRoomCategories) first).countJoinUser.equals("2");
				}
			});
			assertEquals(2, turned.getAdapter().getCount());
		} finally {
			b.close();
		}
	}
}
