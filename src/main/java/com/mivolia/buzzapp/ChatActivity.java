/*
 * Runs a one-to-one chat screen with a single friend: it loads stored messages from
 * BuzzApp.dbSource into chatList, shows them through ConversationListAdapter, and appends new
 * outgoing and incoming messages to the same list. Outgoing messages start in generateMsg, are
 * checked against both block flags in sendMessage, saved to the database, and then either sent
 * over socketService (text, location, forwards) or copied into a sent-media folder and queued on
 * the media upload manager. Broadcast receivers registered in onResume and removed in onPause
 * deliver incoming messages, read receipts, typing and last-seen events, while lastSeenRun polls
 * the friend's last-seen time every 3 seconds. The static friendID, prevFriendID and selectedPath
 * are shared state that several methods read and write, so their order of assignment matters.
 * Block status comes from a server request in GetBlockUserDetail and gates every send and media
 * action.
 */
package com.mivolia.buzzapp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore.Video.Thumbnails;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.emojicon.EmojiconEditText;
import com.emojicon.EmojiconGridFragment;
import com.emojicon.EmojiconsFragment;
import com.emojicon.emoji.Emojicon;
import com.mivolia.buzzapp.adapters.ConversationListAdapter;
import com.mivolia.buzzapp.models.MediaMessageStatus;
import com.mivolia.buzzapp.models.MessageStatus;
import com.mivolia.buzzapp.models.MessageType;
import com.mivolia.buzzapp.models.PickGalleryMediaItem;
import com.mivolia.buzzapp.models.SingleChat;
import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.AlertDialogManager;
import com.mivolia.buzzapp.util.BadgeUtils;
import com.mivolia.buzzapp.util.BuzzAppImageLoader;
import com.mivolia.buzzapp.util.BuzzUtils;
import com.mivolia.buzzapp.util.ChatMediaUploadManager;
import com.mivolia.buzzapp.util.ConnectionDetector;
import com.mivolia.buzzapp.util.DownloadManager;
import com.mivolia.buzzapp.util.RequestApiController;
import com.mivolia.buzzapp.util.UpdateDownloadStatus;
import com.mivolia.buzzapp.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class ChatActivity extends BaseActivity implements
		EmojiconsFragment.OnEmojiconBackspaceClickedListener,
		EmojiconGridFragment.OnEmojiconClickedListener,
		RequestApiController.AsyncTaskCompleteListener,
		ChatMediaUploadManager.OnMediaUploadListener,
		DownloadManager.OnDownloadListener {

	/**
	 * Delay before each posted media send, used both for posting onImageSend, onDocumentSend and
	 * onVideoSend and for chaining the next queued gallery image in sendMessage.
	 */
	private static final int ACTIVITY_RESULT_MEDIA_SEND_DELAY = 200; // millis
	/**
	 * Request codes passed to RequestApiController; onTaskCompleted switches on them to tell the
	 * block toggle response from the block-detail response.
	 */
	private static final int REQUEST_BLOCK_USER = 1122;
	private static final int REQUEST_GET_BLOCK_USER_DETAIL = 1123;

	/**
	 * Shared by lastSeenRun for today and yesterday times; together with toUpperCase it yields
	 * text like "02:05 PM".
	 */
	private static SimpleDateFormat lastSeenSDF = new SimpleDateFormat("hh:mm a");

	/**
	 * Static id of the friend whose chat is shown; onPause empties it and onResume or
	 * onActivityResult restore it from prevFriendID, so it is non-empty only while this screen is
	 * in front or handling a result.
	 */
	public static String friendID = "";
	private ActionBar actionBar;
	private EmojiconEditText messageText;
	private ImageButton btnEmoji;
	private View emojiPickerHolder;
	/**
	 * Output Uri of the camera capture started from the camera menu item; read back when result
	 * 1001 arrives.
	 */
	private Uri captureUri;
	/**
	 * Path of the chosen document or video; written by onActivityResult and onVideoSend and read
	 * later by the F and V branches of sendMessage, so it must be set before those branches run.
	 */
	private String selectedPath;
	private ConversationListAdapter adapter;
	private ListView listView;
	private Bundle extras;
	private ArrayList<SingleChat> forwardList;
	private Users friendUser;
	private Intent intent;
	private Resources res;
	private ProgressDialog pDialog;

	private ConnectionDetector cd;
	private AlertDialogManager noConnDialog;

	/**
	 * Messages checked during multi-select; created in onCreateActionMode, so it is null until the
	 * first selection mode starts.
	 */
	private ArrayList<SingleChat> mCheckedItems;
	private IntentFilter reintServiceFilter = new IntentFilter(
			"action_re-int_service_object");
	/**
	 * Fired when the socket service object is re-created; re-reads the singleton and restarts
	 * last-seen polling once it exists.
	 */
	private BroadcastReceiver reintServiceReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			socketService = SocketService.getInstance();
			if (socketService != null) {
				lastSeenHandler.post(lastSeenRun);
            }
		}
	};
	private IntentFilter friendTypingFilter = new IntentFilter(
			"action_friend_typing");
	/**
	 * Shows the typing label for 3 seconds per event from the open friend; each new event cancels
	 * the pending restore so a steady stream of events keeps the label up.
	 */
	private BroadcastReceiver friendTypingReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String userID = intent.getStringExtra("Sender_id");
			// Events for other users are ignored; while paused friendID is empty, so no sender id
			// can match it.
			if (friendID.equals(userID)) {
				typingHandler.removeCallbacks(typingRun);
				if (txtLastseenView != null) {
					if (txtLastseenView.getVisibility() == View.GONE)
						txtLastseenView.setVisibility(View.VISIBLE);
					txtLastseenView.setText(R.string.typing);
					typingHandler.postDelayed(typingRun, 3000);
				}
			}
		}
	};

	private IntentFilter singleMsgRecFilter = new IntentFilter(
			"action_chat_single_msg_receive");
	/**
	 * Loads the received message by its database row id (0 when the extra is absent) and appends
	 * it through onReceiveMsg; a missing row appends nothing.
	 */
	private BroadcastReceiver receiveChatMsg = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Cursor c = BuzzApp.dbSource.getChatMessages(intent
						.getLongExtra("msg_id", 0));
				if (c.moveToNext()) {
					onReceiveMsg(BuzzApp.dbSource.cursorToSingleChat(c));
				}
				c.close();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
	};

	private IntentFilter singleMsgStatusUpdateFilter = new IntentFilter(
			"action_message_chat_read");
	/**
	 * Refreshes delivery and read state from the database for every message not yet READ, scanning
	 * from the newest entry back to the oldest, then redraws the list once.
	 */
	private BroadcastReceiver receiveChatMsgStatus = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent _intent) {

			for (int i = chatList.size() - 1; i >= 0; i--) {
				SingleChat msg = chatList.get(i);
				if (msg.messageStatus != MessageStatus.READ) {
					Cursor c = BuzzApp.dbSource.getChatMessages(msg.id);
					if (c.moveToNext()) {
						SingleChat sc = BuzzApp.dbSource.cursorToSingleChat(c);
						msg.messageStatus = sc.messageStatus;
						msg.mediaMessageStatus = sc.mediaMessageStatus;
					}
					c.close();
				}
			}
			adapter.notifyDataSetChanged();
		}
	};

	private IntentFilter lastSeenFilter = new IntentFilter(
			"action_update_lastseen");
	/**
	 * Reacts only to the open friend; when the friend's app is reported as not upgraded, polling
	 * stops and a blocking dialog is shown.
	 */
	private BroadcastReceiver lastSeenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String userID = intent
					.getStringExtra("Sender_id");
			if (friendID.equals(userID)) {
				boolean isUserUpgraded = intent.getBooleanExtra(
						"isUserUpgraded", false);
				if (!isUserUpgraded) {
					lastSeenHandler.removeCallbacks(lastSeenRun);
					showNoUpgradeVersion();
				}
			}
		}
	};

	private TextView txtLastseenView;

	/**
	 * Non-cancelable dialog whose only button closes the chat, so the user cannot stay on this
	 * screen.
	 */
	private void showNoUpgradeVersion() {
		String message = String.format(
				getString(R.string.user_no_upgrade_app), friendUser.fullName);
		new AlertDialog.Builder(this).setCancelable(false).setMessage(message)
				.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ChatActivity.this.finish();
					}
				}).create().show();
	}

	private Handler typingHandler = new Handler();
	/**
	 * Restores the last-seen text three seconds after the last typing event; onlinevalue holds
	 * whatever lastSeenRun computed most recently.
	 */
	private Runnable typingRun = new Runnable() {
		@Override
		public void run() {
			if (txtLastseenView != null) {
				if (txtLastseenView.getVisibility() == View.GONE)
					txtLastseenView.setVisibility(View.VISIBLE);
				txtLastseenView.setText(onlinevalue);
			}
		}
	};
	private Handler lastSeenHandler = new Handler();
	/**
	 * Polls the stored last-seen record for friendID and reformats onlinevalue, then reposts
	 * itself every 3000 ms until onPause or lastSeenReceiver removes it.
	 */
	private Runnable lastSeenRun = new Runnable() {
		public void run() {
			Users u = BuzzApp.dbSource.getUserLastSeen(friendID);
			friendUser.lastSeen = u.lastSeen;
			friendUser.isLastSeenOnline = u.isLastSeenOnline;
			// A lastSeen of 0 skips both formatting and updating the label, leaving the label as
			// it was.
			if (friendUser.lastSeen != 0) {
				if (friendUser.isLastSeenOnline) {
					onlinevalue = "Online";
				} else {
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(friendUser.lastSeen);

					Calendar pastDate = Calendar.getInstance();
					// Same calendar year and day of year as now means today, giving the today
					// string, a space and a time such as "09:30 AM".
					if (c.get(Calendar.YEAR) == pastDate.get(Calendar.YEAR)
							&& c.get(Calendar.DAY_OF_YEAR) == pastDate.get(Calendar.DAY_OF_YEAR)) {
						onlinevalue = getString(R.string.last_seen_today_at)
								+ " "
								+ lastSeenSDF.format(c.getTime())
										.toUpperCase();
					} else {
						// pastDate moves back one day from now, so a match here is a timestamp on
						// yesterday's calendar date.
						pastDate.add(Calendar.DAY_OF_MONTH, -1);
						if (c.get(Calendar.YEAR) == pastDate.get(Calendar.YEAR)
								&& c.get(Calendar.DAY_OF_YEAR) == pastDate
										.get(Calendar.DAY_OF_YEAR)) {
							onlinevalue = getString(R.string.last_seen_yesterday_at)
									+ " "
									+ lastSeenSDF.format(c.getTime())
											.toUpperCase();
						} else {
							// Anything older than exactly one day before now gets the full date,
							// e.g. "14/03/2023 08:15 PM"; a timestamp in the future matches no
							// branch and leaves onlinevalue unchanged.
							if (c.getTimeInMillis() < pastDate.getTimeInMillis()) {
								SimpleDateFormat dateSDF = new SimpleDateFormat("dd/MM/yyyy hh:mm a");
								onlinevalue = getString(R.string.last_seen_at)
										+ " "
										+ dateSDF.format(c.getTime())
												.toUpperCase();
							}
						}
					}
				}
				// An empty onlinevalue hides the label instead of showing a blank line under the
				// name.
				if (onlinevalue.isEmpty())
					txtLastseenView.setVisibility(View.GONE);
				else {
					txtLastseenView.setText(onlinevalue);
					txtLastseenView.setVisibility(View.VISIBLE);
					txtLastseenView.setFocusable(true);
				}
			}
			// Reposts unconditionally, so each extra post of lastSeenRun adds another running
			// chain.
			lastSeenHandler.postDelayed(this, 3000);
		}
	};
	/**
	 * Builds the timestamped file name given to re-encoded images copied into sentImageDir.
	 */
	private SimpleDateFormat fileSDF = new SimpleDateFormat(
			"yyyyMMdd_hhmmss_SSS");
	/**
	 * Latest last-seen text, kept so typingRun can restore it after the typing label expires.
	 */
	String onlinevalue = "";

	/**
	 * When true, sendMessage keeps the image path as given instead of re-encoding a copy into
	 * sentImageDir; sendMessage resets it to false after each image.
	 */
	private boolean isCopied;
	/**
	 * Profile image path of the friend, preferring the thumbnail path; also handed to the adapter
	 * for incoming message rows.
	 */
	private String opponentImagePath = "";
	private List<SingleChat> chatList = new ArrayList<SingleChat>();
	/**
	 * Gallery image paths waiting to be sent one at a time; imgRun takes the head and sendMessage
	 * reposts imgRun while entries remain.
	 */
	private List<String> imgList = new ArrayList<String>();

	/**
	 * Holds friendID across a pause; onResume and onActivityResult copy it back, and onNewIntent
	 * clears it so a new friend is not overwritten by the old id.
	 */
	private String prevFriendID = "";

	/**
	 * Sends the trimmed input as a text message; input that is empty after trimming sends nothing.
	 */
	private View.OnClickListener onSendMessageClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			String messageString = messageText.getText().toString().trim();
			if (!messageString.equals("")) {
				SingleChat chatMsg = generateMsg();
				chatMsg.messageType = MessageType.T;
				chatMsg.message = messageString;
				sendMessage(chatMsg);
			}
		}
	};

	Handler imgHandler = new Handler();
	/**
	 * Removes the first queued image path and sends it; the next one is scheduled from sendMessage
	 * after the image is saved and queued.
	 */
	Runnable imgRun = new Runnable() {
		@Override
		public void run() {
			if (imgList.size() > 0) {
				String imgP = new String(imgList.get(0));
				imgList.remove(0);
				onImageSend(imgP);
			}
		}
	};
	ImageView imgProfilePic;
	/**
	 * Runs the delayed profile picture reload created in onTaskCompleted; prun is removed in
	 * onPause.
	 */
	Handler phandler = new Handler();
	Runnable prun;

	private BuzzAppImageLoader imageLoader;

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Sets up loaders and managers before initActivity, which needs the adapter's service
		// object to already carry the new upload and download managers.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conversation);
		BadgeUtils.clearBadge(this);
		res = getResources();
		imageLoader = new BuzzAppImageLoader(getContext());
		imageLoader.isSample = true;
		intent = getIntent();
		cd = new ConnectionDetector(getContext());
		noConnDialog = new AlertDialogManager();
		// Replaces the service's upload and download managers with ones built on this activity,
		// which implements their listener interfaces, so progress callbacks land in the methods
		// further down.
		mService.cmuMgr = new ChatMediaUploadManager(this);
		mService.downloadMgr = new DownloadManager(this);
		initActivity();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Clearing prevFriendID stops the following onResume from restoring the previous friend
		// over the id set by initActivity.
		prevFriendID = "";
		this.intent = intent;
		initActivity();
	}

	/**
	 * Shared by onCreate and onNewIntent: reads the friend from the intent, opens the socket room,
	 * builds the action bar and list, loads history and asks the server for block status.
	 */
	private void initActivity() {
		extras = intent.getExtras();
		if (extras != null) {
			// The friend must arrive as a serialized Users under "friend"; without extras
			// friendUser keeps its previous value.
			friendUser = (Users) extras.getSerializable("friend");
		}
		friendID = "" + friendUser._ID;
		socketService = SocketService.getInstance();
		if (socketService != null) {
			socketService.createRoom(friendUser._ID);
		}
		initActionBar();
		initView();
		initOldConversation();
		// Hidden until lastSeenRun or a typing event has text to show.
		txtLastseenView.setVisibility(View.GONE);
		// The block flags used by every send action are refreshed from the server here; until the
		// reply arrives the values from the intent apply.
		GetBlockUserDetail();
	}

	@Override
	public void onBackPressed() {
		// Back first closes the emoji picker; only a second press leaves the screen, after
		// stopping audio playback in the list.
		if (emojiPickerHolder.getVisibility() == View.VISIBLE) {
			emojiPickerHolder.setVisibility(View.GONE);
			btnEmoji.setImageResource(R.drawable.emoji_btn);
		} else {
			if (adapter != null) {
				adapter.clearCache();
				adapter.stopAudioPlay();
			}
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs in the order resume needs: restore friendID, register receivers, request last seen,
		// load messages stored while away, then start polling.
		Utility.setLanguage(res, pref);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(GcmIntentService.NOTIFICATION_NEWMSG_ID);
		// Restores the id cleared in onPause so receivers and sends target the right friend again.
		if (!prevFriendID.isEmpty())
			friendID = prevFriendID;
		registerReceiver(receiveChatMsg, singleMsgRecFilter);
		registerReceiver(receiveChatMsgStatus, singleMsgStatusUpdateFilter);
		registerReceiver(reintServiceReceiver, reintServiceFilter);
		registerReceiver(friendTypingReceiver, friendTypingFilter);
		registerReceiver(lastSeenReceiver, lastSeenFilter);
		if (socketService != null) {
			try {
				socketService.getLastseen(friendID);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Loads the friend's latest messages while the database call also marks them read.
		Cursor c = BuzzApp.dbSource.getLastChatMsgWithUpdateRead(userId,
				friendID);
		// Positions past the last row so moveToPrevious walks the cursor from its last row back to
		// its first.
		c.moveToPosition(c.getCount());
		while (c.moveToPrevious()) {
			SingleChat sc = BuzzApp.dbSource.cursorToSingleChat(c);
			// A row is appended only if its id is greater than the current tail's id; e.g. with a
			// tail of 40 a row 41 is added and becomes the tail, after which anything not above 41
			// is skipped.
			if(chatList.isEmpty() || sc.id>chatList.get(chatList.size()-1).id)
				chatList.add(sc);
		}
		adapter.notifyDataSetChanged();
		c.close();
		lastSeenHandler.post(lastSeenRun);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the delayed profile picture reload, then parks friendID in prevFriendID so
		// receivers and typing updates see an empty id while paused.
		phandler.removeCallbacks(prun);
		prevFriendID = friendID;
		friendID = "";
		// Unregister calls share one try, so a failure on one receiver skips the remaining ones
		// and the removal of lastSeenRun.
		try {
			unregisterReceiver(receiveChatMsg);
			unregisterReceiver(receiveChatMsgStatus);
			unregisterReceiver(reintServiceReceiver);
			unregisterReceiver(friendTypingReceiver);
			unregisterReceiver(lastSeenReceiver);
			lastSeenHandler.removeCallbacks(lastSeenRun);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (pDialog != null)
			pDialog.dismiss();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt on every prepare so the block item's title tracks the current
		// DidIBlockedHim value.
		menu.clear();
		getMenuInflater().inflate(R.menu.menu_conversation, menu);
		menu.setGroupVisible(R.id.videoGroup, true);
		MenuItem blockMenuItem = menu.findItem(R.id.menu_block);
		blockMenuItem.setVisible(true);
		if (friendUser.DidIBlockedHim)
			blockMenuItem.setTitle(R.string.unblock);
		else
			blockMenuItem.setTitle(R.string.block);
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home: {
			finish();
			break;
		}
		case R.id.menu_block:
			if (!friendUser.DidIBlockedHim)
				onPromptBlock();
			else
				onBlockUser(false);
			break;
		case R.id.menu_clear_conversation:
			promptDeleteChat();
			break;
		case R.id.menu_video_chat:
		case R.id.menu_video_call:
			if (friendUser.DidIBlockedHim)
				onPromptUnblock();
			else if (friendUser.DidHeBlockedMe) {
				String s = String.format(
						getString(R.string.you_have_been_blocked),
						friendUser.fullName);
				Utility.showWarningDialog(getContext(), s);
			} else {
				final Intent intent = new Intent(getContext(),
						MakeCallActivity.class);
				// Both call items share this branch; the intent targets the voice call screen and
				// is switched to the video call screen only for menu_video_call.
				if (item.getItemId() == R.id.menu_video_call)
					intent.setClass(getContext(), MakeVideoCallActivity.class);
				intent.putExtra("friend", friendUser);
				startActivity(intent);
			}
			break;
		case R.id.menu_camera:
			if (friendUser.DidIBlockedHim) {
				onPromptUnblock();
			} else if (friendUser.DidHeBlockedMe) {
				String s = String.format(
						getString(R.string.you_have_been_blocked),
						friendUser.fullName);
				Utility.showWarningDialog(getContext(), s);
			} else {
				// Keeps the capture Uri returned by the camera helper so request 1001 can find the
				// photo.
				captureUri = Utility.openCamera(getContext());
			}
			break;
		case R.id.menu_gallery:
			if (friendUser.DidIBlockedHim)
				onPromptUnblock();
			else if (friendUser.DidHeBlockedMe) {
				String s = String.format(
						getString(R.string.you_have_been_blocked),
						friendUser.fullName);
				Utility.showWarningDialog(getContext(), s);
			} else {
				Utility.chooseMultipeImages(getContext(), 10, false);
			}
			break;
		case R.id.menu_video:
			if (friendUser.DidIBlockedHim)
				onPromptUnblock();
			else if (friendUser.DidHeBlockedMe) {
				String s = String.format(
						getString(R.string.you_have_been_blocked),
						friendUser.fullName);
				Utility.showWarningDialog(getContext(), s);
			} else {
				Utility.openCameraVideo(getContext());
			}
			break;
		case R.id.menu_audio:
			if (friendUser.DidIBlockedHim)
				onPromptUnblock();
			else if (friendUser.DidHeBlockedMe) {
				String s = String.format(
						getString(R.string.you_have_been_blocked),
						friendUser.fullName);
				Utility.showWarningDialog(getContext(), s);
			} else {
				// 1006 is the code that onActivityResult reads back for the recorded audio's path,
				// size and length.
				startActivityForResult(new Intent(getContext(),
						NewRecordAudioActivity.class),
						1006);
			}
			break;
		case R.id.menu_document:
			if (friendUser.DidIBlockedHim) {
				onPromptUnblock();
			} else if (friendUser.DidHeBlockedMe) {
				String s = String.format(
						getString(R.string.you_have_been_blocked),
						friendUser.fullName);
				Utility.showWarningDialog(getContext(), s);
			} else {
				Utility.chooseFile(getContext());
			}
			break;
		case R.id.menu_location: {
			if (friendUser.DidIBlockedHim) {
				onPromptUnblock();
			} else if (friendUser.DidHeBlockedMe) {
				String s = String.format(
						getString(R.string.you_have_been_blocked),
						friendUser.fullName);
				Utility.showWarningDialog(getContext(), s);
			} else {
				// 1008 is the code whose result carries "location" and the optional title and
				// address used by LocationImage.
				final Intent intent = new Intent(getContext(),
						SendLocationActivity.class);
				startActivityForResult(intent,
						1008);
			}
			break;
		}

		default:
			break;
		}
		return true;
	}

	private void initActionBar() {
		actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);

			// Replaces the standard title with a custom view holding back button, profile picture,
			// name and last-seen label.
			View actionBarView = LayoutInflater.from(getContext()).inflate(
					R.layout.conversation_actionbar, null);
			actionBarView.findViewById(R.id.back).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onBackPressed();
						}
					});
			imgProfilePic = (ImageView) actionBarView
					.findViewById(R.id.profile_pic);
			imgProfilePic.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(),
							UserChatInfoActivity.class);
					intent.putExtra("friend", friendUser);
					startActivity(intent);
				}
			});
			// Catches only OutOfMemoryError from decoding the picture; the name and label below
			// are set either way.
			try {
				if (!friendUser.imageThumbPath.isEmpty())
					opponentImagePath = friendUser.imageThumbPath;
				else
					opponentImagePath = friendUser.imagePath;
				if (!opponentImagePath.isEmpty()) {
					BitmapFactory.Options opt = new BitmapFactory.Options();
					// First pass reads only the image bounds so inSampleSize can be chosen to
					// decode at roughly 150 by 150 on the second pass.
					opt.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(imageLoader.getImagePathbyURL(opponentImagePath), opt);
					opt.inSampleSize = Utility.calculateInSampleSize(opt, 150,
							150);
					opt.inJustDecodeBounds = false;
					Bitmap bmp = BitmapFactory.decodeFile(imageLoader.getImagePathbyURL(opponentImagePath), opt);
					imgProfilePic.setImageBitmap(bmp);
				}
			} catch (OutOfMemoryError ex) {
				ex.printStackTrace();
			}
			TextView nameView = (TextView) actionBarView.findViewById(R.id.name);
			nameView.setText(friendUser.fullName);

			txtLastseenView = (TextView) actionBarView
					.findViewById(R.id.lastseen);
			txtLastseenView.setVisibility(View.GONE);
			txtLastseenView.setText("");
			actionBar.setCustomView(actionBarView);
		}
	}

	private void showMessage(String message) {
		new AlertDialog.Builder(getContext()).setTitle(R.string.warning)
				.setMessage(message).setPositiveButton(R.string.ok, null)
				.create().show();
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// onActivityResult runs before onResume, so friendID is restored here for generateMsg to
		// use as receiver.
		if (!prevFriendID.isEmpty())
			friendID = prevFriendID;
		ArrayList<PickGalleryMediaItem> _slist = null;
		PickGalleryMediaItem mediaObj = null;
		switch (requestCode) {
		// Camera result: tells observers of the capture Uri that it changed, then sends the file
		// at its path.
		case 1001:
			if (resultCode == RESULT_OK) {
				getContentResolver().notifyChange(captureUri, null);
				onImageSend(captureUri.getPath());
			}
			break;
		// Multi-pick result: images are queued and sent one by one through imgRun, while each
		// video is sent right away.
		case 1002:
			if (resultCode == RESULT_OK) {
				_slist = new ArrayList<PickGalleryMediaItem>();
				_slist = data.getExtras().getParcelableArrayList(
						"buzzmedialist");
				boolean isImages = false;
				for (PickGalleryMediaItem media : _slist) {
					if (media.isImage) {
						isImages = true;
						imgList.add(media.path);
					} else {
						onVideoSend(media);
					}
				}
				if (isImages)
					imgHandler.post(imgRun);
			}
			break;
		case 1003:
			if (resultCode == RESULT_OK) {
				Uri videoUri = data.getData();
				// A null result from getVideoDetails means the picked video could not be read, so
				// a warning is shown instead of sending.
				mediaObj = Utility.getVideoDetails(getContext(), videoUri);
				if (mediaObj != null)
					onVideoSend(mediaObj);
				else
					showMessage(getString(R.string.unable_video_object_details));
			}
			break;
		case 1004:
			if (resultCode == RESULT_OK) {
				mediaObj = data.getParcelableExtra("buzzmedia");
				onVideoSend(mediaObj);
			}
			break;
		case 1006: {
			if (resultCode == RESULT_OK) {
				// Audio recorder result: path, size in bytes and display length become an audio
				// message.
				String fileName = data.getStringExtra("path");
				long fileSize = data.getExtras().getLong("fileSize");
				String audioLength = data.getStringExtra("audioLength");
				onAudioSend(fileName, fileSize, audioLength);
			}
			break;
		}
		case 1007:
			if (resultCode == RESULT_OK) {
				selectedPath = Utility.onGetPath(getContext(),
						data.getData());
				// An empty path means the picked Uri could not be turned into a file, so nothing
				// is sent.
				if (selectedPath.isEmpty())
					showMessage(getString(R.string.invalid_file_or_file_not_found));
				else
					onDocumentSend();
			}
			break;
		case 1008: {
			if (resultCode == RESULT_OK) {
				Bundle extra = data.getExtras();
				// The static map fetch runs off the main thread; the message is sent from
				// onPostExecute.
				new LocationImage(extra).execute(extra.getString("location"));
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Builds a location message on the main thread, downloads a static map image as its thumbnail
	 * in the background, then sends it whatever the outcome of the download.
	 */
	private class LocationImage extends AsyncTask<String, Void, Void> {
		SingleChat chatMsg;

		/**
		 * Missing title or address fall back to empty strings; "location" is the lat,lng text used
		 * in the map request.
		 */
		public LocationImage(Bundle extra) {
			chatMsg = generateMsg();
			String locationAdd = "", locationTitle = "";
			if (extra.containsKey("location_address")) {
				locationAdd = extra.getString("location_address");
			}
			if (extra.containsKey("location_title")) {
				locationTitle = extra.getString("location_title");
			}
			chatMsg.location = extra.getString("location");
			chatMsg.message = "Location";
			chatMsg.placeName = locationTitle;
			chatMsg.placeAddress = locationAdd;
			chatMsg.messageType = MessageType.L;
		}

		@Override
		protected Void doInBackground(String... params) {
			// The map request centers on the given coordinates with a marker at the same point and
			// asks for a 380x200 JPEG at zoom 12.
			String latlng = params[0];
			String url = "http://maps.googleapis.com/maps/api/staticmap?center="
					+ latlng
					+ "&size=380x200&zoom=12&format=jpeg&markers=" + latlng;
			try {
				URL u = new URL(url);
				HttpURLConnection urlcon = (HttpURLConnection) u
						.openConnection();
				urlcon.connect();
				InputStream input = urlcon.getInputStream();
				byte[] buffer = new byte[4096];
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				int bytesRead = 0;
				while ((bytesRead = input.read(buffer)) != -1) {
					output.write(buffer, 0, bytesRead);
				}
				// On any failure mediaThumb stays unset and the message is still sent without a
				// map image.
				chatMsg.mediaThumb = output.toByteArray();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			sendMessage(chatMsg);
		}

	}

	/**
	 * Asks for confirmation before deleteConversation removes all stored messages with this
	 * friend.
	 */
	private void promptDeleteChat() {
		new AlertDialog.Builder(getContext())
				.setMessage(getString(R.string.prompt_clear_conversation_msg))
				.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								deleteConversation(friendUser);
							}
						}).setNegativeButton(R.string.cancel, null).create()
				.show();

	}

	/**
	 * Wires the list to chatList through the adapter, the send button, the emoji picker toggle and
	 * typing notifications.
	 */
	private void initView() {
		listView = (ListView) this.findViewById(android.R.id.list);
		// Multi-choice modal mode lets a long press start the selection action mode handled by
		// multiChoiceListener.
		listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
		listView.setMultiChoiceModeListener(multiChoiceListener);
		listView.setItemsCanFocus(false);
		registerForContextMenu(listView);
		adapter = new ConversationListAdapter(getContext());
		adapter.setList(chatList);
		adapter.setServiceObj(mService);
		adapter.setOpponentImage(opponentImagePath);
		listView.setAdapter(adapter);

		findViewById(R.id.sendButton).setOnClickListener(
				onSendMessageClickListener);
		btnEmoji = (ImageButton) findViewById(R.id.emoji_picker_btn);
		emojiPickerHolder = findViewById(R.id.emoji_picker_holder);
		btnEmoji.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker and the soft keyboard are shown alternately; the button icon shows
				// which one a tap will bring back.
				if (emojiPickerHolder.getVisibility() == View.GONE) {
					Utility.hideKeyboard(getContext(), messageText);
					emojiPickerHolder.setVisibility(View.VISIBLE);
					btnEmoji.setImageResource(R.drawable.hardware_keyboard);
				} else {
					emojiPickerHolder.setVisibility(View.GONE);
					btnEmoji.setImageResource(R.drawable.emoji_btn);
					Utility.openKeyboard(getContext(), messageText);
					messageText.requestFocus();
				}
			}
		});

		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.emoji_picker_holder,
						EmojiconsFragment.newInstance(false)).commit();

		messageText = (EmojiconEditText) this.findViewById(R.id.messageEdit);
		messageText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (emojiPickerHolder.getVisibility() == View.VISIBLE) {
					emojiPickerHolder.setVisibility(View.GONE);
				}
				scrollMyListViewToBottom();
			}
		});
		messageText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (emojiPickerHolder.getVisibility() == View.VISIBLE) {
					emojiPickerHolder.setVisibility(View.GONE);
				}
				if (hasFocus)
					scrollMyListViewToBottom();
			}
		});
		messageText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every text change sends a typing event, but only while a socket service exists
				// and friendID is set, which excludes the paused state.
				if (socketService != null) {
					try {
						if (friendID != null && !friendID.isEmpty())
							socketService.onUpdateUserTyping(friendID);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Reloads history from the database, tells the server the newest message was read, then sends
	 * any shared text, images or forwarded messages carried by the intent.
	 */
	private void initOldConversation() {
		chatList.clear();
		adapter.notifyDataSetChanged();
		// The returned count of messages newly marked read decides whether a read receipt is sent
		// below.
		int mr = BuzzApp.dbSource.updateChatMessageRead(friendUser._ID);

		Cursor cursor = BuzzApp.dbSource.getChatMessages(friendUser._ID,
				userId);
		while (cursor.moveToNext()) {
			SingleChat chatMsg = BuzzApp.dbSource.cursorToSingleChat(cursor);
			chatList.add(chatMsg);
		}
		cursor.close();
		if (mr > 0) {
			if (chatList.size() > 0 && socketService != null) {
				try {
					socketService.onUpdateReadMessage(chatList.get(chatList
							.size() - 1));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		adapter.notifyDataSetChanged();
		// Jumps to the newest message; with an empty list this passes -1.
		listView.setSelection(chatList.size() - 1);

		String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
		if (sharedText != null && !sharedText.isEmpty()) {
			SingleChat chatMsg = generateMsg();
			chatMsg.messageType = MessageType.T;
			chatMsg.message = sharedText;
			sendMessage(chatMsg);
		}
		Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (imageUri != null) {
			// Files inside this app's data directory are not sent; isCopied keeps the shared
			// file's own path instead of re-encoding it.
			if (!isPrivateAppFile(this, imageUri)) {
				isCopied = true;
				onImageSend(imageUri.getPath());
			}
		} else {
			// Multiple shared files arrive as a Uri list; null entries and app-private files are
			// skipped.
			ArrayList<Uri> imageUris = intent
					.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (imageUris != null) {
				for (Uri imageuri : imageUris) {
					if (imageuri == null || isPrivateAppFile(this, imageuri))
						continue;
					isCopied = true;
					onImageSend(imageuri.getPath());
				}
			}
			// Forwarded messages are sent after one second and only when no single shared file was
			// given.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (extras != null)
						if (extras.containsKey("forward")) {
							forwardList = (ArrayList<SingleChat>) extras
									.getSerializable("forward");
							for (int i = 0; i < forwardList.size(); i++) {
								SingleChat chatMsg = forwardList.get(i);
								// Each forwarded message is reset to a fresh outgoing message to
								// this friend: no group, new local id, no server id, current time
								// and SENDING status.
								chatMsg.groupId = 0;
								chatMsg.groupMemberCounter = 1;
								chatMsg.id = -1;
								chatMsg.serverID = "";
								chatMsg.isMyMsg = true;
								chatMsg.sender = "" + userId;
								chatMsg.receiver = friendID;
								chatMsg.msgTime = System.currentTimeMillis();
								chatMsg.messageStatus = MessageStatus.SENDING;
								sendForwardMessage(chatMsg);
							}
						}
				}
			}, 1000);
		}
	}

	/**
	 * Returns true when the Uri's path resolves, after canonicalizing, to a file inside the app's
	 * data directory; a null path returns false and a path that cannot be resolved counts as
	 * private.
	 */
	static boolean isPrivateAppFile(Context context, Uri uri) {
		String path = uri.getPath();
		if (path == null)
			return false;
		try {
			File dataDir = new File(context.getApplicationInfo().dataDir)
					.getCanonicalFile();
			// Walks from the file up through each parent, so a match at any level means the file
			// lives under the data directory.
			for (File f = new File(path).getCanonicalFile(); f != null; f = f
					.getParentFile()) {
				if (f.equals(dataDir))
					return true;
			}
		} catch (IOException e) {
			return true;
		}
		return false;
	}

	/**
	 * Base for every outgoing message: ensures the friend exists in the local user table, then
	 * fills sender, receiver, current time and SENDING status; callers set type and content.
	 */
	private SingleChat generateMsg() {
		if (!BuzzApp.dbSource.hasUser(friendID)) {
			BuzzApp.dbSource.addUser(friendUser);
		}
		SingleChat chatMsg = new SingleChat();
		chatMsg.isMyMsg = true;
		chatMsg.sender = "" + userId;
		chatMsg.receiver = friendID;
		chatMsg.msgTime = System.currentTimeMillis();
		chatMsg.messageStatus = MessageStatus.SENDING;
		return chatMsg;
	}

	/**
	 * Builds an audio message that starts in the UPLOADING media state; sendMessage copies the
	 * file and queues the upload.
	 */
	private void onAudioSend(final String fileName, final long fileSize,
			final String audioLength) {
		final SingleChat chatMsg = generateMsg();
		chatMsg.messageType = MessageType.A;
		chatMsg.mediaPath = fileName;
		chatMsg.message = "Audio";
		chatMsg.mediaDuration = audioLength;
		chatMsg.mediaMimeType = "audio/mp3";
		chatMsg.mediaMessageStatus = MediaMessageStatus.UPLOADING;
		sendMessage(chatMsg);
	}

	/**
	 * After a short delay, builds an image message with a scaled, blurred JPEG of the picture as
	 * its thumbnail, then hands it to sendMessage.
	 */
	private void onImageSend(final String fileName) {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				SingleChat chatMsg = generateMsg();
				chatMsg.mediaPath = fileName;
				try {
					BitmapFactory.Options scaleOptions = Utility.getScaledOption(fileName);
					Bitmap b = BitmapFactory
							.decodeFile(fileName, scaleOptions).copy(
									Bitmap.Config.ARGB_8888, true);
					// Blurs the scaled copy with radius 16 and stores it at JPEG quality 90 as the
					// preview thumbnail, not the full image.
					b = Utility.blur(getContext(), b, 16);
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					b.compress(Bitmap.CompressFormat.JPEG, 90, stream);
					byte[] byteImg = stream.toByteArray();
					b.recycle();

					chatMsg.messageType = MessageType.I;
					chatMsg.mediaThumb = byteImg;
					chatMsg.mediaMimeType = "image/jpeg";
					chatMsg.mediaMessageStatus = MediaMessageStatus.UPLOADING;
					chatMsg.message = "Image";
					sendMessage(chatMsg);
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, ACTIVITY_RESULT_MEDIA_SEND_DELAY);
	}

	private void onDocumentSend() {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// Files over 20,000,000 bytes or with no detectable MIME type are rejected with a
				// message before any message is created.
				if (new File(selectedPath).length() > 20000000L || Utility.getMimeType(selectedPath) == null) {
					showMessage(new File(selectedPath).length() > 20000000L ? getString(R.string.file_size_allow_min_size) : "Invalid file");
					return;
				}
				SingleChat chatMsg = generateMsg();
				chatMsg.messageType = MessageType.F;
				chatMsg.mediaPath = selectedPath;
				chatMsg.message = "File";
				chatMsg.mediaMessageStatus = MediaMessageStatus.UPLOADING;
				sendMessage(chatMsg);
			}
		}, ACTIVITY_RESULT_MEDIA_SEND_DELAY);
	}

	/**
	 * After a short delay, builds a video message with duration and a small thumbnail and passes
	 * it to sendMessage, which copies the file found through selectedPath.
	 */
	private void onVideoSend(final PickGalleryMediaItem video) {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				try {
					final SingleChat chatMsg = generateMsg();
					// selectedPath is the channel to sendMessage's video branch, which copies the
					// file it names.
					selectedPath = video.path;
					File srcFile = new File(selectedPath);
					if (srcFile.length() > 20000000L) {
						showMessage(getString(R.string.file_size_allow_min_size));
					} else {

						// A duration in milliseconds from the picker, e.g. "65000", is formatted
						// by milliSecondsToTimer; otherwise the file is probed with MediaPlayer,
						// and if that fails no duration is set.
						if (video.duration != null)
							chatMsg.mediaDuration = Utility
									.milliSecondsToTimer(Long
											.parseLong(video.duration));
						else {
							MediaPlayer mp = MediaPlayer.create(getContext(),
									Uri.fromFile(srcFile));
							if (mp != null) {
								chatMsg.mediaDuration = Utility.milliSecondsToTimer(mp
										.getDuration());
								mp.release();
							}
						}
						chatMsg.mediaThumbPath = video.thumbnailPath;
						// MICRO_KIND gives the smallest platform video thumbnail, stored as JPEG
						// at quality 100.
						Bitmap b = ThumbnailUtils.createVideoThumbnail(
								srcFile.getAbsolutePath(),
								Thumbnails.MICRO_KIND);
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						b.compress(Bitmap.CompressFormat.JPEG, 100, stream);
						chatMsg.mediaThumb = stream.toByteArray();
						b.recycle();
						chatMsg.videoID = video._ID;
						chatMsg.messageType = MessageType.V;
						chatMsg.message = "Video";
						chatMsg.mediaMessageStatus = MediaMessageStatus.UPLOADING;
						sendMessage(chatMsg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, ACTIVITY_RESULT_MEDIA_SEND_DELAY);
	}

	/**
	 * Forwarded messages go straight to the database, the list and the socket; unlike sendMessage
	 * there is no per-type file copy or upload queue.
	 */
	private void sendForwardMessage(SingleChat chatMsg) {
		chatMsg.groupMemberCounter = 1;
		if (friendUser.DidIBlockedHim) {
			onPromptUnblock();
		} else if (friendUser.DidHeBlockedMe) {
			String s = String.format(
					getString(R.string.you_have_been_blocked),
					friendUser.fullName);
			Utility.showWarningDialog(getContext(), s);
		} else {
			chatMsg.id = BuzzApp.dbSource.newMessage(chatMsg, friendID);
			adapter.addMessage(chatMsg);
			scrollMyListViewToBottom();
			if (socketService != null) {
				socketService.sendMessage(chatMsg);
			}
		}
	}

	/**
	 * Central send path: checks block status, saves the message to get its local id, then handles
	 * each type by copying media into the sent folders and queueing the upload, or sending text
	 * and location over the socket.
	 */
	private void sendMessage(SingleChat chatMsg) {
		chatMsg.groupMemberCounter = 1;
		if (friendUser.DidIBlockedHim) {
			onPromptUnblock();
		} else if (friendUser.DidHeBlockedMe) {
			String s = String.format(
					getString(R.string.you_have_been_blocked),
					friendUser.fullName);
			Utility.showWarningDialog(getContext(), s);
		} else {
			// newMessage returns the row id, which later updateChatMessage calls and adapter
			// updates rely on.
			chatMsg.id = BuzzApp.dbSource.newMessage(chatMsg, friendID);
			adapter.notifyDataSetChanged();
			if (chatMsg.messageType == MessageType.T) {
				messageText.setText("");
			}
			if (chatMsg.messageType == MessageType.I) {
				String fileName = chatMsg.mediaPath;
				String selectedImagePath = "";
				if (fileName != null)
					selectedImagePath = fileName;
				File srcFile = new File(fileName);
				// Unless isCopied is set, the image is decoded in full and saved as a new JPEG at
				// quality 90 in sentImageDir, and that copy becomes the message's path.
				if (!isCopied) {
					String fName = "IMG-" + fileSDF.format(new Date()) + ".jpg";
					File destFile = new File(sentImageDir, fName);
					Bitmap b = BitmapFactory.decodeFile(fileName).copy(
							Bitmap.Config.ARGB_8888, true);
					FileOutputStream out;
					try {
						out = new FileOutputStream(destFile);
						b.compress(Bitmap.CompressFormat.JPEG, 90, out);
						out.flush();
						out.close();
						selectedImagePath = destFile.getAbsolutePath();
						b.recycle();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Reset after each image so the next image is copied unless a caller sets the flag
				// again.
				isCopied = false;
				chatMsg.mediaPath = selectedImagePath;
				chatMsg.mediaName = srcFile.getName();
				chatMsg.mediaSize = srcFile.length();
				BuzzApp.dbSource.updateChatMessage(chatMsg);
				adapter.addMessage(chatMsg);
				scrollMyListViewToBottom();
				// Upload goes through the media upload manager, which reports back through
				// onMediaUploadSuccess or onMediaUploadFailed.
				mService.cmuMgr.queueFile(chatMsg);
				// Continues the gallery image queue one image at a time, 200 ms apart.
				if (imgList.size() > 0) {
					imgHandler.postDelayed(imgRun,
							ACTIVITY_RESULT_MEDIA_SEND_DELAY);
				}
			} else if (chatMsg.messageType == MessageType.A) {
				File srcFile = new File(chatMsg.mediaPath);
				File destFile;
				String fName = srcFile.getName();
				// Audio already in sentAudioDir is used in place; anything else is copied there
				// under its name's hash code plus ".mp3".
				if (srcFile.getParent().equalsIgnoreCase(
						sentAudioDir.getAbsolutePath())) {
					destFile = new File(srcFile.getAbsolutePath());
				} else {
					destFile = new File(sentAudioDir, fName.hashCode() + ".mp3");
					try {
						FileUtils.copyFile(srcFile, destFile);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				chatMsg.mediaPath = destFile.getAbsolutePath();
				chatMsg.mediaName = destFile.getName();
				BuzzApp.dbSource.updateChatMessage(chatMsg);
				adapter.addMessage(chatMsg);
				scrollMyListViewToBottom();
				mService.cmuMgr.queueFile(chatMsg);
			} else if (chatMsg.messageType == MessageType.F) {
				// Uses selectedPath rather than chatMsg.mediaPath; onDocumentSend passes both the
				// same path.
				File srcFile = new File(selectedPath);
				if (srcFile.length() > 20000000L) {
					showMessage(getString(R.string.file_size_allow_min_size));
				} else {
					String fName = srcFile.getName();
					// The document is copied into sentDocumentDir under its original name; if the
					// copy fails selectedPath stays at the source file.
					File destFile = new File(sentDocumentDir, fName);
					try {
						FileUtils.copyFile(srcFile, destFile);
						selectedPath = destFile.getAbsolutePath();
					} catch (IOException e) {
						e.printStackTrace();
					}
					chatMsg.mediaPath = selectedPath;
					chatMsg.mediaName = srcFile.getName();
					chatMsg.mediaSize = srcFile.length();
					// The MIME type comes from the copied path; a null type shows an error and the
					// saved row is not updated or uploaded.
					chatMsg.mediaMimeType = Utility.getMimeType(selectedPath);
					if (chatMsg.mediaMimeType == null) {
						showMessage("Invalid file");
					} else {
						BuzzApp.dbSource.updateChatMessage(chatMsg);
						adapter.addMessage(chatMsg);
						scrollMyListViewToBottom();
						mService.cmuMgr.queueFile(chatMsg);
					}
				}
			} else if (chatMsg.messageType == MessageType.V) {
				try {
					File srcFile = new File(selectedPath);
					if (srcFile.length() > 20000000L) {
						showMessage(getString(R.string.file_size_allow_min_size));
					} else {
						String fName = srcFile.getName();
						File destFile = new File(sentVideoDir, fName);
						// Copies the video into sentVideoDir with a channel transfer of the whole
						// file length.
						FileInputStream inputStream = new FileInputStream(
								srcFile.getAbsolutePath());
						FileChannel inChannel = inputStream.getChannel();
						FileOutputStream outputStream = new FileOutputStream(
								destFile);
						FileChannel outChannel = outputStream.getChannel();
						inChannel.transferTo(0, srcFile.length(), outChannel);
						inputStream.close();
						outputStream.close();
						selectedPath = destFile.getAbsolutePath();
						chatMsg.mediaSize = destFile.length();
						chatMsg.mediaName = destFile.getName();
						chatMsg.mediaPath = destFile.getAbsolutePath();
						// The MIME type is "video/" plus the text after the last dot, e.g.
						// "clip.mp4" gives "video/mp4"; a name without a dot gives "video/" plus
						// the whole name.
						String ext = chatMsg.mediaName.substring(chatMsg.mediaName
								.lastIndexOf(".") + 1);
						chatMsg.mediaMimeType = "video/" + ext;
						BuzzApp.dbSource.updateChatMessage(chatMsg);
						adapter.addMessage(chatMsg);
						scrollMyListViewToBottom();
						mService.cmuMgr.queueFile(chatMsg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					showToast(e.getMessage());
				}
			} else {
				// Text, location and other types are not uploaded as files and go straight to the
				// socket service when it exists.
				if (socketService != null) {
					socketService.sendMessage(chatMsg);
				}
				adapter.addMessage(chatMsg);
				scrollMyListViewToBottom();
			}
		}
	}

	/**
	 * Handles a message from the friend while the chat is open: marks it READ locally and in the
	 * database, sends a read receipt, then scrolls and plays the incoming sound.
	 */
	public void onReceiveMsg(SingleChat chatMsg) {
		chatMsg.messageStatus = MessageStatus.READ;
		chatMsg.groupMemberCounter = 1;
		chatList.add(chatMsg);
		BuzzApp.dbSource.updateReadSingleMessage(chatMsg);
		// The try also absorbs a null socketService, so the message is still shown without a
		// receipt.
		try {
			socketService.onUpdateReadMessage(chatMsg);
		} catch (Exception e) {
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();
		listView.setSelection(listView.getCount() - 1);
		BuzzUtils.playIncomingSound(getContext(), pref);
	}

	/**
	 * Temporarily sets ALWAYS_SCROLL so the notifyDataSetChanged in the posted runnable pulls the
	 * list to its last row; mode goes back to NORMAL so later data changes do not force scrolling.
	 */
	private void scrollMyListViewToBottom() {
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		listView.post(new Runnable() {
			@Override
			public void run() {
				// Runs after the current layout pass; restores the present position and offset
				// before the refresh that triggers the transcript scroll.
				int firstVisiblePosition = listView.getFirstVisiblePosition();

				View view = listView.getChildAt(0);
				int i = (view == null) ? 0 : view.getTop();
				listView.setSelectionFromTop(firstVisiblePosition, i);
				adapter.notifyDataSetChanged();
				listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

			}
		});
	}

	private ChatActivity getContext() {
		return this;
	}

	public void setActionSubtitle(String subtitle) {
		actionBar.setSubtitle(subtitle);
	}

	/**
	 * Clears the shown list only when the database reports deleted rows, so a failed delete keeps
	 * the history visible.
	 */
	private void deleteConversation(Users users) {
		int d = BuzzApp.dbSource.deleteChatConversation(userId, users._ID);
		if (d > 0) {
			chatList.clear();
			adapter.notifyDataSetChanged();
		}
	}

	private void showNoConnection() {
		noConnDialog.showAlertDialog(getContext(),
				getString(R.string.no_connection_title),
				getString(R.string.no_connection_msg), false);
	}

	@Override
	public void onEmojiconBackspaceClicked(View v) {
		EmojiconsFragment.backspace(messageText);
	}

	@Override
	public void onEmojiconClicked(Emojicon emojicon) {
		EmojiconsFragment.input(messageText, emojicon);
	}

	/**
	 * Asks the server to set or clear the block on this friend; the reply arrives in
	 * onTaskCompleted under REQUEST_BLOCK_USER.
	 */
	private void onBlockUser(boolean isBlock) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("url", "http://chatservice.example/apis/API2/api_update_blockstatus.php");
		map.put("User_ID", "" + userId);
		map.put("Friend_Id", "" + friendUser._ID);
		// The server expects "1" to block and "0" to unblock.
		map.put("IsBlock", isBlock ? "1" : "0");
		new RequestApiController(this, map, false, REQUEST_BLOCK_USER, "POST",
				this);

	}

	/**
	 * Requests this friend's details to learn both block directions and the current profile
	 * picture; handled under REQUEST_GET_BLOCK_USER_DETAIL.
	 */
	private void GetBlockUserDetail() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("url", "http://chatservice.example/apis/API2/api_list_user.php");
		map.put("User_ID", "" + userId);
		map.put("Receiver_User_ID", "" + friendUser._ID);
		new RequestApiController(this, map, false,
				REQUEST_GET_BLOCK_USER_DETAIL, "POST", this);
	}

	@Override
	public void onTaskCompleted(String response, boolean requestLoading,
			int requestCode) {
		// Routes replies by request code; parse or network errors are shown as a toast with the
		// exception message.
		switch (requestCode) {
		case REQUEST_BLOCK_USER:
			try {
				onJsonParseBlockUser(response);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case REQUEST_GET_BLOCK_USER_DETAIL:
			try {
				JSONObject json = new JSONObject(response);
				if (json.getString("status").equalsIgnoreCase("ok")) {
					// Only the first entry of "users" is used; each flag is true only when its
					// value is exactly "1", and absent fields keep the local value.
					JSONObject jsonuser = json.getJSONArray("users")
							.getJSONObject(0);
					if(jsonuser.has("DidHeBlockedMe"))
						friendUser.DidHeBlockedMe = jsonuser.getString(
							"DidHeBlockedMe").equals("1");
					if(jsonuser.has("DidIBlockedHim"))
						friendUser.DidIBlockedHim = jsonuser.getString(
							"DidIBlockedHim").equals("1");
					if(jsonuser.has("Profile_Picture"))
						friendUser.imagePath = jsonuser
							.getString("Profile_Picture");
					// Saves the refreshed user so later screens see the same block flags and
					// picture.
					BuzzApp.dbSource.updateUserProfile(friendUser);
					adapter.setOpponentImage(friendUser.imagePath);
					adapter.notifyDataSetChanged();
					try {
						// The profile picture is decoded again from the new path three seconds
						// later, with the same two-pass 150 by 150 sampling as initActionBar.
						prun = new Runnable() {
							@Override
							public void run() {
								opponentImagePath = friendUser.imagePath;
								BitmapFactory.Options opt = new BitmapFactory.Options();
								opt.inJustDecodeBounds = true;
								BitmapFactory.decodeFile(imageLoader.getImagePathbyURL(opponentImagePath), opt);
								opt.inSampleSize = Utility.calculateInSampleSize(opt, 150, 150);
								opt.inJustDecodeBounds = false;
								Bitmap bmp = BitmapFactory.decodeFile(imageLoader.getImagePathbyURL(opponentImagePath), opt);
								imgProfilePic.setImageBitmap(bmp);
							}
						};
						phandler.postDelayed(prun, 3000);
					} catch (OutOfMemoryError ex) {
						ex.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	/**
	 * On "ok" the local DidIBlockedHim is flipped rather than read from the reply, so it assumes
	 * the request matched the current state; otherwise the server's "error", then "message", then
	 * a generic text is shown.
	 */
	private void onJsonParseBlockUser(String response) throws JSONException {
		JSONObject json = new JSONObject(response);
		if (json.getString("status").equalsIgnoreCase("ok")) {
			friendUser.DidIBlockedHim = !friendUser.DidIBlockedHim;
			adapter.notifyDataSetChanged();
		} else if (json.has("error")) {
			// An "error" field takes precedence over "message" when both are present.
			Toast.makeText(getContext(), json.getString("error"),
					Toast.LENGTH_SHORT).show();
		} else if (json.has("message")) {
			Toast.makeText(getContext(), json.getString("message"),
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getContext(), "Invalid response from server",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onError(Object object, boolean requestLoading, int requestCode) {
	}

	/**
	 * Confirms before blocking; only the positive button calls onBlockUser(true).
	 */
	private void onPromptBlock() {
		new AlertDialog.Builder(getContext())
				.setMessage(
						String.format(
								getString(R.string.block_user_prompt_msg),
								friendUser.fullName))
				.setPositiveButton(R.string.block,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								onBlockUser(true);

							}
						}).setNegativeButton(R.string.cancel, null).create()
				.show();
	}

	private void onPromptUnblock() {
		new AlertDialog.Builder(getContext())
				.setMessage(
						String.format(
								getString(R.string.unblock_user_prompt_msg),
								friendUser.fullName))
				.setPositiveButton(R.string.unblock,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								onBlockUser(false);
							}
						}).setNegativeButton(R.string.cancel, null).create()
				.show();
	}

	/**
	 * Upload results only need a redraw, since the upload manager owns the message's status.
	 */
	@Override
	public void onMediaUploadSuccess(String path) {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onMediaUploadFailed(String message) {
		showToast(message);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDownloadCompleted(Object object, File file) {
		adapter.notifyDataSetChanged();
		// The completed object must be a SingleChat; its server id and storage type are passed to
		// UpdateDownloadStatus along with the adapter.
		new UpdateDownloadStatus(this, ((SingleChat) object).serverID, ((SingleChat) object).storageType, adapter, object).execute();
	}

	@Override
	public void onDownloadFailed(Object object, String message) {
		adapter.notifyDataSetChanged();
		showMessage(message);
	}

	/**
	 * Manages long-press selection of messages for delete, share and forward; the checked list is
	 * rebuilt for each action mode.
	 */
	private AbsListView.MultiChoiceModeListener multiChoiceListener = new AbsListView.MultiChoiceModeListener() {
		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position,
				long id, boolean checked) {
			// Positions index straight into chatList, which is the list the adapter shows.
			if (checked)
				mCheckedItems.add(chatList.get(position));
			else {
				if (mCheckedItems.contains(chatList.get(position)))
					mCheckedItems.remove(chatList.get(position));
			}
			setSubtitle(mode);
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.conversation_delete:
				// Deletes from the database first and removes from the list only on success; the
				// action mode ends either way.
				if (BuzzApp.dbSource.deleteMessages(mCheckedItems) > 0) {
					chatList.removeAll(mCheckedItems);
					adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(getContext(),
									R.string.unable_to_delete_selected_msg,
									Toast.LENGTH_SHORT).show();
				}
				mode.finish();
				break;
			case R.id.conversation_share:
				shareImages();
				break;
			case R.id.conversation_forward:
				Intent intent = new Intent(getContext(), ForwordActivity.class);
				// Passes the checked list to the forward screen; the mode stays open.
				intent.putExtra("ForwardData", mCheckedItems);
				startActivity(intent);
				break;
			}
			return true;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			adapter.isSelectionOn = true;
			adapter.notifyDataSetChanged();
			// The list is created on first use and emptied on later ones, so selections do not
			// carry over between modes.
			if (mCheckedItems == null)
				mCheckedItems = new ArrayList<SingleChat>();
			else
				mCheckedItems.clear();
			getMenuInflater().inflate(R.menu.conversation_selection_menu, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mCheckedItems.clear();
			adapter.isSelectionOn = false;
			adapter.notifyDataSetChanged();
		}

		// Returning false tells the framework the menu did not change.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		private void setSubtitle(ActionMode mode) {
			final int checkedCount = listView.getCheckedItemCount();
			// The title uses the list view's own checked count: 0 clears it, 1 uses the single
			// form, and e.g. 3 formats the plural string with 3.
			switch (checkedCount) {
			case 0:
				mode.setTitle(null);
				break;
			case 1:
				mode.setTitle(R.string.selected_item_1);
				break;
			default:
				mode.setTitle(String.format(getString(R.string.selected_item_more), checkedCount));
				break;
			}
		}
	};

	/**
	 * Shares the files of checked image messages whose file still exists; other types are ignored.
	 */
	public void shareImages() {
		ArrayList<Uri> files = new ArrayList<Uri>();
		for (int i = 0; i < mCheckedItems.size(); i++) {
			if (mCheckedItems.get(i).messageType == MessageType.I) {
				File file = new File(mCheckedItems.get(i).mediaPath);
				if (file.exists()) {
					Uri uri = Uri.fromFile(file);
					files.add(uri);
				}
			}
		}
		if (files.size() > 0) {
			try {
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("image/*");
				// The intent starts as ACTION_SEND and is switched to ACTION_SEND_MULTIPLE, so
				// even one file is shared as a list.
				intent.setAction(Intent.ACTION_SEND_MULTIPLE);
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
				startActivity(Intent.createChooser(intent, getString(R.string.share_using)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Nothing to share when no checked image has a file on disk.
			showToast(getString(R.string.message_forwarding_failed));
		}

	}
}
