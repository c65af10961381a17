/*
 * Stores and reads the app's chat data in one writable SQLite database: messages in tbl_messages,
 * contacts in tbl_user, groups in tbl_group and tbl_group_member, status texts in tbl_status, and
 * the latest server message id in tbl_server_msg_id. Callers get an instance from open() and call
 * close() when done. SingleChat, Users and GroupDetails are turned into ContentValues on write and
 * rebuilt on read by cursorToSingleChat, setUserFields and cursorToGroupDetails. Message and media
 * statuses are stored as enum ordinals, message type as the enum name, and most booleans as
 * "1"/"0" strings. Many query methods return open Cursors that the caller must close.
 */
package com.mivolia.buzzapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.mivolia.buzzapp.models.GroupDetails;
import com.mivolia.buzzapp.models.MediaMessageStatus;
import com.mivolia.buzzapp.models.MessageStatus;
import com.mivolia.buzzapp.models.MessageType;
import com.mivolia.buzzapp.models.SingleChat;
import com.mivolia.buzzapp.models.Users;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DBSource {
	/**
	 * Set only by open(); every other method uses it, so an instance made with the default
	 * constructor has a null database.
	 */
	private SQLiteDatabase database;

	/**
	 * Each call builds a new DBHelper and a new connection. A SQLiteException from
	 * getWritableDatabase reaches the caller.
	 */
	public static DBSource open(Context ctx) throws SQLiteException {
		DBSource dataSource = new DBSource();
		DBHelper dbHelper = new DBHelper(ctx);
		dataSource.database = dbHelper.getWritableDatabase();
		return dataSource;
	}
	/**
	 * Once this is called, the instance can no longer be used, because the field keeps the closed
	 * database.
	 */
	public void close(){
		database.close();
	}

	/**
	 * Inserts one message row and returns its local _id, or -1 if the insert fails. msg.serverID
	 * and msg.messageType must not be null. When the insert succeeds and serverID is non-empty,
	 * that id becomes the single row in tbl_server_msg_id.
	 */
	public long newMessage(SingleChat msg,String friendId) {
		ContentValues values = new ContentValues();

		values.put("server_msg_id",  msg.serverID);

		values.put("sender_id",  msg.sender);
		values.put("receiver_id", msg.receiver);
		values.put("messages_text",  msg.message);
		
		// Stored as the string "1" or "0"; cursorToSingleChat compares it with "1".
		values.put("is_my_message", msg.isMyMsg ? "1" : "0");
		
		// Stored as text built from the long; cursorToSingleChat reads it back with getLong.
		values.put("msg_time", msg.msgTime+"");
		
		values.put("group_id", msg.groupId);
		values.put("group_counter", msg.groupMemberCounter);
		
		// With a null or empty friendId, user_id is left out, so the column keeps its table
		// default. getChatLatestForAll groups messages by this column.
		if(friendId !=null && !friendId.isEmpty())
			values.put("user_id", friendId);

		values.put("media_name", msg.mediaName);
		values.put("media_path", msg.mediaPath);
		values.put("media_server_path", msg.mediaTempPath);
		values.put("thumb_image_path", msg.mediaThumbPath);
		values.put("thumb_image", msg.mediaThumb);
		values.put("media_size", msg.mediaSize);
		values.put("media_length", msg.mediaDuration);
		values.put("media_mime_type", msg.mediaMimeType);
		// Stored by constant name and parsed back with MessageType.valueOf, so renaming a constant
		// makes older rows unreadable.
		values.put("message_type", msg.messageType.name());
		// Stored by ordinal, so reordering MessageStatus constants changes what existing rows
		// mean.
		values.put("messages_status", msg.messageStatus.ordinal());

		// A null media status is stored as 0. On read this becomes MediaMessageStatus.values()[0],
		// not null.
		if(msg.mediaMessageStatus != null)
			values.put("media_status", msg.mediaMessageStatus.ordinal());
		else
			values.put("media_status", 0);
		
		values.put("location", msg.location);
		values.put("place_address", msg.placeAddress);
		values.put("place_name", msg.placeName);
		// Written as "1"/"0" but read back with getInt > 0, which works because SQLite converts
		// the numeric string.
		values.put("isExtraInfo", msg.isExtraInfo ? "1" : "0");

		long i = database.insert("tbl_messages", null, values);
		// insert returns -1 on failure, so a failed insert never records the server id.
		if(i>0 && !msg.serverID.isEmpty()){
			insertServerMsgId(msg.serverID);
		}
		return i;
	}
	
	/**
	 * Rewrites only the media columns of the row whose local _id is msg.id and returns the number
	 * of rows changed, which is 0 for an unknown id. Status, thumbnail and text are left
	 * untouched.
	 */
	public int updateChatMessage(SingleChat msg) {
		ContentValues values = new ContentValues();

		values.put("media_name", msg.mediaName);
		values.put("media_path", msg.mediaPath);
		values.put("media_server_path", msg.mediaTempPath);
		values.put("media_size", msg.mediaSize);
		values.put("media_length", msg.mediaDuration);
		values.put("media_mime_type", msg.mediaMimeType);

		if(msg.mediaMessageStatus != null)
			values.put("media_status", msg.mediaMessageStatus.ordinal());
		else
			values.put("media_status", 0);
		
		int ii = database.update("tbl_messages", values,"_id="+msg.id, null);
		return ii;
	}

	/**
	 * Deletes every row before inserting, so tbl_server_msg_id holds at most one row. For example,
	 * after recording "a" and then "b", getLastServerMsgId returns "b".
	 */
	private void insertServerMsgId(String server_msg_id){
		database.delete("tbl_server_msg_id", null, null);
		ContentValues values = new ContentValues();
		values.put("server_msg_id", server_msg_id);
		database.insert("tbl_server_msg_id", null, values);
	}

	/**
	 * Records the server id, then writes it with the new message and media status onto the local
	 * row msg.id. Returns the number of rows updated.
	 */
	public int updateMessageReceive(SingleChat msg) {

		if(!msg.serverID.isEmpty()){
			insertServerMsgId(msg.serverID);
		}

		ContentValues values = new ContentValues();

		values.put("server_msg_id", msg.serverID);
		values.put("messages_status", msg.messageStatus.ordinal());
		
		if(msg.mediaMessageStatus != null)
			values.put("media_status", msg.mediaMessageStatus.ordinal());
		else
			values.put("media_status", 0);
		int i = database.update("tbl_messages", values,"_id="+msg.id, null);

		return i;
	}


	/**
	 * Finds the local _id of the row with this server id, then gives the new status to that row
	 * and to every earlier row with the same sender, receiver and group. Returns that _id, or 0 if
	 * nothing changed. For example, SENT rows 5, 7 and 9 with the server id on row 9 all change,
	 * and the method returns 9.
	 */
	public long updateMessageDeliveredRead(SingleChat msg) {
		String selection = "server_msg_id like ?";

		// LIKE with no wildcard acts as a case-insensitive match for ASCII. Any % or _ inside the
		// server id acts as a wildcard.
		Cursor cur = database.query("tbl_messages",
				new String[]{"_id"}, selection, new String[]{String.valueOf(msg.serverID)}, null, null,null);
		
		long lastMsgId = 0;
		// With no matching row, lastMsgId stays 0, so the "_id<=0" condition below matches
		// nothing.
		if(cur.moveToNext()){
			lastMsgId = cur.getLong(0);
		}
		cur.close();

		ContentValues values = new ContentValues();
		values.put("messages_status", msg.messageStatus.ordinal());

		// Only rows still SENT or DELIVERED change, so a row that is already READ is never set
		// back to an earlier status.
		selection = "_id<="+lastMsgId
				+" AND receiver_id=? AND sender_id=? AND group_id="+msg.groupId
				+" AND ("+"messages_status="+MessageStatus.SENT.ordinal()+" OR messages_status="+MessageStatus.DELIVERED.ordinal()+")";

		int i = database.update("tbl_messages", values,selection,
				new String[]{String.valueOf(msg.receiver), String.valueOf(msg.sender)});
		// The found _id is returned only when the update changed at least one row.
		if(i<=0){
			lastMsgId = 0;
		}
		return lastMsgId;
	}

	/**
	 * Marks every row carrying this server id as READ and returns how many rows changed.
	 */
	public int updateChatMessageRead(String MSG_SERVER_ID) {
		ContentValues values = new ContentValues();

		values.put("messages_status", MessageStatus.READ.ordinal());
		int i = database.update("tbl_messages", values,"server_msg_id=?", new String[]{String.valueOf(MSG_SERVER_ID)});
		return i;
	}

	/**
	 * Takes the _id from the first row of the grouped, descending query of DELIVERED messages from
	 * friendId. It then marks every row from that sender with an _id up to that value as READ,
	 * whatever the row's current status. Returns the number updated, or 0 when there is no
	 * DELIVERED row.
	 */
	public int updateChatMessageRead(long friendId) {

		String selection =  "sender_id=" + friendId+" AND messages_status="+MessageStatus.DELIVERED.ordinal();
		Cursor cur = database.query("tbl_messages",
				new String[]{"_id"}, selection, null, "user_id", null, "_id DESC");
		
		int i = 0;

		// The break makes this loop run at most once, so it works as an if on the first row.
		while(cur.getCount()>0 && cur.moveToNext()){
			

			ContentValues values = new ContentValues();

			values.put("messages_status", MessageStatus.READ.ordinal());

			selection =  "_id<="+cur.getLong(0)+" AND sender_id=" + friendId;
			i = database.update("tbl_messages", values, selection, null);
			break;
		}
		cur.close();
				

		return i;
	}
	/**
	 * Takes the highest _id among DELIVERED group messages from other senders. It then marks those
	 * DELIVERED rows up to that _id as READ. For example, DELIVERED rows 20 and 22 in group 3 give
	 * 22 as the bound, and the method returns 2.
	 */
	public int updateGroupChatMessageRead(long groupId, long myId) {
		String selection =  "group_id="+groupId+" AND sender_id!=" +myId
				+" AND " + "messages_status="+MessageStatus.DELIVERED.ordinal();
		Cursor cur = database.query("tbl_messages",
				new String[]{"_id"}, selection, null, null, null, "_id DESC");
		
		int i = 0;
		
		while(cur.getCount()>0 && cur.moveToNext()){
			ContentValues values = new ContentValues();

			values.put("messages_status", MessageStatus.READ.ordinal());

			// The DELIVERED filter is applied again here, so only the unread rows change and SENT
			// or READ rows stay as they are.
			selection =  "_id<="+cur.getLong(0)+
					" AND group_id="+groupId+" AND sender_id!=" +myId
					+" AND " + "messages_status="+MessageStatus.DELIVERED.ordinal();
			i = database.update("tbl_messages", values, selection, null);
			break;
		}
		cur.close();
				

		return i;
	}

	/**
	 * Unlike the other updates, this one has no fallback for a null mediaMessageStatus, so the
	 * field must be set. It also writes storage_type, which newMessage does not.
	 */
	public int updateMediaStatus(SingleChat msg) {
		ContentValues values = new ContentValues();

		values.put("media_status", msg.mediaMessageStatus.ordinal());
		values.put("media_path", msg.mediaPath);
		values.put("media_name", msg.mediaName);
		values.put("media_size", msg.mediaSize);
		values.put("media_length", msg.mediaDuration);
		values.put("storage_type", msg.storageType);
		// Update a Record
		int result =database.update(
				"tbl_messages", values, "_id" + "=" + msg.id, null);

		return result;
	}
	
	/**
	 * Inserts a contact using the caller's u._ID as the row _id, so hasUser, getUserByID and the
	 * updates all find it by that id. u.countries and u.state must not be null. Returns the insert
	 * result, which is -1 on failure.
	 */
	public long addUser(Users u){
		ContentValues values = new ContentValues();
		values.put("country_id", u.countries.ID);
		values.put("country_name", u.countries.countryName);
		values.put("country_phone_code", u.countries.countryCode);
		values.put("did_he_blocked",  u.DidHeBlockedMe );
		values.put("did_i_blocked",  u.DidIBlockedHim );
		values.put("fb_id",  u._FBID );
		values.put("friend_invite_status",  u.inviteStatus );
		values.put("isInvitedByMe",  u.isInvitedByMe ? "1" : "0" );
		values.put("mobile",  u.phone );
		values.put("name",  u.fullName );
		values.put("profile_pic",  u.imagePath );
		values.put("state_id", u.state.ID);
		values.put("state_name", u.state.stateName);
		values.put("status",  u.status );
		values.put("thumb_profile_pic",  u.imageThumbPath );
		values.put("email", u.email);
		values.put("_id", u._ID);
		values.put("username", u.username);
		long i = database.insert("tbl_user", null, values);
		return i;
	}
	
	/**
	 * Changes only the last-seen columns of the user row u._ID and returns the number of rows
	 * updated.
	 */
	public int onUserLastseenUpdate(Users u){

		ContentValues values = new ContentValues();
		values.put("lastseen", u.lastSeen);
		values.put("is_lastseen_online", u.isLastSeenOnline ? "1" : "0");
		// Update a Record
		int result =database.update(
				"tbl_user", values, "_id" + "=" + u._ID, null);

		return result;
	}
	/**
	 * Returns a new Users with only lastSeen and isLastSeenOnline filled in. If the id has no row,
	 * the object keeps its defaults.
	 */
	public Users getUserLastSeen(String userID){
		Users frd=new Users();
		Cursor cur = database.query("tbl_user", null, "_id=?", new String[]{String.valueOf(userID)}, null, null, null);
		if (cur.moveToNext()) {
			frd.lastSeen = cur.getLong(cur.getColumnIndex("lastseen"));
			frd.isLastSeenOnline = cur.getString(cur.getColumnIndex("is_lastseen_online")).equals("1");
		}
		return frd;
	}
	/**
	 * Updates only the invite status and the isInvitedByMe flag of user u._ID.
	 */
	public int onUserInviteStatusUpdate(Users u){
		ContentValues values = new ContentValues();
		values.put("friend_invite_status", u.inviteStatus);
		values.put("isInvitedByMe",  u.isInvitedByMe ? "1" : "0" );
		// Update a Record
		int result =database.update(
				"tbl_user", values, "_id" + "=" + u._ID, null);

		return result;
	}

	/**
	 * The group's id goes into the group_id column, and every group lookup below filters on
	 * group_id, not _id.
	 */
	public long addGroup(GroupDetails g){
		ContentValues values = new ContentValues();
		values.put("group_id", g._ID );
		values.put("group_name",  g.name );
		values.put("created_date_time",  g.createdDateTime );
		values.put("admin_user_id",  g.adminUserID );

			long i = database.insert("tbl_group", null, values);

			return i;
	}

	/**
	 * Adds one membership row without checking for an existing one; hasGroupMember and
	 * updateGroupMember cover the existing case.
	 */
	public long addGroupMember(Users user, long groupId){
		ContentValues values = new ContentValues();
		values.put("group_id", groupId );
		values.put("group_user_id", user._ID);
		values.put("joining_status", user.joinStatus);
		values.put("join_date_Time", user.groupJoinDate);
		values.put("left_date_time", user.groupLeftDate);
		values.put("removed_by", user.groupRemovedBy);

		long i = database.insert("tbl_group_member", null, values);

		return i;
	}
	
	/**
	 * Writes the same profile columns as addUser except _id, email and username, which stay as
	 * first inserted.
	 */
	public int updateUserProfile(Users u){
		ContentValues values = new ContentValues();
		values.put("country_id", u.countries.ID);
		values.put("country_name", u.countries.countryName);
		values.put("country_phone_code", u.countries.countryCode);
		values.put("did_he_blocked",  u.DidHeBlockedMe );
		values.put("did_i_blocked",  u.DidIBlockedHim );
		values.put("fb_id",  u._FBID );
		values.put("friend_invite_status",  u.inviteStatus );
		values.put("isInvitedByMe",  u.isInvitedByMe ? "1" : "0" );
		values.put("mobile",  u.phone );
		values.put("name",  u.fullName );
		values.put("profile_pic",  u.imagePath );
		values.put("state_id", u.state.ID);
		values.put("state_name", u.state.stateName);
		values.put("status",  u.status );
		values.put("thumb_profile_pic",  u.imageThumbPath );
		// Update a Record
		int result =database.update(
				"tbl_user", values, "_id" + "=" + u._ID, null);

		return result;
	}


	public int updateChatImage(String chatID, String absolutePath) {
		ContentValues values = new ContentValues();

		// Update a Record
		int result = database.update("tbl_messages", values,
				"_id=?", new String[]{String.valueOf(chatID)});
		return result;
	}

	/**
	 * Reads one-to-one messages (group_id 0) grouped by user_id and sorted by _id descending. For
	 * each group it looks up the matching tbl_user row and builds a Users with that row's message
	 * fields and an unread count. A group whose user_id has no tbl_user row adds nothing to the
	 * list.
	 */
	public List<Users> getChatLatestForAll(int user_id) {
		
		Cursor cur = database.query("tbl_messages", null, "group_id=0",  null, "user_id", null, "_id DESC");
		
		List<Users> chatuserList = new ArrayList<Users>();

		while (cur.moveToNext()) {
			Cursor curuser = database.query("tbl_user", null, "_id="+cur.getLong(cur.getColumnIndex("user_id")), null, null, null, null);
			String lastmsg = cur.getString(cur.getColumnIndex("messages_text"));

			while(curuser.moveToNext()){
				Users u = new Users();

				setUserFields(curuser, u);
				
				u.msgTime = cur.getLong(cur.getColumnIndex("msg_time"));
				u.lastMsg = lastmsg;
				u.msgType = cur.getString(cur.getColumnIndex("message_type"));
				u.lastMsgStatus = cur.getInt(cur.getColumnIndex("messages_status"));
				u.isLastMsgMy = cur.getInt(cur.getColumnIndex("is_my_message")) == 1;

				// The unread count is the number of one-to-one messages from this user that are
				// still DELIVERED.
				Cursor cur1 = database.query("tbl_messages", null, "sender_id=" + u._ID+
						" AND messages_status="+MessageStatus.DELIVERED.ordinal() + " AND group_id=0", null, null,null, "_id DESC");
				u.unreadCountMsg = cur1.getCount();
				cur1.close();
				chatuserList.add(u);
			}
			curuser.close();
		}

		cur.close();

		return chatuserList;
	}

	/**
	 * Removes every message sent to or by this user, with no group_id filter, so that user's group
	 * messages go too.
	 */
	public int onDeletingChat(Users s) {
		int res = database.delete("tbl_messages",
				"sender_id=" + s._ID + " OR receiver_id=" + s._ID, null);
		return res;

	}


	

	/**
	 * Copies user columns from the cursor's current row into u. The cursor must be positioned on a
	 * tbl_user row with all columns, and u.countries and u.state must already exist.
	 */
	public void setUserFields(Cursor cur, Users u) {
		u._ID = cur.getInt(cur.getColumnIndex("_id"));
		u.username = cur.getString(cur.getColumnIndex("username"));
		u.email = cur.getString(cur.getColumnIndex("email"));
		u.fullName = cur.getString(cur.getColumnIndex("name"));
		u.imagePath = cur.getString(cur.getColumnIndex("profile_pic"));
		u.phone = cur.getString(cur.getColumnIndex("mobile"));
		u.status = cur.getString(cur.getColumnIndex("status"));
		u._FBID = cur.getString(cur.getColumnIndex("fb_id"));
		u.countries.countryName = cur.getString(cur.getColumnIndex("country_name"));
		u.countries.ID = cur.getString(cur.getColumnIndex("country_id"));
		u.countries.countryCode = cur.getString(cur.getColumnIndex("country_phone_code"));
		u.imageThumbPath = cur.getString(cur.getColumnIndex("thumb_profile_pic"));
		u.inviteStatus = cur.getString(cur.getColumnIndex("friend_invite_status"));
		u.isInvitedByMe = cur.getString(cur.getColumnIndex("isInvitedByMe")).equals("1");
		u.state.ID = cur.getString(cur.getColumnIndex("state_id"));
		u.state.stateName = cur.getString(cur.getColumnIndex("state_name"));
	}
	
	/**
	 * Returns both directions of the conversation, without group rows and without ORDER BY. The
	 * caller closes the cursor.
	 */
	public Cursor getChatMessages(long user_id,long my_id) {

		String whereClause = "((sender_id="+my_id+" AND receiver_id="+user_id+") OR (sender_id="+user_id+" AND receiver_id="+my_id+")) AND group_id=0";
		Cursor chatList = database.query("tbl_messages", null, whereClause, null, null, null, null);
		return chatList;
	}

	/**
	 * Unlike the one-to-one query, this one is ordered by msg_time.
	 */
	public Cursor getGroupChatMessages(long groupID) {
		String whereClause = "group_id="+groupID;
		Cursor chatList = database.query("tbl_messages", null, whereClause, null, null, null, "msg_time");
		return chatList;
	}

	public Cursor getChatMessages(long chatID) {

		Cursor chat = database.query("tbl_messages", null, "_id=" + chatID, null, null, null, null);

		return chat;

	}
	
	/**
	 * Deletes rows by local _id. For example, items with ids 3 and 8 build the list "3,8,", which
	 * is trimmed to "3,8". Returns the number of rows deleted.
	 */
	public int deleteMessages(ArrayList<SingleChat> mCheckedItems) {

		final StringBuilder builderListItem = new StringBuilder();
		for (SingleChat delchat : mCheckedItems) {
			builderListItem.append(delchat.id).append(",");
		}

		String delChat = builderListItem.toString();
		// Strips the trailing comma left by the loop; an empty list leaves an empty string.
		if (delChat.endsWith(",")) {
			delChat = delChat.substring(0, delChat.length() - 1);
		}

		return database.delete("tbl_messages", "_id IN(" + delChat+ ") ", null);
	}
	
	
	/**
	 * Removes every contact row, including the user's own if it is stored.
	 */
	public void deleteAllUser() {
		database.delete("tbl_user", null, null);
	}

	public void deleteAllChat() {
		database.delete("tbl_messages", null, null);
	}
	
	
	// Status
	public List<String> getAllStatus() {
		// Returns the status texts in whatever order SQLite gives, while getStatusList sorts by
		// _id.
		List<String> statusList = new ArrayList<String>();
		Cursor cur = database.query("tbl_status", null, null, null, null, null, null);

		while (cur.moveToNext()) {
			String status = cur.getString(cur.getColumnIndex("messages_text"));
			statusList.add(status);
		}

		cur.close();

		return statusList;
	}

	//users
	public int getUsersCount() {
		// Counts every row in tbl_user, including the user's own row if present.
		Cursor cur = database.query("tbl_user", null, null, null, null, null, null);
		int count = cur.getCount();
		cur.close();
		return count;
	}
	
	public Cursor getUsersList(int myID) {
		// Only contacts whose friend_invite_status is exactly 'Accepted' are listed, the caller's
		// own id is left out, and the result is sorted by name.
		return database.query("tbl_user", null, "_id!="+myID+" AND friend_invite_status='Accepted'", null, null, null, "name");
	}
	public Cursor getUsersList(int myID, String nameSearch) {
		// The search text is wrapped in % for a substring match. LIKE ignores ASCII case, and any
		// % or _ typed by the user act as wildcards.
		return database.query("tbl_user", null,
				"_id!=" + myID + " AND friend_invite_status='Accepted' AND name like ?",
				new String[]{"%" + nameSearch + "%"},
				null, null, "name");

	}

	public boolean hasUser(String user_ID) {
		Cursor cur = database.query("tbl_user", null, "_id=?",
				new String[]{String.valueOf(user_ID)}, null, null, null);
		int count = cur.getCount();
		cur.close();
		return count > 0;

	}
	
	/**
	 * Never returns null. When the id has no row, the Users keeps its defaults.
	 */
	public Users getUserByID(String user_ID){
		Users user = new Users();
		Cursor cur = database.query("tbl_user", null, "_id=?", new String[]{String.valueOf(user_ID)}, null, null, null);

		if (cur.moveToNext()) {
			setUserFields(cur, user);
		}
		
		cur.close();
		return user;
	}
	
	public void UpdateFrdRequest(String _id,String invite_status) {
		// The update runs only if the row exists. The cursor is closed only on that branch.
		Cursor cur = database.query("tbl_user", null, "_id=?", new String[]{String.valueOf(_id)}, null, null, null);

		if (cur.getCount() > 0) {
			ContentValues cnvals = new ContentValues();
			
			cnvals.put("friend_invite_status", invite_status);
			
			database.update("tbl_user", cnvals, "_id=?", new String[]{String.valueOf(_id)});
			cur.close();

		}
	}
	
	

	/**
	 * Marks every row with this server id as DOWNLOADED and stores its local path and storage
	 * type.
	 */
	public int updateChatDownloadStatus(String serverChatID, String storageType, String downloadedPath){
		ContentValues values = new ContentValues();
		values.put("storage_type", storageType);
		values.put("media_status", MediaMessageStatus.DOWNLOADED.ordinal());
		values.put("media_path", downloadedPath);
		return database.update("tbl_messages", values, "server_msg_id=?", new String[]{String.valueOf(serverChatID)});
	}

	public long getLastMsgId(){
		// Returns the highest local message _id, or 0 when the table is empty.
		Cursor cur = database.query("tbl_messages", new String[]{"_id"}, null
				, null, null, null, "_id DESC");
		long chat_id = 0;

		if (cur.moveToNext()) {
			chat_id = cur.getLong(0);
		}
		cur.close();
		return chat_id;
	}

	public String getLastServerMsgId(){
		// Returns "" when no server id has been recorded yet.
		Cursor cur = database.query("tbl_server_msg_id", new String[]{"server_msg_id"}, null
				, null, null, null, "_id DESC");
		String chat_id = "";

		if (cur.moveToNext()) {
			chat_id = cur.getString(0);
		}
		cur.close();
		return chat_id;
	}
	
	/**
	 * First marks DELIVERED one-to-one messages from this friend to myId as READ. It then returns
	 * the i newest READ rows from that friend, where i is the number just updated. With no updates
	 * the limit is "0,0" and the cursor is empty. For example, 3 updated rows give the limit
	 * "0,3".
	 */
	public Cursor getLastChatMsgWithUpdateRead(int myId, String autoFriendID) {
		String whrClause = "receiver_id=" + myId + " AND sender_id=?"
				+" AND group_id=0 AND messages_status=" + MessageStatus.DELIVERED.ordinal();
		ContentValues values = new ContentValues();
		values.put("messages_status", MessageStatus.READ.ordinal());
		int i = database.update("tbl_messages", values, whrClause, new String[]{String.valueOf(autoFriendID)});

		String selection = "receiver_id=" + myId + " AND sender_id=?"
				+" AND group_id=0 AND messages_status=" + MessageStatus.READ.ordinal();
		Cursor cur = database.query("tbl_messages", null, selection, new String[]{String.valueOf(autoFriendID)}, null, null,
				"_id DESC", "0,"+i);
		return cur;

	}

	/**
	 * The group version: it marks other senders' DELIVERED messages in this group as READ, then
	 * returns that many of the newest READ rows.
	 */
	public Cursor getLastGroupChatMsgWithUpdateRead(int myId, String groupId) {
		
		ContentValues values = new ContentValues();
		values.put("messages_status", MessageStatus.READ.ordinal());
		int i = database.update("tbl_messages", values, "sender_id!=" + myId + " AND group_id=?" +
				" AND messages_status=" + MessageStatus.DELIVERED.ordinal(), new String[]{String.valueOf(groupId)});

		Cursor cur = database.query("tbl_messages", null,
				"sender_id!=" + myId + " AND group_id=?"
						+" AND messages_status=" + MessageStatus.READ.ordinal(), new String[]{String.valueOf(groupId)},
				null, null, "_id DESC", "0,"+i);

		return cur;
	}
	
	/**
	 * Reports whether any local row already has this server id.
	 */
	public boolean hasMessage(String server_msg_id){
		Cursor cur = database.query("tbl_messages", null, "server_msg_id=?", new String[]{String.valueOf(server_msg_id)}, null,null, "_id DESC");
		boolean isMsg = false;
		if(cur.getCount() > 0){
			isMsg = true;
		}
		cur.close();
		return isMsg;
	}
	
	
	/**
	 * Walks the conversation's rows and deletes the local media file of each message typed I, V, A
	 * or F. It then deletes the rows and returns how many were removed. The files are handled
	 * first because their paths come from the rows. For these types mediaPath must not be null.
	 */
	public int deleteChatConversation(long myId, long autoFriendID) {

		String whereclause = "((receiver_id=" +myId + " AND sender_id="
				+ autoFriendID + ") OR (receiver_id="+autoFriendID+" AND sender_id="+myId+")) AND group_id=0";
			Cursor cur = database.query("tbl_messages",
					null, whereclause,
					null, null, null, null);
			
			while (cur.moveToNext()){
				
				SingleChat chat = cursorToSingleChat(cur);

				if (chat.messageType == MessageType.I
						|| chat.messageType == MessageType.V
						|| chat.messageType == MessageType.A || chat.messageType == MessageType.F) {
					
					File f = new File(chat.mediaPath);
					if (f.exists()) {
						f.delete();
					}
				}
			}
			
			int i = database.delete("tbl_messages", whereclause, null);

			return i;
	}
	
	/**
	 * Rebuilds a SingleChat from the cursor's current row, which must include every tbl_messages
	 * column. Null location, place address and place name become "".
	 */
	public SingleChat cursorToSingleChat(Cursor cur){
		SingleChat chatMsg=new SingleChat();
		
		chatMsg.id = cur.getLong(cur.getColumnIndex("_id"));
		chatMsg.serverID = cur.getString(cur.getColumnIndex("server_msg_id"));
		chatMsg.sender = cur.getString(cur.getColumnIndex("sender_id"));
		chatMsg.receiver = cur.getString(cur.getColumnIndex("receiver_id"));
		chatMsg.isMyMsg=cur.getString(cur.getColumnIndex("is_my_message")).equals("1");
		chatMsg.message=cur.getString(cur.getColumnIndex("messages_text"));
		chatMsg.msgTime=cur.getLong(cur.getColumnIndex("msg_time"));
		chatMsg.messageType = MessageType.valueOf(cur
				.getString(cur.getColumnIndex("message_type")));

		chatMsg.mediaName = cur.getString(cur.getColumnIndex("media_name"));
		chatMsg.mediaPath = cur.getString(cur.getColumnIndex("media_path"));
		chatMsg.mediaTempPath = cur.getString(cur.getColumnIndex("media_server_path"));
		chatMsg.mediaThumbPath = cur.getString(cur.getColumnIndex("thumb_image_path"));
		chatMsg.mediaThumb = cur.getBlob(cur.getColumnIndex("thumb_image"));
		chatMsg.mediaMimeType = cur.getString(cur.getColumnIndex("media_mime_type"));
		chatMsg.mediaDuration = cur.getString(cur.getColumnIndex("media_length"));
		chatMsg.mediaSize = cur.getLong(cur.getColumnIndex("media_size"));

		// A stored value of 0 maps to the first constant. A negative value leaves
		// mediaMessageStatus at its SingleChat default, and a value past the last constant throws
		// ArrayIndexOutOfBoundsException.
		int mms = cur.getInt(cur.getColumnIndex("media_status"));
		if(mms>-1)
			chatMsg.mediaMessageStatus = MediaMessageStatus.values()[mms];
		
		
		chatMsg.storageType = cur
				.getString(cur.getColumnIndex("storage_type"));
		chatMsg.location = cur.getString(cur.getColumnIndex("location"));
		chatMsg.placeAddress = cur.getString(cur.getColumnIndex("place_address"));
		chatMsg.placeName = cur.getString(cur.getColumnIndex("place_name"));

		int msIndex = cur
				.getInt(cur.getColumnIndex("messages_status"));
		// There is no range check here, so a stored ordinal without a matching MessageStatus
		// constant throws.
		chatMsg.messageStatus = MessageStatus.values()[msIndex];
		chatMsg.groupId = cur.getLong(cur.getColumnIndex("group_id"));
		chatMsg.groupMemberCounter = cur.getInt(cur.getColumnIndex("group_counter"));
		chatMsg.isExtraInfo = cur.getInt(cur.getColumnIndex("isExtraInfo")) > 0;
		if(chatMsg.placeAddress == null)
			chatMsg.placeAddress = "";
		if(chatMsg.location == null)
			chatMsg.location = "";
		if(chatMsg.placeName == null)
			chatMsg.placeName = "";

		return chatMsg;
	}
	
	public Cursor getUnreadMessages(long myID){
		// Counts as unread any status other than READ, so SENDING, SENT and DELIVERED rows
		// addressed to myID are all included.
		String whereClause = "group_id=0 AND receiver_id=" + myID + " AND messages_status!=" +
				MessageStatus.READ.ordinal();
		Cursor cur = database.query("tbl_messages", null, whereClause, null, null, null,
				null);
		return cur;
	}
	public Cursor getUnreadGroupMessages(long myID){
		// Group messages are chosen by sender, not receiver: any group row not sent by myID and
		// not yet READ.
		String whereClause = "group_id>0 AND sender_id!=" + myID + " AND messages_status!=" +
				MessageStatus.READ.ordinal();
		Cursor cur = database.query("tbl_messages", null, whereClause, null, null, null,
				null);
		return cur;
	}
	
	public int getUnreadGroupMessageCount(long groupId, int myID){
		// Unlike getUnreadGroupMessages, this count filters on receiver_id=myID and on DELIVERED
		// only.
		String whereClause = "group_id="+groupId+" AND receiver_id=" + myID + " AND messages_status=" +MessageStatus.DELIVERED.ordinal();
		Cursor c = database.query("tbl_messages", null, whereClause, null, null, null,null);
		int count = c.getCount();
		c.close();
		return count;
	}

	public int getUnreadAllGroupMessageCount(int myID) {
		String whereClause = "group_id>0 AND receiver_id=" + myID + " AND messages_status=" + MessageStatus.DELIVERED.ordinal();
		Cursor c = database.query("tbl_messages", null, whereClause, null, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	/**
	 * Sets status on the row with local _id msg.id, with a null media status again stored as 0.
	 */
	public int updateReadSingleMessage(SingleChat msg) {
		String whereClause = "_id="+msg.id;
		ContentValues values = new ContentValues();
		values.put("messages_status", msg.messageStatus.ordinal());
		if(msg.mediaMessageStatus != null)
			values.put("media_status", msg.mediaMessageStatus.ordinal());
		else
			values.put("media_status", 0);
		return database.update("tbl_messages", values, whereClause, null);
	}
	
	/**
	 * Counts one-to-one messages to myId that are still DELIVERED.
	 */
	public int getUnreadAllMsgCounter(int myId) {

		String selection = "group_id=0 AND receiver_id=" + myId
				+ " AND messages_status=" + MessageStatus.DELIVERED.ordinal();
		Cursor cur = database.query("tbl_messages", null, selection, null, null, null, null);
		int c = cur.getCount();
		cur.close();
		return c;
	}
	
	/**
	 * Returns every group row; read each one with cursorToGroupDetails.
	 */
	public Cursor getGroupList() {
		Cursor cur = database.query("tbl_group", null, null, null, null, null, null);
		return cur;
	}
	public GroupDetails cursorToGroupDetails(Cursor cur) {
		GroupDetails gd = new GroupDetails();
		gd._ID = cur.getLong(cur.getColumnIndex("group_id"));
		gd.name = cur.getString(cur.getColumnIndex("group_name"));
		gd.adminUserID = cur.getString(cur.getColumnIndex("admin_user_id"));
		gd.createdDateTime = cur.getString(cur.getColumnIndex("created_date_time"));
		return gd;
	}
	public Cursor getGroupMemberList(long _ID) {
		Cursor cur = database.query("tbl_group_member", null, "group_id="+_ID, null, null, null, null);
		return cur;
	}
	/**
	 * Fills only the membership fields from c's current row into the given u and returns that same
	 * object.
	 */
	public Users getGroupMemberDetails(Users u, Cursor c) {
		u.joinStatus = c.getString(c.getColumnIndex("joining_status"));
		u.groupJoinDate = c.getString(c.getColumnIndex("join_date_Time"));
		u.groupLeftDate = c.getString(c.getColumnIndex("left_date_time"));
		u.groupRemovedBy = c.getString(c.getColumnIndex("removed_by"));
		return u;
	}
	public boolean hasGroup(long groupServerId) {
		Cursor c = database.query("tbl_group", null, "group_id="+groupServerId, null, null, null, null);
		int count = c.getCount();
		c.close();
		return count > 0;
	}
	public int updateGroup(GroupDetails gd) {
		ContentValues values = new ContentValues();
		values.put("group_name", gd.name);
		return database.update(
				"tbl_group", values, "group_id" + "=" + gd._ID, null);
	}
	public int updateGroupMember(Users u, long _ID) {
		ContentValues values = new ContentValues();
		values.put("joining_status", u.joinStatus);
		values.put("join_date_Time", u.groupJoinDate);
		values.put("left_date_time", u.groupLeftDate);
		values.put("removed_by", u.groupRemovedBy);
		return database.update(
				"tbl_group_member", values, "group_id" + "=" + _ID + " AND group_user_id="+u._ID, null);
	}
	public boolean hasGroupMember(long userId, long groupId) {
		Cursor c = database.query("tbl_group_member", null, "group_id="+groupId+" AND group_user_id="+userId, null, null, null, null);
		int count = c.getCount();
		c.close();
		return count > 0;
	}
	/**
	 * Deletes the group's messages and members first and then the group row. The return value
	 * counts only the deleted tbl_group rows.
	 */
	public int deleteGroup(long _ID) {
		database.delete("tbl_messages", "group_id=" + _ID, null);
		database.delete("tbl_group_member", "group_id=" + _ID, null);
		int deleted=database.delete("tbl_group", "group_id=" + _ID, null);
		return deleted;
	}

	public boolean deleteGroupMessage(long groupID) {
		int d = database.delete("tbl_messages", "group_id=" + groupID, null);
		return d > 0;
	}

	public Cursor getLastGroupMessage(String groupID){
		// Sorted newest first, so the first row is the group's latest message.
		Cursor c = database.query("tbl_messages", null, "group_id=?", new String[]{String.valueOf(groupID)}, null, null, "_id DESC");
		return c;
	}

	public Cursor getGroupDetails(long group_id){
		Cursor c = database.query("tbl_group", null, "group_id="+group_id, null, null, null, null);
		return c;
	}

	public int removeGroupMember(long group_id, int userID){
		int d = database.delete("tbl_group_member", "group_id=" + group_id+" AND group_user_id="+userID, null);
		return d;
	}

	public int getFriendRequest(int userID){
		// Counts contacts with an 'Awaited' invite that the user did not send, leaving out the
		// user's own id.
		String selection =  "friend_invite_status like 'Awaited' AND _id!=" + userID+" AND isInvitedByMe='0'";
		Cursor cur = database.query("tbl_user",
				null, selection, null, null, null, null);
		return cur.getCount();
	}


	public Cursor getPendingMsg(int user_id) {
		// sender_id is compared with a quoted string; SQLite's column type affinity makes that
		// comparison match numeric ids.
		String selection = "sender_id='" + user_id + "' AND messages_status="
				+ MessageStatus.SENDING.ordinal();
		Cursor cur = database.query("tbl_messages", null, selection, null, null
				, null, null);
		return cur;
	}


	/** The ready-made statuses (tbl_status, filled from the server when the database was created). */
	public List<String> getStatusList() {
		// Reads only the messages_text column, sorted by _id.
		List<String> list = new ArrayList<String>();
		Cursor cur = database.query("tbl_status", new String[] { "messages_text" }, null, null, null, null, "_id");
		while (cur.moveToNext())
			list.add(cur.getString(0));
		cur.close();
		return list;
	}
}
