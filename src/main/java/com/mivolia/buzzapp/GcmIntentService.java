/*
 * Handles each incoming cloud message handed over by the wakeful receiver. onHandleIntent opens
 * preferences, the shared local database and the notification manager, filters by message type,
 * and passes the payload's Message JSON, push type and status to onparseGCMJson. That method
 * branches on chat, friend request and group membership pushes, updates the local database, and
 * posts a notification. When a sender or member is not stored locally, onAddNewUser first fetches
 * the user over HTTP and then resumes the matching notification path. The fields msg, groupId and
 * jsonResp carry data between these calls for one message and are reset after the launcher badge
 * is updated.
 */
package com.mivolia.buzzapp;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mivolia.buzzapp.database.DBSource;
import com.mivolia.buzzapp.models.GroupDetails;
import com.mivolia.buzzapp.models.MessageStatus;
import com.mivolia.buzzapp.models.MessageType;
import com.mivolia.buzzapp.models.SingleChat;
import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.BadgeUtils;
import com.mivolia.buzzapp.util.BuzzUtils;
import com.mivolia.buzzapp.util.L;
import com.mivolia.buzzapp.util.RequestApiController;

import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This {@code IntentService} does the actual handling of the GCM message. {@code GcmBroadcastReceiver}
 * (a {@code WakefulBroadcastReceiver}) holds a partial wake lock for this service while the service
 * does its work. When the service is finished, it calls {@code completeWakefulIntent()} to release
 * the wake lock.
 */
@SuppressLint("InlinedApi")
public class GcmIntentService extends IntentService {
	
	/**
	 * Notification ids come from String.hashCode, which the language fixes, so each kind of
	 * notification reuses one id and a new post replaces the earlier one of that kind instead of
	 * stacking.
	 */
	public static final int NOTIFICATION_NEWMSG_ID = "BuzzApp_NEWMSG_ID".hashCode();
	public static final int NOTIFICATION_FRIEND_ID = "NOTIFICATION_FRIEND_ID".hashCode();
	public static final int GROUP_CHAT = "GROUP_CHAT".hashCode();
	
	/**
	 * Sound is played only while the unread count stays below this value, so 10 unread messages
	 * still ring and 11 are silent.
	 */
	private static final int NOTIFICATION_MAX_SIZE = 11;
	
	//Get the ID of specific event that needed to generate notification for 
	private static final int CHAT_SINGLE = 1001;
	/**
	 * These codes tell onAddNewUser which notification path to resume after it has stored the
	 * fetched user.
	 */
	private static final int RECEIVE_FRIEND_REQEST = 1002;
	private static final int RECEIVE_GROUP_CHAT = 1003;
	

	/**
	 * Created on the first intent and then kept; supplies user_id and the chat tone and vibrate
	 * settings.
	 */
	private SharedPreferences pref;
	
	private NotificationManager notifyMgr;
	
	/**
	 * Id of the logged-in user, reread for every intent; it is 0 when no user_id is stored.
	 */
	private int userId;

	/**
	 * Scratch state for one message: msg holds the notification text and jsonResp holds a group
	 * payload saved for a deferred member fetch. groupId holds the target group as a string, and a
	 * non-empty groupId makes generateChatPushNotification read group unread messages.
	 */
	private String msg = "";
	private String jsonResp = "";
	private String groupId = "";
	
	static {
		// Load AsyncTask on the main thread
		Looper mainLooper = Looper.getMainLooper();
		// Class initialisation may happen on the worker thread, so loading AsyncTask from a
		// runnable posted to the main looper makes its static setup run on the main thread.
		Handler handler = new Handler(mainLooper);
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Class.forName("android.os.AsyncTask");
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * IntentService uses this name for its single worker thread, which handles queued intents one
	 * at a time.
	 */
	public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if(pref==null)
    		pref = PreferenceManager.getDefaultSharedPreferences(this);
        userId = pref.getInt("user_id", 0);
        
        // The database handle is a static shared through BuzzApp; it is opened here when the
        // service runs before the app has opened it.
        if(BuzzApp.dbSource==null)
    		BuzzApp.dbSource = DBSource.open(this);
        
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        
        if(pref==null)
        	pref = PreferenceManager.getDefaultSharedPreferences(this);
        
        if(notifyMgr==null)
        	notifyMgr = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        
        // The getMessageType() intent parameter must be the intent you received in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        Log.e("msg type", "gcm type "+messageType);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that GCM will be extended in the future with new message types,
             * just ignore any message types you're not interested in, or that you don't recognize.
             * */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // send errors are ignored
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                // deleted messages are ignored
            // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            	L.e("Bundle resp "+extras.toString());
            	int badge = 0;
            	
            	/*
            	 * get the current push type from bundle 
            	 * there possiblities 
            	 * 	Friend_Request -> if new Friend Request sent  
            	 * 	Chat -> if new chat receive
            	 * 	Group_chat -> if group membership changed
            	 */
            	String pushType = extras.getString("Push_type").trim();
            	// Friend_request wins when both keys are present, and friend_status stays empty
            	// when neither is, so no friend or group status branch can match.
            	String friend_status = "";
            	if(extras.containsKey("Friend_request"))
            		friend_status = extras.getString("Friend_request");
            	else if(extras.containsKey("Group_chat"))
            		friend_status = extras.getString("Group_chat");
            	
            	// Message holds the JSON body. badge starts at 0 and is replaced only if the
            	// unread counts can be read.
            	String message = extras.getString("Message");
            	
            	//Generate or update the data based on pushtype and friendstatus 
            	onparseGCMJson(message,badge,pushType,friend_status);
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
	
	/*
	 * by getting the push-type and friend_status try to get or update some information and also notify if yes or no  
	 * */
	
	private void onparseGCMJson(String jsonStr,int badge,String pushType,String friend_status)
	{
		// Any JSON or database exception stops the rest of the branch, but the badge update and
		// state reset after this block still run.
		try
		{
			JSONObject json = new JSONObject(jsonStr);
			
			// Example: a chat with Group_count 3 and Receiver_id 42 sets groupId to "42" and
			// notifies only if GroupChatActivity is not showing group 42. With Group_count 1, the
			// sender is checked against the open one-to-one chat instead.
			if(pushType.equalsIgnoreCase("chat"))
			{
				String senderId = json.getString("Sender_id");
				int groupCount = json.getInt("Group_count");
				if(groupCount>1)
				{
					if(json.has("Receiver_id"))
						groupId = json.getString("Receiver_id");
					else if(json.has("Receiver_User_ID"))
						groupId = json.getString("Receiver_User_ID");
					
					// No notification when the user already has that group's chat open.
					if(!groupId.equals(GroupChatActivity.groupID))
						generateChatPushNotification();
				}
				else if(!senderId.equals(ChatActivity.friendID))
				{
					//We will check into db and if any sender user is not in contact then we will inform API 
					//then generate notification 
					boolean isKnown = BuzzApp.dbSource.hasUser(senderId);
					// An unknown sender is fetched from the server first, and onAddNewUser then
					// raises the chat notification itself.
					if(isKnown)
						generateChatPushNotification();
					else
						onAddNewUser(senderId,CHAT_SINGLE);
				}
			}
			else if(pushType.equalsIgnoreCase("friend_request"))
			{
				//User sent request to you 
				if(friend_status.equalsIgnoreCase("send"))
				{
					String senderId = json.getString("Sender_id");
					// Kept in the field so that onAddNewUser can reuse the text when the sender
					// must be fetched first.
					msg = json.getString("message");
					
					boolean isKnown = BuzzApp.dbSource.hasUser(senderId);
					if(!isKnown)
						onAddNewUser(senderId,RECEIVE_FRIEND_REQEST);
					else
					{generateReceiveFriendReqNotification(BuzzApp.dbSource.getUserByID(senderId),msg);
					  BuzzApp.dbSource.UpdateFrdRequest(senderId, "Awaited");}
				}
				else if(friend_status.equalsIgnoreCase("accepted"))
				{
					//Someone accepted your request
					String RceiverId = json.getString("Receiver_id");
					
					msg = json.getString("message");
					String user_name = json.getString("Name");
					// Example: message "Request accepted" with Name "Ann" becomes "Request
					// accepted by Ann".
					msg = msg+" by "+user_name;
					
					// getUserByID is called without a hasUser check, so the other party is
					// expected to be stored locally already.
					generateReceiveFriendReqNotification(BuzzApp.dbSource.getUserByID(RceiverId),msg);
					BuzzApp.dbSource.UpdateFrdRequest(RceiverId, "Accepted");
				}
				else if(friend_status.equalsIgnoreCase("decline"))
				{
					//Someone rejected your request
					String RceiverId = json.getString("Receiver_id");
					
					msg = json.getString("message");
					String user_name = json.getString("Name");
					msg = msg+" by "+user_name;
					
					generateReceiveFriendReqNotification(BuzzApp.dbSource.getUserByID(RceiverId),msg);
					BuzzApp.dbSource.UpdateFrdRequest(RceiverId, "Decline");
				}
				// Sent for every friend_request push, whatever the status, so listeners refresh
				// their counters.
				Intent fintent = new Intent("action_update_common_counter");
		        sendBroadcast(fintent);
			}
			else if(pushType.equalsIgnoreCase("group_chat")
					&& (friend_status.equalsIgnoreCase("added")
							|| friend_status.equalsIgnoreCase("removed")
							|| friend_status.equalsIgnoreCase("left")))
			{
				// The group id is read twice: as a string in groupId for the notification and info
				// message, and as a long for the database calls.
				groupId = json.getString("Group_Id");
				
				msg = json.getString("message");
				
				long GroupId = json.getLong("Group_Id");
				String Receiver_id = json.getString("Receiver_id");
				
				// userId is an int, so it is compared through its decimal string; this branch
				// covers the current user being the affected member.
				if(Receiver_id.equals(String.valueOf(userId)))
				{
					//The current user is the affected member
					Users u = BuzzApp.dbSource.getUserByID(Receiver_id);
					if(friend_status.equalsIgnoreCase("added"))
					{
						generateGroupNotification(u,false);
					}
					else if(friend_status.equalsIgnoreCase("removed"))
					{
						// When the current user is removed, the whole local group is deleted.
						// isRemoved then stops generateGroupNotification from writing an info
						// message into that group.
						BuzzApp.dbSource.deleteGroup(GroupId);
						generateGroupNotification(u,true);
					}
					else
					{
						// For "left", the member's join status and dates from the payload are
						// written to the membership row.
						u.joinStatus = json.getString("Joining_Status");
						u.groupJoinDate = json.getString("Join_Date_Time");
						u.groupLeftDate = json.getString("Left_Date_Time");
						u.groupRemovedBy = json.getString("Removed_By");
						BuzzApp.dbSource.updateGroupMember(u,GroupId);
						generateGroupNotification(u,false);
					}
				}
				else if(BuzzApp.dbSource.hasUser(Receiver_id))
				{
					Users u = BuzzApp.dbSource.getUserByID(Receiver_id);
					if(friend_status.equalsIgnoreCase("removed"))
					{
						// Another member was removed, so only that member's row goes and the group
						// stays.
						BuzzApp.dbSource.removeGroupMember(GroupId,Integer.parseInt(Receiver_id));
						generateGroupNotification(u,false);
					}
					else
					{
						u.joinStatus = json.getString("Joining_Status");
						u.groupJoinDate = json.getString("Join_Date_Time");
						u.groupLeftDate = json.getString("Left_Date_Time");
						u.groupRemovedBy = json.getString("Removed_By");
						BuzzApp.dbSource.updateGroupMember(u,GroupId);
						generateGroupNotification(u,false);
					}
				}
				else
				{
					//Unknown member: fetch the user first, then notify
					jsonResp = json.toString();
					onAddNewUser(Receiver_id,RECEIVE_GROUP_CHAT);
				}
			}
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		try 
		{
			// The badge is the sum of unread one-to-one messages, unread group messages and
			// pending friend requests; for example, 3 + 2 + 1 gives 6.
			int chatUnread = BuzzApp.dbSource.getUnreadAllMsgCounter(userId);
			int groupChatUnread = BuzzApp.dbSource.getUnreadAllGroupMessageCount(userId);
			int frdRequest = BuzzApp.dbSource.getFriendRequest(userId);
			
			badge = chatUnread+groupChatUnread+frdRequest;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Runs even when parsing failed, so the badge follows the database after every push.
		BadgeUtils.setBadge(this, badge);
		
		// Reset because the next intent runs on the same service instance and must not see this
		// message's group or text.
		groupId = "";
		groupId = ""; msg="";
	}
	
	/**
	 * Builds one notification that sums up all unread chat messages and replaces any earlier one
	 * under NOTIFICATION_NEWMSG_ID. It reads group unread messages when groupId is set and
	 * one-to-one unread messages otherwise.
	 */
	private void generateChatPushNotification()
	{
		NotificationCompat.Builder mBuilder = onInitNotifyBuilder();
		Cursor c = null;
		if(!groupId.isEmpty())
			c = BuzzApp.dbSource.getUnreadGroupMessages(userId);
		else
			c = BuzzApp.dbSource.getUnreadMessages(userId);
		
		if(null != c) 
		{
			
			// A single unread message gets a big-text notification whose tap opens that chat
			// directly.
			if(c.getCount()==1)
			{
				if (c.moveToNext()) {
					SingleChat chat = BuzzApp.dbSource.cursorToSingleChat(c);
					Users user = BuzzApp.dbSource.getUserByID(chat.sender);
					String summaryText = String.format(getResources().getString(R.string.new_message),"1");
					mBuilder.setContentTitle(user.fullName);
					mBuilder.setContentText(chat.message);
					NotificationCompat.BigTextStyle notifyBigStyle = new NotificationCompat.BigTextStyle (mBuilder);
					notifyBigStyle.bigText(chat.message);
					notifyBigStyle.setSummaryText(summaryText);
					
					Intent intent = onPrepareIntent();
					// A positive groupId marks a group message. The intent then carries a
					// GroupDetails filled with every member and the group's unread count, so the
					// group screen has the data it needs when opened from the tap.
					if(chat.groupId >0) {
						GroupDetails gd =  null;
						Cursor cursor = BuzzApp.dbSource.getGroupDetails(chat.groupId);
						if(cursor.moveToNext()) {
							gd = BuzzApp.dbSource.cursorToGroupDetails(cursor);
							
							// use full method. Because we know members details
							Cursor usrCur = BuzzApp.dbSource.getGroupMemberList(gd._ID);
							while(usrCur.moveToNext()) {// Don't need group details in user
								Users u = BuzzApp.dbSource.getUserByID(String.valueOf(usrCur.getLong(usrCur.getColumnIndex("group_user_id"))));
								u = BuzzApp.dbSource.getGroupMemberDetails(u, usrCur);
								gd.userList.add(u);
							}
							usrCur.close();
							gd.TotalUnreadMSGOfGroup = BuzzApp.dbSource.getUnreadGroupMessageCount(gd._ID, userId);
							mBuilder.setContentTitle(user.fullName+" @ "+gd.name);
						}
						cursor.close();
						// If the group row is missing, the method returns without posting
						// anything.
						if(gd==null) return;
						
						intent.setClass(this, GroupChatActivity.class);
						intent.putExtra("group", gd);
					} else {
						intent.setClass(this, ChatActivity.class);
						intent.putExtra("friend", user);
					}
					
					// With request code 0 and FLAG_UPDATE_CURRENT, a pending intent matching the
					// same target is reused and its extras are replaced by the latest ones.
					PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					mBuilder.setContentIntent(pi);
					
				}
			}
			else if( c.getCount()>1)
			{
				// With several unread messages, each becomes an inbox line. Distinct sender names
				// are collected to decide where a tap leads.
				List<String> name = new ArrayList<>();
				NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(mBuilder);
				mBuilder.setContentTitle(getResources().getString(R.string.app_name));
				boolean isGroup = false;
				Users user = null;
				while(c.moveToNext()) {
					SingleChat chat = BuzzApp.dbSource.cursorToSingleChat(c);
					user = BuzzApp.dbSource.getUserByID(chat.sender);
					if(!name.contains(user.fullName))
						name.add(user.fullName);

					if(chat.groupId >0) {
						// A group message whose group is not stored locally ends the method
						// without a notification.
						if(BuzzApp.dbSource.hasGroup(chat.groupId)) {
							GroupDetails gd =  null;
							Cursor cursor = BuzzApp.dbSource.getGroupDetails(chat.groupId);
							if(cursor.moveToNext()) {
								gd = BuzzApp.dbSource.cursorToGroupDetails(cursor);
								
								// use full method. Because we know members details
								Cursor usrCur = BuzzApp.dbSource.getGroupMemberList(gd._ID);
								while(usrCur.moveToNext()) {// Don't need group details in user
									Users u = BuzzApp.dbSource.getUserByID(String.valueOf(usrCur.getLong(usrCur.getColumnIndex("group_user_id"))));
									u = BuzzApp.dbSource.getGroupMemberDetails(u, usrCur);
									gd.userList.add(u);
								}
								usrCur.close();
								gd.TotalUnreadMSGOfGroup = BuzzApp.dbSource.getUnreadGroupMessageCount(gd._ID, userId);
								isGroup = true;
								inboxStyle.addLine(user.fullName+" @ "+gd.name+": "+chat.message);
							}
							cursor.close();
						} else {
							return;
						}
						
					} else {
						inboxStyle.addLine(user.fullName+": "+chat.message);
					}
				}
				
				// Example: 5 messages from 2 senders fill the format with "5" and "2".
				String summaryText = String.format(getResources().getString(R.string.new_messages_from_chats),String.valueOf(c.getCount()),String.valueOf(name.size()));
				mBuilder.setTicker(summaryText);
				mBuilder.setContentText(summaryText);
				PendingIntent pi = null; 
				// More than one sender or any group message opens the recent chats list. A single
				// one-to-one sender opens that chat with the last user read from the cursor.
				if(name.size()>1 || isGroup) {
					Intent intent = onPrepareIntent();
					intent.setClass(this, GroupRecentChatActivity.class);
					pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				} else {
					if(user!=null && name.size()==1 && !isGroup) {
						Intent intent = onPrepareIntent();
						intent.setClass(this, ChatActivity.class);
						intent.putExtra("friend", user);
						pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					}
					
				}
					
				if(pi!=null)
					mBuilder.setContentIntent(pi);
				name.clear();
				
			}
			
			// An empty cursor posts nothing.
			if(c.getCount()>0){
				Notification notify = mBuilder.build();
				
				// The literal DEFAULT_RINGTONE_URI is only a marker meaning no custom tone is
				// chosen; it is not a real URI.
				Uri chatUri = Uri.parse(pref.getString("chat_notification", "DEFAULT_RINGTONE_URI")); 
				mBuilder.setSound(chatUri);
				
				if(pref.getBoolean("chat_vibrate", true))
					notify.defaults |= Notification.DEFAULT_VIBRATE;
				
				
				// Example: with a custom tone and 4 unread, the custom tone plays; with the marker
				// and 4 unread, the system default plays; with 12 unread, neither branch runs and
				// no sound is set.
				if(!chatUri.toString().equals("DEFAULT_RINGTONE_URI")&& c.getCount()<NOTIFICATION_MAX_SIZE) {
					// Use the chosen chat tone
					notify.sound = chatUri;
				} else if(c.getCount()<NOTIFICATION_MAX_SIZE){
					// Use the default notification sound
					notify.sound = Settings.System.DEFAULT_NOTIFICATION_URI;
				} 
				//do not have notification sound for more than 10 messages
				notify.when = System.currentTimeMillis();
				notifyMgr.notify(NOTIFICATION_NEWMSG_ID, notify);
			}
			c.close();
		}
		
	}
	
	/*
	 * pending intent are needed here so we are passing context in it 
	 * Generate notification for etc. when one got sent a friend request !
	 * Also Accepted or Rejected !
	 */
	
	private void generateReceiveFriendReqNotification(Users user,String msg)
	{
		// Tapping opens the profile of the given user, whose id is passed as a string extra.
		Intent intent = onPrepareIntent();
		intent.setClass(this, ProfileActivity.class);
		intent.putExtra("friends_id", String.valueOf(user._ID));
		
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder mBuilder = onInitNotifyBuilder();
		mBuilder.setContentIntent(pi);
		
		// The ticker always says a request was sent, while the content text uses msg, which for
		// accepted and declined pushes names the other user.
		String body = user.fullName+" sent you friend request.";
		mBuilder.setTicker(body);
		mBuilder.setContentTitle(getResources().getString(R.string.app_name));
		mBuilder.setContentText(msg);
		
		mBuilder.setAutoCancel(true);
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.setBigContentTitle(msg);
		mBuilder.setStyle(bigTextStyle);
		
		Notification notification = mBuilder.build();
		
		// DEFAULT_ALL applies the system sound, vibration and lights, ignoring the chat tone and
		// vibrate preferences.
		notification.defaults = Notification.DEFAULT_ALL;
		notification.when = System.currentTimeMillis();
		
		notifyMgr.notify(NOTIFICATION_FRIEND_ID, notification);
	}
	
	
	/**
	 * Posts the group membership notification under GROUP_CHAT using the shared msg text. It also
	 * saves that text as an info line in the group's chat history and broadcasts the change.
	 */
	private void generateGroupNotification(Users user,boolean isRemoved)
	{
		Intent intent = onPrepareIntent();
		intent.setClass(this, GroupRecentChatActivity.class);
		
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder mBuilder = onInitNotifyBuilder();
		mBuilder.setContentIntent(pi);
		
		mBuilder.setTicker(msg);
		mBuilder.setContentTitle(getResources().getString(R.string.app_name));
		mBuilder.setContentText(msg);
		
		mBuilder.setAutoCancel(true);
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.setBigContentTitle(msg);
		mBuilder.setStyle(bigTextStyle);
		
		Notification notification = mBuilder.build();
		
		notification.defaults = Notification.DEFAULT_ALL;
		notification.when = System.currentTimeMillis();
	
		// If groupId does not parse as a long, the catch skips the info line but the notification
		// is still posted.
		if(groupId!=null && !isRemoved) 
		{
			try 
			{
				SingleChat message = new SingleChat();
				message.groupId = Long.parseLong(groupId);
	
				message.isExtraInfo = true;
				message.msgTime = System.currentTimeMillis();
				message.message = msg;
				// The line is stored already marked READ and flagged isExtraInfo, with no sender
				// set.
				message.messageType = MessageType.T;
				message.messageStatus = MessageStatus.READ;
				
				BuzzApp.dbSource.newMessage(message,null);
				
			} catch (Exception e){	e.printStackTrace(); }
		}
		
		intent = new Intent();
		// action_manage_group is sent only when the open group chat is this group; it carries the
		// affected user's id and whether that user was removed.
		if(groupId!=null && groupId.equals(GroupChatActivity.groupID)) 
		{
			if(user!=null) 
			{
				intent.setAction("action_manage_group");
				intent.putExtra("user_id", user._ID);
				intent.putExtra("isRemoved", isRemoved);
				sendBroadcast(intent);
				
			}
		}
		// The same Intent object is reused, so when that group chat is open this second broadcast
		// also carries the user_id and isRemoved extras.
		intent.setAction("action_added_by_group_admin_receive");
		sendBroadcast(intent);
		
        notifyMgr.notify(GROUP_CHAT, notification);
	}
	
	/**
	 * Flags shared by every notification tap. NEW_TASK is needed because the activity is started
	 * from outside an activity. CLEAR_TOP and REORDER_TO_FRONT bring an existing instance of the
	 * screen forward.
	 */
	private Intent onPrepareIntent() {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		return intent;
	}
    
	/**
	 * Common base for every notification: it is cancelled on tap, uses the launcher icon as both
	 * large and small icon, and gets a red accent.
	 */
	private NotificationCompat.Builder onInitNotifyBuilder() {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setAutoCancel(true);
		mBuilder.setColor(getResources().getColor(R.color.red));

		Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		
		mBuilder.setLargeIcon(icon);

		mBuilder.setSmallIcon(R.drawable.ic_launcher);

		// On Lollipop and later, the accent is replaced by a fixed RGB colour and the notification
		// is shown in full on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mBuilder.setColor(Color.rgb(0xd4, 0x19, 0));
			mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
			mBuilder.setFullScreenIntent(null, true);
		}
		return mBuilder;
	}
	
	/**
	 * Posts the raw extras as text under notification id 0, apart from the other notification ids.
	 */
	void onTempNotify(Bundle extras) 
	{
		NotificationCompat.Builder mBuilder = onInitNotifyBuilder();
		mBuilder.setContentTitle("BuzzApp");
		mBuilder.setContentText(extras.toString());
		
		NotificationCompat.BigTextStyle notifyBigStyle = new NotificationCompat.BigTextStyle (mBuilder);
		notifyBigStyle.bigText(extras.toString());
		
		Notification notification = mBuilder.build();
		notifyMgr.notify(0, notification);
	}
	
	/**
	 * Fetches one user record from the server, stores it locally, then resumes the notification
	 * named by generatePush. Network, HTTP and JSON failures are thrown to the catch in
	 * onparseGCMJson. A non-200 reply or a status other than ok ends with no notification.
	 */
	private void onAddNewUser(String senderId,int generatePush) throws Exception
	{
		Map<String, String> mapPostData = new HashMap<String, String>();
		mapPostData.put("url", "https://chat-backend.example/apis/API2/api_list_user.php");
		mapPostData.put("User_ID", String.valueOf(userId));
		mapPostData.put("Receiver_User_ID", senderId);
		
		URL url = new URL("https://chat-backend.example/apis/API2/api_list_user.php");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        String postParameters = RequestApiController.createQueryStringForParameters(mapPostData);

        conn.setDoOutput(true);
        conn.setDoInput(true);

        conn.setRequestMethod("POST");

        // Fixed-length streaming needs the exact byte count of the body in advance. Both getBytes
        // and PrintWriter here use the default charset, so the length matches what is written.
        conn.setFixedLengthStreamingMode(postParameters.getBytes().length);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

        // send the POST out
        PrintWriter out = new PrintWriter(conn.getOutputStream());
        out.print(postParameters);
        out.close();
        
        int statusCode = conn.getResponseCode();

		/*
		 * 200 = HTTP_OK: Success! 404 = HTTP_NOT_FOUND: Resource not found 301
		 * = HTTP Moved Permanently 302 = HTTP Moved temporarily 401 = HTTP
		 * Unauthorized 501 or 503 = HTTP Error
		 */
		if (statusCode != HttpURLConnection.HTTP_OK) {
			// The error body is read and thrown away, and nothing else follows.
			RequestApiController.getContent(conn.getErrorStream());
		} else {

			// Read response from server
			String response = RequestApiController.getContent(conn.getInputStream());
			
			JSONObject resjson = new JSONObject(response);
			
			if(resjson.getString( "status" ).equalsIgnoreCase("ok"))
			{
				JSONArray jar = resjson.getJSONArray("users");
				// Only the first user in the array is used; an empty array ends with no
				// notification.
				if(jar.length()>0)
				{
					Users user = BuzzUtils.jsonToUser(jar.getJSONObject(0));
					// addUser returns the new row id, which the group path uses to load the stored
					// user back.
					long id = BuzzApp.dbSource.addUser(user);
					
					switch(generatePush)
					{
						case CHAT_SINGLE:
								generateChatPushNotification();
						        break;
						case RECEIVE_FRIEND_REQEST:
								// msg was set by onparseGCMJson before it called this method.
								generateReceiveFriendReqNotification(BuzzApp.dbSource.getUserByID(senderId), msg);
							    break;
						case RECEIVE_GROUP_CHAT:
						{
								// The membership fields come from the payload saved in jsonResp,
								// because only the user id was passed in.
								JSONObject json = new JSONObject(jsonResp);
								Users u = BuzzApp.dbSource.getUserByID(String.valueOf(id));
								u.joinStatus = json.getString("Joining_Status");
								u.groupJoinDate = json.getString("Join_Date_Time");
								u.groupLeftDate = json.getString("Left_Date_Time");
								u.groupRemovedBy = json.getString("Removed_By");
								
								BuzzApp.dbSource.updateGroupMember(u,json.getLong("Group_Id"));
								
								generateGroupNotification(u,false);
						}
								break;
					}
				}
				
			}
		}
	}
}
