/*
 * Keeps one Socket.IO connection for the signed-in user and turns server events into database
 * writes and broadcasts. onStartCommand reads user_id and opens the socket. onConnect sends
 * ConnectStoreDetail, and the MyDataStoreInServer reply sets is_socket_connect, which onSocketEmit
 * requires before it sends anything else. onEventCall dispatches every event: messages reach
 * BuzzApp.dbSource through onReceiveMsg or onAddNewUser, while friend, last-seen, typing and call
 * events become broadcasts or calls on live activities. A restore chain runs AllUnreadMessage,
 * then AllUnreadMessageDone, then two HTTP requests answered in onTaskCompleted, and ends in
 * onRestoreDataDone.
 */
package com.mivolia.buzzapp;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.mivolia.buzzapp.database.DBSource;
import com.mivolia.buzzapp.models.GroupDetails;
import com.mivolia.buzzapp.models.MediaMessageStatus;
import com.mivolia.buzzapp.models.MessageStatus;
import com.mivolia.buzzapp.models.MessageType;
import com.mivolia.buzzapp.models.SingleChat;
import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.BuzzUtils;
import com.mivolia.buzzapp.util.CryptLib;
import com.mivolia.buzzapp.util.L;
import com.mivolia.buzzapp.util.RequestApiController;
import com.mivolia.buzzapp.util.Utility;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.io.File;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service is its own IOCallback, so every socket event lands here. It is also the completion
 * listener for its RequestApiController calls, so both the socket stream and the HTTP replies act
 * on the same instance fields (userId, serverMsgId, userIdList).
 */
public class SocketService extends Service implements IOCallback, RequestApiController.AsyncTaskCompleteListener {

	/**
	 * Assigned only in onCreate and never cleared. getInstance therefore returns null only before
	 * the first creation, and after onDestroy it still refers to the last created instance.
	 */
	private static SocketService socketService;
	private SharedPreferences pref;
	/**
	 * Read from the user_id preference in onStartCommand, onError and RestartServiceTask. A value
	 * of 0 means no signed-in user and blocks onSocketConnection. Server ids arrive as strings, so
	 * the code compares them against userId+"" rather than the int.
	 */
	private int userId;
	private AudioCallListener audioCallListener;
	private VideoCallListener videoCallListener;
	/**
	 * Request codes passed to RequestApiController and switched on in onTaskCompleted to tell the
	 * group-list reply from the users-detail reply.
	 */
	private static final int REQUEST_GET_GROUP = 1001;
	private static final int REQUEST_GET_USERS = 1002;
	/**
	 * Ids of chat partners met in AllUnreadMessage that are not yet in the local user table. The
	 * contains check keeps duplicates out. The list is joined with commas for the users-detail
	 * request and cleared once that reply is stored.
	 */
	private List<String> userIdList = new ArrayList<String>();
	/**
	 * Newest server message id known locally, read from the database when MyDataStoreInServer
	 * arrives. It is sent as Message_id in GetMessage and again in GetGroupMessages. It stays an
	 * empty string until that event.
	 */
	private String serverMsgId = "";
	private File mainDir;
	private File imageDir;
	/**
	 * True when onCreate finds an earlier instance, or when RestartServiceTask fires. onConnect
	 * clears it and broadcasts action_re-int_service_object once per reconnection.
	 */
	private boolean isReconnected;
	/**
	 * Created anew in each onError call that sees a signed-in user; it drives the delayed restart.
	 */
	private Timer timer;
	
	public static SocketService getInstance() {
		return socketService;
	}

	@Override
	public IBinder onBind(Intent intent) {return null;}	
	/**
	 * A fresh client is built on every onSocketConnection call. disconnectSocket nulls it, while
	 * onDestroy only disconnects it.
	 */
	private SocketIO socket;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// This must be read before the next line overwrites the static reference. A non-null value
		// means an earlier instance existed, so this creation counts as a reconnection.
		isReconnected = socketService != null;
		socketService = this;		
		// Media goes under a folder named after the app on mounted external storage; otherwise the
		// app cache directory is used.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			mainDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),getString(R.string.app_name));
		}
		else
		{
			mainDir = new File(getCacheDir().getAbsolutePath());
		}
		imageDir = new File(mainDir, "media/images");
		// mkdirs creates both missing levels of media/images in one call, and the exists check
		// skips it on later starts.
		if (!imageDir.exists()) {
			imageDir.mkdirs();
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// pref is first assigned here. onError, onSocketEmit and the event handlers all read it,
		// so the first start command must run before any socket callback.
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		userId = pref.getInt("user_id", 0);
		// stopSelf does not return early. Execution continues, but onSocketConnection does nothing
		// while userId is 0.
		if(userId == 0)
		{
			stopSelf();
		}
		// Without a network no socket is opened on this start. START_STICKY asks the system to
		// recreate the service if it is killed, which brings another onStartCommand and another
		// attempt.
		boolean isConnected = Utility.haveNetworkConnection(this);
		if(isConnected)
		{
			onSocketConnection();
		}		
		return START_STICKY;
	}

	/**
	 * Created lazily by whichever helper runs first, then reused by both.
	 */
	private CryptLib _crypt = null;

	// The key hash is computed but not applied; the payload is returned unchanged.
	private String getEncryptString(String backup) throws Exception {
		try {
			if (_crypt == null) {
				_crypt = new CryptLib();
			}
			CryptLib.SHA256("CRYPT_KEY_PLACEHOLDER", 32);
		} catch (Exception ex) {
			ex.printStackTrace();
			// If creating CryptLib or hashing throws, the helper returns an empty string, and the
			// caller emits an empty payload instead of the JSON.
			backup = "";
		}
		return backup;
	}

	// The key hash is computed but not applied; the payload is returned unchanged.
	private String getDecryptString(String backup) throws Exception {
		try {
			if (_crypt == null) {
				_crypt = new CryptLib();
			}
			CryptLib.SHA256("CRYPT_KEY_PLACEHOLDER", 32);
		} catch (Exception ex) {
			ex.printStackTrace();
			// An empty string returned here makes the caller's JSONObject or JSONArray constructor
			// throw, so onEventCall's final catch drops the event.
			backup = "";
		}
		return backup;
	}

	/**
	 * Opens a new SocketIO client with this service as callback. The library then reports through
	 * onConnect, on, onMessage, onError and onDisconnect. Nothing happens while userId is 0.
	 */
	private void onSocketConnection()
	{
		if(userId !=0)
		{
			try {
				socket = new SocketIO("http://chat.example:13037/");
				socket.connect(this);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Plain JSON messages are only logged, pretty-printed with an indent of 2. Named events arrive
	 * through on() instead.
	 */
	@Override
	public void onMessage(JSONObject json, IOAcknowledge ack) {
		try {
			L.e("Server said:" + json.toString(2));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onMessage(String data, IOAcknowledge ack) {
	}

	/**
	 * Any socket error while a user is signed in stops this instance and schedules
	 * RestartServiceTask 2500 ms later. The Timer thread keeps running after stopSelf and calls
	 * startService, which creates a new instance that onCreate flags as reconnected.
	 */
	@Override
	public void onError(SocketIOException socketIOException) {
		socketIOException.printStackTrace();
		userId = pref.getInt("user_id", 0);
		if(userId > 0)
		{
			stopSelf();
			timer = new Timer();
			timer.schedule(new RestartServiceTask(), 2500);
		}
	}

	@Override
	public void onDisconnect() {
	}

	/**
	 * Disconnects the current socket if one exists. The static instance reference is left in
	 * place.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (socket != null)
			socket.disconnect();
	}

	/**
	 * First emit after connecting: it identifies this user with ConnectStoreDetail. It calls
	 * socket.emit directly, bypassing onSocketEmit's is_socket_connect check, because that flag is
	 * set only by the MyDataStoreInServer reply to this emit.
	 */
	@Override
	public void onConnect() {
		JSONObject json = new JSONObject();
		try {
			json.put("User_id", userId);
			String ss = getEncryptString(json.toString());
			socket.emit("ConnectStoreDetail", ss);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The broadcast fires once per reconnection, because the flag is cleared first.
		if(isReconnected)
		{
			isReconnected = false;
			Intent intent = new Intent("action_re-int_service_object");
			sendBroadcast(intent);
		}
	}

	@Override
	public void on(String event, IOAcknowledge ack, Object... args) {
		onEventCall(event, ack, args);		
	}

	/**
	 * Single dispatcher for all named socket events. It reopens the database if BuzzApp.dbSource
	 * is null. Every branch except AllUnreadMessageDone requires args[0], decodes it with
	 * getDecryptString and parses JSON. Missing keys, malformed JSON or an unknown MessageType
	 * name throw, are caught at the end, and drop the event after a stack trace.
	 */
	private void onEventCall(String event, IOAcknowledge ack, Object... args) {
		if(BuzzApp.dbSource ==null)
		{
			BuzzApp.dbSource = DBSource.open(this);
		}
		try {
			if("MyDataStoreInServer".equals(event) && args.length > 0)
			{
				// Setting is_socket_connect first is what lets onSocketEmit send anything. Without
				// it, setLastSeen, the resends and GetMessage below would all be dropped.
				pref.edit().putBoolean("is_socket_connect", true).commit();
				setLastSeen(true);
				// Read before the resends, so Message_id reflects the newest message already
				// stored locally.
				serverMsgId = BuzzApp.dbSource.getLastServerMsgId();
				// Only pending T and L messages are resent here; other types stay pending. The 100
				// ms sleep runs for every row, including skipped ones, so 20 pending rows hold
				// this callback thread about 2 s.
				Cursor cursor = BuzzApp.dbSource.getPendingMsg(userId);
				while (cursor.moveToNext()) {
					SingleChat chat = BuzzApp.dbSource.cursorToSingleChat(cursor);
					if (chat.messageType == MessageType.T || chat.messageType == MessageType.L) {
						sendMessage(chat);
					}
					Thread.sleep(100);
				}
				cursor.close();
				
				JSONObject json = new JSONObject();
				json.put("Receiver_id", userId);
				json.put("User_id", userId);
				json.put("Message_id", serverMsgId);

				// Asks the server for everything after serverMsgId. The reply arrives as
				// AllUnreadMessage events followed by AllUnreadMessageDone.
				onSocketEmit("GetMessage", getEncryptString(json.toString()));
			}
			else if ("SendFriendRequestResp".equals(event) && args.length >0)
			{
				String resString = args[0].toString();
				String ss = getDecryptString(resString);
				
				// This reply reads Invite_Status with a capital S. The cancel reply below reads
				// Invite_status.
				JSONObject json = new JSONObject(ss);
				String sender_id = json.getString("Sender_User_ID");
				String receiver_id = json.getString("Receiver_User_ID");
				String invite_status = json.getString("Invite_Status");
				
				Users user = new Users();
				user.inviteStatus = invite_status;
				
				// If this user sent the request, the receiver's row is updated or created and
				// marked isInvitedByMe. If someone else sent it, only an existing row is updated,
				// with its status forced to awaited, so unknown senders are not added here.
				if(sender_id.equals(userId+""))
				{
					user.isInvitedByMe = true;
					user._ID = Integer.parseInt(receiver_id);
					if(BuzzApp.dbSource.hasUser(user._ID+""))
					{
						BuzzApp.dbSource.onUserInviteStatusUpdate(user);
					}
					else
					{
						BuzzApp.dbSource.addUser(user);
					}
				}
				else
				{
					user._ID = Integer.parseInt(sender_id);
					user.inviteStatus = "awaited";
					if(BuzzApp.dbSource.hasUser(user._ID+""))
					{
						BuzzApp.dbSource.onUserInviteStatusUpdate(user);
					}
				}
				
				// The response JSON is forwarded as text, and requestType lets ProfileActivity
				// listeners tell the three friend-request replies apart.
				Intent in = new Intent("action_friend_request_update");
				in.putExtra("requestType", ProfileActivity.REQUEST_SEND_FRIEND_REQUEST);
				in.putExtra("response", json.toString());
				sendBroadcast(in);
			}
			else if ("CancelFriendRequestResp".equals(event) && args.length >0)
			{
				String resString = args[0].toString();
				String ss = getDecryptString(resString);
				
				JSONObject json = new JSONObject(ss);
				String sender_id = json.getString("Sender_User_ID");
				String receiver_id = json.getString("Receiver_User_ID");
				String invite_status = json.getString("Invite_status");
				// An empty status falls back to Invite, so the stored row never keeps an empty
				// status after a cancel.
				if(invite_status.isEmpty()){
					invite_status = "Invite";
				}
				Users user = new Users();
				user.inviteStatus = invite_status;
				// After a cancel neither side counts as the inviter, whichever user sent the
				// cancel.
				user.isInvitedByMe = false;
				
				if(sender_id.equals(userId+""))
				{
					user._ID = Integer.parseInt(receiver_id);
				}
				else
				{
					user._ID = Integer.parseInt(sender_id);
				}
				
				// Only users already stored locally are updated; a cancel never adds a user.
				if(BuzzApp.dbSource.hasUser(user._ID+""))
				{
					BuzzApp.dbSource.onUserInviteStatusUpdate(user);
				}

				
				Intent in = new Intent("action_friend_request_update");
				in.putExtra("requestType", ProfileActivity.REQUEST_CANCEL_FRIEND_REQUEST);
				in.putExtra("response", json.toString());
				sendBroadcast(in);	
			}
			else if ("AcceptFriendRequestResp".equals(event) && args.length > 0)
			{
				String resString = args[0].toString();
				String ss = getDecryptString(resString);
				
				JSONObject json = new JSONObject(ss);
				String sender_id = json.getString("Sender_User_ID");
				String receiver_id = json.getString("Receiver_User_ID");
				String invite_status = "";
				
				// Both key spellings are accepted. If neither key is present, the status stays an
				// empty string and is stored that way.
				if(json.has("Invite_status"))
				{
					invite_status = json.getString("Invite_status");
				}
				else if(json.has("Invite_Status"))
				{
					invite_status = json.getString("Invite_Status");
				}				
			
				Users user = new Users();
				user.inviteStatus = invite_status;
				
				if(sender_id.equals(userId+""))
				{
					user.isInvitedByMe = true;
					user._ID = Integer.parseInt(receiver_id);
				}
				else
				{
					user._ID = Integer.parseInt(sender_id);
				}
				if(BuzzApp.dbSource.hasUser(user._ID+""))
				{
					BuzzApp.dbSource.onUserInviteStatusUpdate(user);
				}
				
				Intent in = new Intent("action_friend_request_update");
				in.putExtra("requestType", ProfileActivity.REQUEST_RESPONSE_FRIEND_REQUEST);
				in.putExtra("response", json.toString());
				sendBroadcast(in);
			}
			else if (("GetLastSeenResp".equals(event) || "SetLastSeenResp".equals(event)) && args.length > 0)
			{
				String resString = args[0].toString();
				String ss = getDecryptString(resString);
				
				JSONArray jarr = new JSONArray(ss);
				if(jarr.length() > 0)
				{
					JSONObject json = jarr.getJSONObject(0);
					if(json.has("available") && !json.getBoolean("available"))
					{
						Intent intent = new Intent("action_update_lastseen");
						intent.putExtra("Sender_id", json.getString("Sender_id"));
						intent.putExtra("isUserUpgraded", false);
						sendBroadcast(intent);
					}
					else
					{
						if(BuzzApp.dbSource.hasUser(json.getString("Sender_id")))
						{
							Users user = new Users();
							user._ID = json.getInt("Sender_id");
							user.lastSeen = Utility.getUniversalTimestamp(json.getString("Mytime"));
							user.isLastSeenOnline = json.getBoolean("isOnline");
							
							BuzzApp.dbSource.onUserLastseenUpdate(user);
						}
					}
				}
			}
			else if ("GetGroupMessagesResp".equals(event)  && args.length > 0)
			{
				String resString = args[0].toString();
				String ss = getDecryptString(resString);
				
				JSONArray jMain = new JSONArray(ss);
				if(jMain.length() > 0)
				{
					JSONObject j = jMain.getJSONObject(0);
					
					if(j.getString("Status").equalsIgnoreCase("ok"))
					{
						JSONObject json = j.getJSONObject("Message");
						SingleChat chat = new SingleChat();
						chat.serverID = json.getString("_id");
						chat.groupMemberCounter = json.getInt("Group_count");
					
						
						chat.sender = json.getString("Sender_id");
						// Ids are compared as text; equalsIgnoreCase behaves like equals for
						// digit-only ids.
						if(chat.sender.equalsIgnoreCase(userId+""))
						{
							chat.isMyMsg = true;
						}
						
						// For groups, groupId comes from Receiver_id. The receiver is "0" for this
						// user's own messages and this user otherwise, matching the "0" that
						// onUpdateMsgDelieverRead uses for group acknowledgements.
						if(chat.groupMemberCounter > 1)
						{
							chat.groupId = json.getLong("Receiver_id");
							if(chat.isMyMsg)
							{
								chat.receiver = "0";
							}
							else
							{
								chat.receiver = userId+"";
							}
						}
						chat.messageType = MessageType.valueOf(json.getString("Message_type"));
						chat.message = json.getString("Message");
						chat.msgTime = Utility.getUniversalTimestamp(json.getString("Message_time"));
						
						if(chat.messageType == MessageType.L)
						{
							String ai = json.getString("Additional_info");
							JSONObject aiJ = new JSONObject(ai);
							chat.placeName = aiJ.getString("Place_name");
							chat.placeAddress = aiJ.getString("Place_address");
							chat.location = aiJ.getString("Place_latlng");
							
							// Attachment data sits on the envelope j, beside Message, not inside
							// the message object.
							if(j.has("Message_attachment"))
							{
								JSONObject attach = j.getJSONObject("Message_attachment");
								if(attach.has("Media_thumb"))
								{
									chat.mediaThumb = Base64.decode(attach.getString("Media_thumb"), Base64.DEFAULT);
								}
							}
						}
						if(chat.messageType == MessageType.I || chat.messageType == MessageType.A || chat.messageType == MessageType.F || chat.messageType == MessageType.V)
						{
							if(j.has("Message_attachment"))
							{
								JSONObject attach = j.getJSONObject("Message_attachment");
								chat.mediaPath = attach.getString("Media_file");
								chat.mediaName = attach.getString("Media_filename");
								chat.mediaSize = attach.getLong("Media_file_size");
								chat.mediaDuration = attach.getString("Media_file_duration");
								chat.mediaMimeType = attach.getString("Mime_type");
								
								if(attach.has("Media_thumb"))
								{
									chat.mediaThumb = Base64.decode(attach.getString("Media_thumb"), Base64.DEFAULT);
								}
							}
						}
						
						// Own messages: Read_status > 0 gives READ, else Receive_status > 0 gives
						// DELIVERED, else SENT. For example, Read_status 0 and Receive_status 2
						// give DELIVERED. Others' messages are at least DELIVERED. Own I, A, F and
						// V media is marked UPLOADED, others' media DOWNLOAD.
						if(chat.isMyMsg)
						{
							if(json.getInt("Read_status") > 0)
							{
								chat.messageStatus = MessageStatus.READ;
							}
							else if(json.getInt("Receive_status") > 0)
							{
								chat.messageStatus = MessageStatus.DELIVERED;
							}
							else
							{
								chat.messageStatus = MessageStatus.SENT;
							}
							
							if(chat.messageType == MessageType.I || chat.messageType == MessageType.A || chat.messageType == MessageType.F || chat.messageType == MessageType.V)
							{
								chat.mediaMessageStatus = MediaMessageStatus.UPLOADED;	
							}
						}
						else
						{
							if(json.getInt("Read_status") > 0)
							{
								chat.messageStatus = MessageStatus.READ;
							}
							else
							{
								chat.messageStatus = MessageStatus.DELIVERED;
							}	
							
							if(chat.messageType == MessageType.I || chat.messageType == MessageType.A || chat.messageType == MessageType.F || chat.messageType == MessageType.V)
							{
								chat.mediaMessageStatus = MediaMessageStatus.DOWNLOAD;
							}
						}
						
						if(chat.groupMemberCounter > 1)
						{
							BuzzApp.dbSource.newMessage(chat,null);
							
							// Only messages from other members are acknowledged with
							// UpdateMyReceiveStatus.
							if(!chat.sender.equals(userId+""))
							{
								onUpdateReceiveMessage(chat);
							}
						}
					}
					else if(j.has("Error"))
					{
					}
				}
			}
			else if ("AllUnreadMessage".equals(event)  && args.length > 0)
			{
				// When restore_messages is true, RestoreDataActivity is opened once and the flag
				// is cleared at once, so later messages in the same batch do not reopen it.
				// isRestoreDone is set back to true by onRestoreDataDone.
				isLogin = pref.getBoolean("restore_messages", false);
				if(isLogin)
				{
					RestoreDataActivity.isRestoreDone = false;
					Intent intent = new Intent(this, RestoreDataActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					SharedPreferences.Editor editor = pref.edit();
					editor.putBoolean("restore_messages", false);
					editor.commit();
				}
				String resString = args[0].toString();
				String ss = getDecryptString(resString);
			
				JSONArray jMain = new JSONArray(ss);
				if(jMain.length() > 0)
				{
					JSONObject j = jMain.getJSONObject(0);
					
					if(j.getString("Status").equalsIgnoreCase("ok"))
					{
						JSONObject json = j.getJSONObject("Message");
						SingleChat chat = new SingleChat();
						chat.serverID = json.getString("_id");
						chat.groupMemberCounter = json.getInt("Group_count");
						
						// A message already stored under this server id ends the whole handler:
						// there is no acknowledgement and no user lookup.
						if(BuzzApp.dbSource.hasMessage(chat.serverID))
						{
							return;
						}
						
						chat.sender = json.getString("Sender_id");
						if(chat.sender.equalsIgnoreCase(userId+""))
						{
							chat.isMyMsg = true;
						}
						
						// Receiver_id is read only for one-to-one messages; this branch never sets
						// groupId.
						if(chat.groupMemberCounter == 1)
						{
							chat.receiver = json.getString("Receiver_id");
						}
					
						chat.messageType = MessageType.valueOf(json.getString("Message_type"));
						chat.message = json.getString("Message");
						chat.msgTime = Utility.getUniversalTimestamp(json.getString("Message_time"));
						
						if(chat.messageType == MessageType.L)
						{
							String ai = json.getString("Additional_info");
							JSONObject aiJ = new JSONObject(ai);
							chat.placeName = aiJ.getString("Place_name");
							chat.placeAddress = aiJ.getString("Place_address");
							chat.location = aiJ.getString("Place_latlng");
							
							if(j.has("Message_attachment"))
							{
								JSONObject attach = j.getJSONObject("Message_attachment");
								if(attach.has("Media_thumb"))
								{
									chat.mediaThumb = Base64.decode(attach.getString("Media_thumb"), Base64.DEFAULT);
								}
							}	
						}
						
						if(chat.messageType == MessageType.I || chat.messageType == MessageType.A || chat.messageType == MessageType.F || chat.messageType == MessageType.V)
						{
							if(j.has("Message_attachment"))
							{
								JSONObject attach = j.getJSONObject("Message_attachment");
								chat.mediaPath = attach.getString("Media_file");
								chat.mediaName = attach.getString("Media_filename");
								chat.mediaSize = attach.getLong("Media_file_size");
								chat.mediaDuration = attach.getString("Media_file_duration");
								chat.mediaMimeType = attach.getString("Mime_type");
								
								if(attach.has("Media_thumb"))
								{
									chat.mediaThumb = Base64.decode(attach.getString("Media_thumb"), Base64.DEFAULT);
								}
							}
						}
						
						if(chat.isMyMsg)
						{
							if(json.getInt("Read_status") > 0)
							{
								chat.messageStatus = MessageStatus.READ;
							}
							else if(json.getInt("Receive_status") > 0)
							{
								chat.messageStatus = MessageStatus.DELIVERED;
							}
							else
							{
								chat.messageStatus = MessageStatus.SENT;
							}
							
							if(chat.messageType == MessageType.I || chat.messageType == MessageType.A || chat.messageType == MessageType.F || chat.messageType == MessageType.V)
							{
								chat.mediaMessageStatus = MediaMessageStatus.UPLOADED;	
							}
						}
						else
						{
							if(json.getInt("Read_status") > 0)
							{
								chat.messageStatus = MessageStatus.READ;
							}
							else
							{
								chat.messageStatus = MessageStatus.DELIVERED;
							}	
							
							if(chat.messageType == MessageType.I || chat.messageType == MessageType.A || chat.messageType == MessageType.F || chat.messageType == MessageType.V)
							{
								chat.mediaMessageStatus = MediaMessageStatus.DOWNLOAD;
							}
						}
						// The message is filed under the other party: the receiver for own
						// messages, the sender for others. It is acknowledged either way. An
						// unknown party joins userIdList so that all missing profiles are fetched
						// in one request after AllUnreadMessageDone.
						if(chat.isMyMsg)
						{
							BuzzApp.dbSource.newMessage(chat,chat.receiver);
							onUpdateReceiveMessage(chat);
							
							if(!BuzzApp.dbSource.hasUser(chat.receiver) && !userIdList.contains(chat.receiver))
							{
								userIdList.add(chat.receiver);
							}
						}	
						else
						{
							BuzzApp.dbSource.newMessage(chat,chat.sender);
							onUpdateReceiveMessage(chat);
							
							if(!BuzzApp.dbSource.hasUser(chat.sender) && !userIdList.contains(chat.sender))
							{
								userIdList.add(chat.sender);
							}
						}
					}
					else if(j.has("Error"))
					{
					}
				}
			}
			else if ("AllUnreadMessageDone".equals(event))
			{
				Map<String,String> map = new HashMap<String, String>();
				map.put("url","http://chat.example/apis/API2/api_list_groups.php");
				map.put("User_ID", userId+"");		
				new RequestApiController(SocketService.this, map, false, REQUEST_GET_GROUP, "POST", this);
			}
			else if("NotifyUserTyping".equals(event) && args.length > 0)
			{
				String resString = args[0].toString();
				String ss = getDecryptString(resString);
			
				JSONArray jar = new JSONArray(ss);
				if(jar.length() > 0)
				{
					JSONObject json = jar.getJSONObject(0);
					if(json.getString("Receiver_id").equals(userId+""))
					{
						Intent i = new Intent("action_friend_typing");
						i.putExtra("Sender_id", json.getString("Sender_id"));
						sendBroadcast(i);
					}
				}
			}
			else if("UpdateMyReceiveStatusDone".equals(event) && args.length > 0)
			{
				String resString = args[0].toString();
				if(!resString.isEmpty())
				{
					String ss = getDecryptString(resString);
					onUpdateMsgDelieverRead(ss, MessageStatus.DELIVERED);	
				}	
			}
			else if("UpdateMyReadStatusDone".equals(event) && args.length > 0)
			{
				String resString = args[0].toString();
				
				if(!resString.isEmpty())
				{
					String ss = getDecryptString(resString);
					onUpdateMsgDelieverRead(ss, MessageStatus.READ);
				}
			}
			else if("RoomMessageReceive".equals(event) && args.length > 0)
			{			
				String resString = args[0].toString();
				String ss = getDecryptString(resString);
				
				JSONArray jMain = new JSONArray(ss);
				if(jMain.length() > 0)
				{
					JSONObject json = jMain.getJSONObject(0);
					SingleChat chat = new SingleChat();
					chat.isChatRoom = true;
					chat.groupMemberCounter = json.getInt("Group_count");
					chat.sender = json.getString("Sender_id");
					if(chat.groupMemberCounter == 1)
					{
						chat.receiver = json.getString("Receiver_id");
					}
					else
					{
						chat.groupId = json.getLong("Receiver_id");
					}
					chat.messageType = MessageType.valueOf(json.getString("Message_type"));
					if(chat.sender.equals(userId+""))
					{
						chat.id = json.getLong("Local_db_msg_id");
						chat.messageStatus = MessageStatus.SENT;
						
						if(chat.messageType == MessageType.I || chat.messageType == MessageType.V || chat.messageType == MessageType.A || chat.messageType == MessageType.F)
						{
							chat.mediaMessageStatus = MediaMessageStatus.UPLOADED;
						}
						
						if(chat.groupMemberCounter == 1)
						{
							// ChatActivity.friendID and GroupChatActivity.groupID hold the open
							// conversation, so the broadcast is sent only when the matching screen
							// is showing.
							if(chat.sender.equals(userId+"") && chat.receiver.equals(ChatActivity.friendID))
							{
								Intent intent = new Intent("action_message_chat_read");
								intent.putExtra("chatId", chat.id);
								sendBroadcast(intent);	
							}
						}
						else
						{
							if(chat.sender.equals(userId+"") && GroupChatActivity.groupID.equals(""+chat.groupId))
							{
								Intent intent = new Intent("action_message_chat_read");
								intent.putExtra("chatId", chat.id);
								sendBroadcast(intent);	
							}
						}
					}
					else
					{
						if(!BuzzApp.dbSource.hasUser(chat.sender))
						{
							onAddNewUser(chat, json, false);
						}
						else
						{
							onReceiveMsg(chat, json);
						}	
					}
				}
			}
			else if("Receive".equals(event) && args.length > 0)
			{			
				String resString = args[0].toString();
				String ss = getDecryptString(resString);
				
				JSONArray jMain = new JSONArray(ss);
				if(jMain.length() > 0)
				{
					JSONObject json = jMain.getJSONObject(0);
					SingleChat chat = new SingleChat();
					chat.groupMemberCounter = json.getInt("Group_count");
					
					chat.serverID = json.getString("Message_id");
					chat.sender = json.getString("Sender_id");
					if(chat.groupMemberCounter == 1)
					{
						chat.receiver = json.getString("Receiver_id");
					}
					else
					{
						chat.groupId = json.getLong("Receiver_id");
						// Group messages get this user as receiver, so the ChatActivity test in
						// onReceiveMsg can compare non-null strings.
						chat.receiver = userId+"";
					}
					chat.messageType = MessageType.valueOf(json.getString("Message_type"));
					if(chat.sender.equals(userId+""))
					{
						chat.id = json.getLong("Local_db_msg_id");
						chat.messageStatus = MessageStatus.SENT;
						
						if(chat.messageType == MessageType.I || chat.messageType == MessageType.V || chat.messageType == MessageType.A || chat.messageType == MessageType.F)
						{
							chat.mediaMessageStatus = MediaMessageStatus.UPLOADED;
						}
						BuzzApp.dbSource.updateMessageReceive(chat);
						
						if(chat.groupMemberCounter == 1)
						{
							if(chat.sender.equals(userId+"") && chat.receiver.equals(ChatActivity.friendID))
							{
								Intent intent = new Intent("action_message_chat_read");
								intent.putExtra("chatId", chat.id);
								sendBroadcast(intent);	
							}
						}
						else
						{
							if(chat.sender.equals(userId+"") && GroupChatActivity.groupID.equals(""+chat.groupId))
							{
								Intent intent = new Intent("action_message_chat_read");
								intent.putExtra("chatId", chat.id);
								sendBroadcast(intent);	
							}
						}
					}
					else
					{
						if(!BuzzApp.dbSource.hasUser(chat.sender))
						{
							onAddNewUser(chat, json, false);
						}
						else
						{
							onReceiveMsg(chat, json);
						}	
					}
				}
			}
			else if("VideoDataReceiver".equals(event) && args.length > 0)
			{
				if ("VideoDataReceiver".equals(event))
				{
						String resString = args[0].toString();
						String ss = getDecryptString(resString);
					
						JSONArray jar = new JSONArray(ss);
						if(jar.length()>0)
						{				
							JSONObject json = jar.getJSONObject(0);
							if(!json.getString("Sender_id").equals(userId+""))
							{
								if(videoCallListener!=null)
								{
									int roation = json.getInt("Rotation");
									byte[] data = Base64.decode(json.getString("Call_video"), Base64.DEFAULT);
									videoCallListener.onVideoDataPlay(data,roation);
								}
							}
						}
				} 
				else 
				{
					String resString = args[0].toString();
					JSONArray jar = new JSONArray(resString);
					if(jar.length()>0)
					{
						JSONObject json = jar.getJSONObject(0);
						if(json.getString("Receiver_id").equals(userId+""))
						{
							if(!json.getString("Sender_id").equals(userId+""))
							{
								if(audioCallListener!=null)
								{
									Base64.decode(json.getString("Call_audio"), Base64.DEFAULT);
								}
							}
						}
					}
				}
			}
			else if("AudioDataReceiver".equalsIgnoreCase(event) && args.length > 0)
			{
				String resString = args[0].toString();
				JSONArray jar = new JSONArray(resString);
				if(jar.length()>0)
				{
					JSONObject json = jar.getJSONObject(0);
					if(json.getString("Receiver_id").equals(userId+""))
					{
						if(!json.getString("Sender_id").equals(userId+""))
						{
							if(audioCallListener!=null)
							{
								Base64.decode(json.getString("Call_audio"), Base64.DEFAULT);
							}
						}
					}
				}
			}
			else if("AudioCallingReceiver".equals(event) && args.length > 0)
			{
				String resString = args[0].toString();
				String ss = getDecryptString(resString);
				
				JSONArray jar = new JSONArray(ss);
				if(jar.length()>0)
				{
					JSONObject json = jar.getJSONObject(0);
					if(!json.getString("Sender_id").equals(userId+""))
					{
						if(json.getString("Status").equalsIgnoreCase("Start"))
						{
							Intent i = new Intent(this,CallReceiver.class);
							i.putExtra("Sender_id", json.getString("Sender_id"));
							i.putExtra("Status", json.getString("Status"));
							i.putExtra("Ip", json.getString("Ip"));
							i.putExtra("Port", json.getString("Port"));
							i.putExtra("isVideoCalling", false);
							
							sendBroadcast(i);
						}
						else if(json.getString("Status").equalsIgnoreCase("Missed"))
						{
							Intent i = new Intent(this,CallReceiver.class);
							i.putExtra("Sender_id", json.getString("Sender_id"));
							i.putExtra("Status", json.getString("Status"));
							i.putExtra("Ip", json.getString("Ip"));
							i.putExtra("Port", json.getString("Port"));
							i.putExtra("isVideoCalling", false);
							
							sendBroadcast(i);
						}
						else if(json.getString("Status").equalsIgnoreCase("Decline") || json.getString("Status").equalsIgnoreCase("Accept"))
						{
							MakeCallActivity mca = MakeCallActivity.getInstance();
							if(mca!=null)
							{
								if(json.getString("Status").equalsIgnoreCase("Decline")){
								mca.setCallStatus(MakeCallActivity.CALL_STATUS_DECLINE,json.getString("Ip"),json.getString("Port"));
								}
								else if(json.getString("Status").equalsIgnoreCase("Accept")){
									mca.setCallStatus(MakeCallActivity.CALL_STATUS_ACCEPT,json.getString("Ip"),json.getString("Port"));
								}	
							}
						}
						else if(json.getString("Status").equalsIgnoreCase("End"))
						{
							MakeCallActivity mca = MakeCallActivity.getInstance();
							if(mca!=null)mca.setCallStatus(MakeCallActivity.CALL_STATUS_END,json.getString("Ip"),json.getString("Port"));
							
							ReceiveCallActivity rca = ReceiveCallActivity.getInstance();
							if(rca!=null)rca.closeScreen();
						}
						
						// Busy is tested in a separate if after the chain, so it is handled even
						// though no earlier branch matched it.
						if(json.getString("Status").equalsIgnoreCase("Busy"))
						{
							MakeCallActivity mca = MakeCallActivity.getInstance();
							if(mca!=null)mca.setBustButton(json.getString("Sender_id"));
						}
					}
				}
			}else if("VideoCallingReceiver".equals(event) && args.length > 0)
			{
				String resString = args[0].toString();
				String ss = getDecryptString(resString);
				
				JSONArray jar = new JSONArray(ss);
				if(jar.length()>0)
				{
					JSONObject json = jar.getJSONObject(0);
					if(!json.getString("Sender_id").equals(userId+""))
					{
						if(json.getString("Status").equalsIgnoreCase("Start"))
						{
							Intent i = new Intent(this,CallReceiver.class);
							i.putExtra("Sender_id", json.getString("Sender_id"));
							i.putExtra("Status", json.getString("Status"));
							i.putExtra("isVideoCalling", true);
							sendBroadcast(i);
						}
						else if(json.getString("Status").equalsIgnoreCase("Missed"))
						{
							Intent i = new Intent(this,CallReceiver.class);
							i.putExtra("Sender_id", json.getString("Sender_id"));
							i.putExtra("Status", json.getString("Status"));
							i.putExtra("isVideoCalling", true);
							sendBroadcast(i);
						}
					
						else if(json.getString("Status").equalsIgnoreCase("Decline") || json.getString("Status").equalsIgnoreCase("Accept"))
						{
							MakeVideoCallActivity mca = MakeVideoCallActivity.getInstance();
							if(mca!=null)
							{
								if(json.getString("Status").equalsIgnoreCase("Decline")){
								mca.setCallStatus(MakeVideoCallActivity.CALL_STATUS_DECLINE);
								}
								else if(json.getString("Status").equalsIgnoreCase("Accept")){
									mca.setCallStatus(MakeVideoCallActivity.CALL_STATUS_ACCEPT);
								}	
							}
						}
						else if(json.getString("Status").equalsIgnoreCase("End"))
						{
							MakeVideoCallActivity mca = MakeVideoCallActivity.getInstance();
							if(mca!=null)mca.setCallStatus(MakeVideoCallActivity.CALL_STATUS_END);
							
							ReceiveVideoCallActivity rca = ReceiveVideoCallActivity.getInstance();
							if(rca!=null)rca.closeScreen();
						}
						if(json.getString("Status").equalsIgnoreCase("Busy"))
						{
							MakeVideoCallActivity mca = MakeVideoCallActivity.getInstance();
							if(mca!=null)mca.setBustButton(json.getString("Sender_id"));
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Applies a delivered or read acknowledgement to the local row. Only acknowledgements for
	 * messages this user sent change the database. A returned row id above 0 is broadcast with the
	 * status ordinal, and receiverId is added only when that conversation is not the open one.
	 * action_chat_new_msg_receive is sent for every non-empty reply.
	 */
	private void onUpdateMsgDelieverRead(String ss,MessageStatus messageStatus) throws JSONException {
		JSONArray jArr = new JSONArray(ss);
		if(jArr.length() > 0)
		{
			JSONObject j = jArr.getJSONObject(0);
			SingleChat chat = new SingleChat();
			chat.serverID = j.getString("Message_id");
			chat.sender = j.getString("Sender_id");
			chat.groupMemberCounter = j.getInt("Group_count");
			if(chat.groupMemberCounter > 1)
			{
				chat.receiver = "0";
				chat.groupId = j.getLong("Receiver_id");
			}
			else
			{
				chat.receiver = j.getString("Receiver_id");
			}
			
			chat.messageStatus = messageStatus;
			// Sender_id is read as a number here. A non-numeric value throws JSONException to
			// onEventCall, which drops the acknowledgement.
			if(j.getLong("Sender_id") == userId)
			{
				// Group acknowledgements carry receiver "0", which is non-empty, so they also
				// reach the database update.
				if(!chat.receiver.isEmpty())
				{
					chat.id = BuzzApp.dbSource.updateMessageDeliveredRead(chat);
					if(chat.sender.equals(userId+""))
					{
						if(chat.id > 0)
						{
							Intent intent = new Intent("action_message_chat_read");
							intent.putExtra("chatId", chat.id);
							intent.putExtra("messageStatus", chat.messageStatus.ordinal());
							if(!chat.receiver.equals(ChatActivity.friendID))
							{
								intent.putExtra("receiverId", chat.receiver);
							}							
							sendBroadcast(intent);	
						}
					}
				}
			}
			Intent i = new Intent("action_chat_new_msg_receive");
			sendBroadcast(i);
		}
	}
	
	private void showAlert(String string) {
		Intent i = new Intent("tempfilter");
		i.putExtra("string", string);
	}
	
	/**
	 * The friend goes in Sender_id and this user in Receiver_id, the same arrangement that
	 * getLastseen and onFriendRequestAccept use.
	 */
	public void createRoom(long friendId)
	{
		try {
			JSONObject json = new JSONObject();
			json.put("Receiver_id", userId);
			json.put("User_id", userId);
			json.put("Sender_id", friendId);
			
			onSocketEmit("CreateRoom",getEncryptString(json.toString()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Acknowledges receipt to the server. Receiver_id is the receiver for one-to-one chats and the
	 * group id otherwise, and Group_count tells the server which case it is. The server's
	 * UpdateMyReceiveStatusDone reply is handled by onUpdateMsgDelieverRead.
	 */
	private void onUpdateReceiveMessage(SingleChat chatMsg) throws Exception 
	{
		JSONObject json = new JSONObject();
		json.put("Message_read_id", chatMsg.serverID);
		if(chatMsg.groupMemberCounter == 1)
		{
			json.put("Receiver_id", chatMsg.receiver);
		}
		else
		{
			json.put("Receiver_id", chatMsg.groupId+"");
		}
		json.put("Sender_id", chatMsg.sender);
		json.put("User_id", userId);
		json.put("Group_count", chatMsg.groupMemberCounter+"");
		
		String s = getEncryptString(json.toString());
		onSocketEmit("UpdateMyReceiveStatus",s);
	}

	/**
	 * Builds the same body as onUpdateReceiveMessage but emits UpdateMyReadStatus, whose reply
	 * becomes a READ update through onUpdateMsgDelieverRead.
	 */
	public void onUpdateReadMessage(SingleChat chatMsg) throws Exception
	{
		JSONObject json = new JSONObject();
		json.put("Message_read_id", chatMsg.serverID);
		if(chatMsg.groupMemberCounter == 1)
		{
			json.put("Receiver_id", chatMsg.receiver);
		}
		else
		{
			json.put("Receiver_id", chatMsg.groupId+"");
		}
		json.put("Sender_id", chatMsg.sender);
		json.put("User_id", userId);
		json.put("Group_count", chatMsg.groupMemberCounter+"");
		
		String s = getEncryptString(json.toString());
		onSocketEmit("UpdateMyReadStatus",s);
	}
/**
 * Typing notices are always one-to-one, so Group_count is fixed at "1".
 */
public void onUpdateUserTyping(String freindId) throws Exception{
	JSONObject json = new JSONObject();
	
	json.put("Receiver_id", freindId);
	json.put("Sender_id", userId);
	json.put("User_id", userId);
	json.put("Group_count", "1");
	String s = getEncryptString(json.toString());
	onSocketEmit("NotifyUser", s);
}
/**
 * The MakeCallActivity status code maps to the word that AudioCallingReceiver matches on the far
 * side; an unknown code leaves Status out. Ip and Port are trimmed, so a null ip or port throws
 * NullPointerException to the caller.
 */
public void onMakeCall(String freindId,int status,String ip,String port) throws Exception{
	JSONObject json = new JSONObject();
	
	json.put("Receiver_id", freindId);
	json.put("Sender_id", userId);
	json.put("User_id", userId);
	json.put("Ip",ip.trim());
	json.put("Port",port.trim());
	switch (status) {
	case MakeCallActivity.CALL_STATUS_START:json.put("Status", "Start");break;
	case MakeCallActivity.CALL_STATUS_CALLING:json.put("Status", "Calling");break;
	case MakeCallActivity.CALL_STATUS_MISSED:json.put("Status", "Missed");break;
	case MakeCallActivity.CALL_STATUS_ACCEPT:json.put("Status", "Accept");break;
	case MakeCallActivity.CALL_STATUS_DECLINE:json.put("Status", "Decline");break;
	case MakeCallActivity.CALL_STATUS_END:json.put("Status", "End");break;
	case MakeCallActivity.CALL_STATUS_BUSY:json.put("Status", "Busy");break;
	}
	String s = getEncryptString(json.toString());
	onSocketEmit("AudioCalling", s);
}
/**
 * Same mapping as onMakeCall using MakeVideoCallActivity codes, with no Ip or Port in the body.
 */
public void onMakeVideoCall(String freindId,int status) throws Exception{
	JSONObject json = new JSONObject();
	
	json.put("Receiver_id", freindId);
	json.put("Sender_id", userId);
	json.put("User_id", userId);
	
	switch (status) {
	case MakeVideoCallActivity.CALL_STATUS_START:json.put("Status", "Start");break;
	case MakeVideoCallActivity.CALL_STATUS_CALLING:json.put("Status", "Calling");break;
	case MakeVideoCallActivity.CALL_STATUS_MISSED:json.put("Status", "Missed");break;
	case MakeVideoCallActivity.CALL_STATUS_ACCEPT:json.put("Status", "Accept");break;
	case MakeVideoCallActivity.CALL_STATUS_DECLINE:json.put("Status", "Decline");break;
	case MakeVideoCallActivity.CALL_STATUS_END:json.put("Status", "End");break;
	case MakeVideoCallActivity.CALL_STATUS_BUSY:json.put("Status", "Busy");break;
	}
	String s = getEncryptString(json.toString());
	onSocketEmit("VideoCalling", s);
}
/**
 * Sends audio as plain JSON through onSocketEmit, skipping getEncryptString. Base64 encodes all of
 * buf, and len travels separately as Audio_size.
 */
public void sendAudioCallPackets(byte[] buf,String freindId,int len) throws Exception
{
	JSONObject json = new JSONObject();
	json.put("Receiver_id", freindId);
	json.put("Sender_id", userId);
	json.put("User_id", userId);
	json.put("Audio_size", len);
	json.put("Call_audio",Base64.encodeToString(buf, Base64.DEFAULT));
	onSocketEmit("AudioData", json.toString());
}

/**
 * Rotation is sent as a string. The receiver's getInt still reads it, because org.json converts
 * numeric strings, so "90" arrives as 90.
 */
public void sendVideoCallPackets(byte[] buf,String freindId,String roation) throws Exception
{
	JSONObject json = new JSONObject();
	json.put("Receiver_id", freindId);
	json.put("Sender_id", userId);
	json.put("User_id", userId);
	json.put("Rotation", roation);
	json.put("Call_video",Base64.encodeToString(buf, Base64.DEFAULT));
	onSocketEmit("VideoData", json.toString());
}
	
	/**
	 * Fetches an unknown sender's profile with a blocking HTTP POST on the calling socket thread.
	 * It adds the user if the user is new and is not this user, then stores the message through
	 * onReceiveMsg. A non-200 response, a status other than ok, or an empty users array leaves the
	 * message unstored.
	 */
	private void onAddNewUser(SingleChat chat, JSONObject json, boolean isBackup) throws Exception 
	{		
		Map<String,String> map = new HashMap<String, String>();
		map.put("url","http://chat.example/apis/API2/api_list_user.php");
		map.put("User_ID", userId+"");
		map.put("Receiver_User_ID", chat.sender);
		
		URL url = new URL("http://chat.example/apis/API2/api_list_user.php");
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		String postParameters = RequestApiController.createQueryStringForParameters(map);
		
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setRequestMethod("POST");
		// Fixed-length mode needs the exact byte count. getBytes() and PrintWriter both use the
		// platform default charset, so the declared and written lengths agree.
		conn.setFixedLengthStreamingMode(postParameters.getBytes().length);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");		

		PrintWriter out = new PrintWriter(conn.getOutputStream());
		out.print(postParameters);
		// Closing the writer completes the request body; only after that does getResponseCode send
		// the request and read the reply.
		out.close();		

		if(conn.getResponseCode() != 200)
		{
			RequestApiController.getContent(conn.getErrorStream());
		}
		else
		{
			String jsonData = RequestApiController.getContent(conn.getInputStream());
			JSONObject resjson = new JSONObject(jsonData);
			if(resjson.getString("status").equalsIgnoreCase("ok"))
			{
				JSONArray jar = resjson.getJSONArray("users");
				if(jar.length() > 0)
				{
					Users user = BuzzUtils.jsonToUser(jar.getJSONObject(0));
					if(!BuzzApp.dbSource.hasUser(user._ID+"") && user._ID !=userId)
					{
						// The id returned by addUser replaces the parsed id on the in-memory user.
						user._ID = (int) BuzzApp.dbSource.addUser(user);
					}
					
					if(!chat.isMyMsg)
					{
						onReceiveMsg(chat, json);
					}
				}
			}
		}
	}

	/**
	 * Builds the outgoing message body. Group messages carry their member count and group id;
	 * one-to-one messages carry count 1 and the receiver. Local_db_msg_id lets the Receive echo
	 * find this row again. Any exception, such as a null mediaThumb for L, is printed and nothing
	 * is sent.
	 */
	public void sendMessage(SingleChat chat) {
		try {
			JSONObject json = new JSONObject();
			
			// groupId > 0 alone decides between group and one-to-one; groupMemberCounter is not
			// consulted for this choice.
			if(chat.groupId > 0)
			{
				json.put("Group_count", chat.groupMemberCounter+"");
				json.put("Receiver_id", chat.groupId+"");
			}
			else
			{
				json.put("Group_count", "1");
				json.put("Receiver_id", chat.receiver);
			}
			json.put("Local_db_msg_id",chat.id+"");
			json.put("User_id", userId);
			json.put("Sender_id", chat.sender);
			
			String msg = chat.message;
			json.put("Message",msg);
			
			json.put("Message_type", chat.messageType.name());
			
			String s;
			if(chat.messageType == MessageType.L)
			{	
				JSONObject aiJ = new JSONObject();
				aiJ.put("Place_name", chat.placeName);
				aiJ.put("Place_address", chat.placeAddress);
				aiJ.put("Place_latlng", chat.location);
				json.put("Additional_info", aiJ);
				
				
				s = Base64.encodeToString(chat.mediaThumb, Base64.DEFAULT);
				json.put("Media_thumb", s);
				
				// L messages fill the media keys with empty strings.
				json.put("Mime_type", "");
				json.put("Media_filename", "");
				json.put("Media_file_size", "");
				json.put("Media_file", "");
				json.put("Media_file_duration", "");
			}
			else if(chat.messageType == MessageType.I)
			{
				json.put("Additional_info", "");
				json.put("Media_file_extension",".jpg");
			}
			else if(chat.messageType == MessageType.A)
			{
				json.put("Additional_info", "");
				json.put("Media_file_extension",".mp3");
			}
			else if(chat.messageType == MessageType.V)
			{			
				json.put("Additional_info", "");
				
				// The extension is taken from the last dot onward, so "clip.mp4" gives ".mp4". A
				// name without a dot makes substring(-1) throw, and the message is not sent.
				String ext = chat.mediaName.substring(chat.mediaName.lastIndexOf("."));
				json.put("Media_file_extension",ext);
			}
			else if(chat.messageType == MessageType.F)
			{			
				json.put("Additional_info", "");
				
				String ext = chat.mediaName.substring(chat.mediaName.lastIndexOf("."));
				json.put("Media_file_extension",ext);
			}
			
			if(chat.messageType == MessageType.A || chat.messageType == MessageType.I || chat.messageType == MessageType.V || chat.messageType == MessageType.F)
			{	
				json.put("Mime_type", chat.mediaMimeType);
				json.put("Media_filename", chat.mediaName);
				json.put("Media_file_size", chat.mediaSize);
				json.put("Media_file", chat.mediaTempPath);
				json.put("Media_thumb", "");
				json.put("Media_file_duration", "");
	
				if(chat.messageType == MessageType.A || chat.messageType == MessageType.V)
				{
					json.put("Media_file_duration", chat.mediaDuration);
				}
				
				if(chat.messageType == MessageType.I || chat.messageType == MessageType.V)
				{
					s = Base64.encodeToString(chat.mediaThumb, Base64.DEFAULT);
					json.put("Media_thumb", s);
				}	
			}
			
			s = getEncryptString(json.toString());
			if(chat.isChatRoom)
			{
				onSocketEmit("RoomMessage", s);	
			}
			else
			{
				onSocketEmit("Message",s);
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Completes a partly built chat from the raw payload, stores it, acknowledges receipt and
	 * notifies screens. A key missing for the type, for example Media_thumb for I, throws before
	 * anything is stored. The database id from newMessage is put on the chat. Groups pass null as
	 * the conversation key, and one-to-one messages pass the sender.
	 */
	private void onReceiveMsg(SingleChat chat, JSONObject json) throws Exception 
	{
		chat.message = json.getString("Message");
		
		if(chat.messageType == MessageType.L)
		{
			String ai = json.getString("Additional_info");
			JSONObject aiJ = new JSONObject(ai);
			chat.placeName = aiJ.getString("Place_name");
			chat.placeAddress = aiJ.getString("Place_address");
			chat.location = aiJ.getString("Place_latlng");
			
			chat.mediaThumb = Base64.decode(json.getString("Media_thumb"),Base64.DEFAULT);
		}
		
		if(chat.messageType == MessageType.A || chat.messageType == MessageType.I || chat.messageType == MessageType.V || chat.messageType == MessageType.F)
		{
			chat.mediaMimeType = json.getString("Mime_type");
			chat.mediaPath = json.getString("Media_file");
			chat.mediaName = json.getString("Media_filename");
			chat.mediaSize = json.getLong("Media_file_size");	
					
			if(chat.messageType == MessageType.I|| chat.messageType == MessageType.V)
			{
				chat.mediaThumb = Base64.decode(json.getString("Media_thumb"),Base64.DEFAULT);
			}
			
			if(chat.messageType == MessageType.A || chat.messageType == MessageType.V)
			{
				chat.mediaDuration = json.getString("Media_file_duration");	
			}
			chat.mediaMessageStatus = MediaMessageStatus.DOWNLOAD;
		}
		
		chat.messageStatus = MessageStatus.DELIVERED;
		chat.msgTime = Utility.getUniversalTimestamp(json.getString("Message_time"));
		
		if(chat.groupMemberCounter > 1)
		{
			chat.id = BuzzApp.dbSource.newMessage(chat,null);
		}
		else
		{
			chat.id = BuzzApp.dbSource.newMessage(chat,chat.sender);
		}
		
		onUpdateReceiveMessage(chat);
		
		Intent intent = new Intent();
		// && binds tighter than ||. The single-message broadcast fires when this user is the
		// receiver and that sender's chat is open, or when the open group or room id equals
		// groupId. Example: friendID "7", sender "7", receiver this user. Otherwise a list refresh
		// is sent only if a recent-chat list is showing.
		if(chat.receiver.equals(userId+"") && chat.sender.equals(ChatActivity.friendID) || GroupChatActivity.groupID.equals(""+chat.groupId) || ChatRoomActivity.roomId.equals(""+chat.groupId))
		{
			intent.setAction("action_chat_single_msg_receive");
			intent.putExtra("msg_id", chat.id);
			if(chat.isChatRoom)
			{
				intent.putExtra("chat", chat);
			}
			
			sendBroadcast(intent);
		}
		else if(ChatListActivity.isRecentChat || GroupRecentChatActivity.isRecentChat)
		{
			Intent i = new Intent("action_chat_new_msg_receive");
			sendBroadcast(i);
		}		
	}

	/**
	 * The same body serves both join and leave; only the event name differs.
	 */
	public void onJoinRoom(boolean isJoin, String roomId) throws Exception 
	{
		JSONObject json = new JSONObject();
		json.put("User_id", userId+"");
		json.put("Sender_id", userId+"");
		json.put("Receiver_id", roomId);
		String ss = getEncryptString(json.toString());
		
		if(isJoin)
		{
			onSocketEmit("JoinRoom",ss);	
		}
		else
		{
			onSocketEmit("LeaveRoom",ss);
		}
	}

	/**
	 * isOnline is sent as the text "true" or "false". It is first called from MyDataStoreInServer,
	 * after is_socket_connect has been set.
	 */
	public void setLastSeen(boolean isOnline) throws Exception {
		JSONObject json = new JSONObject();
		json.put("User_id", userId+"");
		json.put("Sender_id", userId+"");
		json.put("isOnline", isOnline+"");
		String ss = getEncryptString(json.toString());
		
		onSocketEmit("SetLastSeen",ss);	
	}
	
	/**
	 * The server answers with GetLastSeenResp, handled together with SetLastSeenResp in
	 * onEventCall.
	 */
	public void getLastseen(String friendID) throws Exception 
	{
		JSONObject json = new JSONObject();
		json.put("User_id", userId+"");
		json.put("Receiver_id", userId+"");
		json.put("Sender_id", friendID);
		String s = getEncryptString(json.toString());
		
		onSocketEmit("GetLastSeen",s);	
	}

	/**
	 * Both variants send this user as sender. Only SendFriendRequest carries Invite_Text. Replies
	 * come back as SendFriendRequestResp or CancelFriendRequestResp.
	 */
	public void onFriendRequest(String friendID, String body, boolean isCancelReq) throws Exception 
	{
		if(isCancelReq)
		{
			JSONObject json = new JSONObject();
			json.put("User_id", userId+"");
			json.put("Receiver_id", friendID);
			json.put("Sender_id", userId+"");
			String ss = getEncryptString(json.toString());
			
			onSocketEmit("CancelFriendRequest",ss);	
		}
		else
		{
			JSONObject json = new JSONObject();
			json.put("User_id", userId+"");
			json.put("Receiver_id", friendID);
			json.put("Sender_id", userId+"");
			json.put("Invite_Text",body);
			String ss = getEncryptString(json.toString());
			
			onSocketEmit("SendFriendRequest",ss);	
		}		
	}

	/**
	 * type is sent as Invite_status. The AcceptFriendRequestResp handler reads either
	 * capitalisation of that key.
	 */
	public void onFriendRequestAccept(String friendID, String type) throws Exception {
		JSONObject json = new JSONObject();
		json.put("User_id", userId+"");
		json.put("Receiver_id", userId+"");
		json.put("Sender_id", friendID);
		json.put("Invite_status", type);
		
		String ss = getEncryptString(json.toString());
		onSocketEmit("AcceptFriendRequest",ss);	
	}
	
	/**
	 * The only emitting path except ConnectStoreDetail. Nothing is sent until is_socket_connect is
	 * true, and then only while the socket exists and is connected. Otherwise the event is dropped
	 * with a warning log, not queued.
	 */
	private void onSocketEmit(String key, String state)
	{
		boolean isConnected = pref.getBoolean("is_socket_connect", false);
		if(isConnected)
		{
			if(socket != null && socket.isConnected())
			{
				socket.emit(key,state);
			}
			else if(socket == null)
			{
				L.w("Socket is null");
			}
			else if(!socket.isConnected())
			{
				L.w("Socket is not null but not connected");
			}
		}
	}

	/**
	 * socket is nulled only when it was connected, and stopSelf runs either way. onDestroy then
	 * disconnects any socket object still held.
	 */
	public void disconnectSocket() {
		if (socket != null && socket.isConnected())
		{
			socket.disconnect();
			socket = null;		
		}
		stopSelf();
	}
	
	/**
	 * One listener of each kind is kept; a new call replaces the old one, and null stops delivery.
	 */
	public void setAudioCallListener(AudioCallListener audioCallListener) {
		this.audioCallListener = audioCallListener;
	}
	
	public void setVideoCallListener(VideoCallListener videoCallListener) {
		this.videoCallListener = videoCallListener;
	}
	
	public interface AudioCallListener
	{
		public void onAudioDataPlay(byte[] bytes, int size);
	}
	
	/**
	 * VideoDataReceiver calls onVideoDataPlay with the decoded frame and its Rotation.
	 */
	public interface VideoCallListener
	{
		public void onVideoDataPlay(byte[] bytes, int rotation);
	}
	
	/**
	 * Second half of the restore chain. REQUEST_GET_GROUP upserts every group and its members and
	 * collects the group ids for GetGroupMessages. It then fetches details for userIdList or
	 * finishes the restore. REQUEST_GET_USERS adds the unknown users, clears the list and
	 * finishes. A non-ok status or a parse error ends the chain before onRestoreDataDone.
	 */
	@Override
	public void onTaskCompleted(String response, boolean requestLoading, int requestCode) {
		try {			
			JSONObject json = new JSONObject(response);
			if(json.getString("status").equalsIgnoreCase("ok"))
			{
				switch (requestCode) {
				case REQUEST_GET_GROUP:
					JSONArray jarr = json.getJSONArray("Groups");
					JSONArray jGID = new JSONArray();
					for (int i = 0; i < jarr.length(); i++) {
						
						GroupDetails gd = new GroupDetails();
						
						JSONObject jGroup = jarr.getJSONObject(i); 
						
						gd._ID = jGroup.getLong("Group_ID");				
						// Group ids are collected as strings for the Group_ids array.
						jGID.put(gd._ID+"");
						gd.adminUserID = jGroup.getString("Admin_User_ID");
						gd.createdDateTime = jGroup.getString("Created_Date_Time");
						gd.name = jGroup.getString("Title");
						
						if(BuzzApp.dbSource.hasGroup(gd._ID))
						{
							BuzzApp.dbSource.updateGroup(gd);
						}	
						else
						{
							BuzzApp.dbSource.addGroup(gd);
						}
						
						JSONArray mJArr = jGroup.getJSONArray("Members");
						for (int j = 0; j < mJArr.length(); j++) {
							Users u = BuzzUtils.jsonToUser(mJArr.getJSONObject(j));
										
							// Known members are added to the group or updated in it. Unknown
							// members are stored as users first, and the id returned by addUser is
							// used for the membership.
							if(BuzzApp.dbSource.hasUser(u._ID+""))
							{
								if(BuzzApp.dbSource.hasGroupMember(u._ID, gd._ID))
								{
									BuzzApp.dbSource.updateGroupMember(u, gd._ID);
								}
								else
								{
									BuzzApp.dbSource.addGroupMember(u, gd._ID);
								}
							}
							else
							{
								u._ID = (int)BuzzApp.dbSource.addUser(u);
								BuzzApp.dbSource.addGroupMember(u, gd._ID);
							}
						}
					}
					// GetGroupMessages is sent only when at least one group exists, and it reuses
					// serverMsgId as the starting point.
					if(jarr.length() > 0)
					{
						JSONObject jjson = new JSONObject();
						jjson.put("Receiver_id", userId);
						jjson.put("User_id", userId);
						jjson.put("Message_id", serverMsgId);
						jjson.put("Group_ids", jGID);
						
						onSocketEmit("GetGroupMessages", getEncryptString(jjson.toString()));
					}
					
					if(userIdList.size() > 0)
					{
						// For example, ids "12" and "40" become "12,40" in Member_ID.
						String ids = TextUtils.join(",", userIdList);
						Map<String,String> map = new HashMap<String, String>();
						map.put("url","http://chat.example/apis/API2/api_list_users_detail.php");
						map.put("Member_ID", ids);
						map.put("User_ID", userId+"");		
						new RequestApiController(SocketService.this, map, false, REQUEST_GET_USERS, "POST", this);
					}
					else
					{
						onRestoreDataDone();
					}
					break;
				case REQUEST_GET_USERS:
					JSONArray  jarr1 = json.getJSONArray("Members");
					for (int i = 0; i < jarr1.length(); i++) {
						Users u = BuzzUtils.jsonToUser(jarr1.getJSONObject(i));
						if(!BuzzApp.dbSource.hasUser(u._ID+""))
						{
							BuzzApp.dbSource.addUser(u);
						}
					}
					userIdList.clear();
					onRestoreDataDone();
					break;
				default:
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only a temporary for the restore_messages flag in the AllUnreadMessage branch.
	 */
	boolean isLogin;
	/**
	 * Releases RestoreDataActivity: it sets isRestoreDone and broadcasts action_restore_data_done.
	 */
	private void onRestoreDataDone() {
		RestoreDataActivity.isRestoreDone = true;
		Intent intent = new Intent("action_restore_data_done");
		sendBroadcast(intent);	
	}

	/**
	 * HTTP failures are ignored, so a failed group or user request leaves the restore unfinished.
	 */
	@Override
	public void onError(Object status, boolean requestLoading, int requestCode) {
		
	}
	
	/**
	 * Runs on the Timer thread 2500 ms after onError. user_id is checked again, so a sign-out in
	 * the meantime prevents the restart. isReconnected is set on the old instance; the new
	 * instance derives its own flag in onCreate from the static reference.
	 */
	private class RestartServiceTask extends TimerTask
	{
		@Override
		public void run() {
			userId = pref.getInt("user_id", 0);
			if(userId > 0)
			{
				isReconnected = true;
				Intent i = new Intent(SocketService.this, SocketService.class);
				startService(i);
			}
		}		
	}
	
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat fileSDF = new SimpleDateFormat("yyyy-MM-dd_hh-mm-ss");
	List<SingleChat>chatList=new ArrayList<SingleChat>();
	
}
