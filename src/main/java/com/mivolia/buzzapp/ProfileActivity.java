/*
 * Shows another user's profile and lets the current user message, block or unblock, and manage a
 * friendship with them. onCreate takes the user from the "friend" extra or builds one from
 * "friends_id", then getUserDetails posts to the server. onTaskCompleted replaces friendUser with
 * the returned record, labels the block and request buttons, and fills the views through
 * updateView. Friend request actions go out through SocketService; their outcomes arrive as
 * "action_friend_request_update" broadcasts, which friendReqReceiver turns into a new inviteMode
 * and button label. Back or Up hands the current friendUser to the caller.
 */
package com.mivolia.buzzapp;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivolia.buzzapp.customviews.BuzzAppAdView;
import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.BuzzAppImageLoader;
import com.mivolia.buzzapp.util.BuzzUtils;
import com.mivolia.buzzapp.util.RequestApiController;
import com.mivolia.buzzapp.util.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity implements RequestApiController.AsyncTaskCompleteListener {
	/**
	 * The private codes tag RequestApiController callbacks; the public ones below are compared
	 * with the broadcast's "requestType" extra.
	 */
	private static final int REQUEST_BLOCK_USER = 1000;
	private static final int REQUEST_GET_USER_DETAILS = 1001;
	
	public static final int REQUEST_CANCEL_FRIEND_REQUEST = 1002;
	public static final int REQUEST_SEND_FRIEND_REQUEST = 1003;
	public static final int REQUEST_RESPONSE_FRIEND_REQUEST = 1004;
	
	private Users friendUser;
	private ActionBar actionBar;
	private TextView blockBtn;
	private TextView requestBtn;
	private BuzzAppImageLoader imageLoader;
	/**
	 * What the request button does next: 0 send, 1 cancel, 2 accept or decline, 3 unfriend.
	 */
	private int inviteMode;
	/**
	 * Set by the dialogs before a reply or unfriend is sent, and read when the matching broadcast
	 * arrives.
	 */
	private boolean isAccept;
	private BuzzAppAdView adsView;
	private LinearLayout llContactContainer;
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		friendUser = null;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		
		// The socket service is fetched here and fetched again on the re-init broadcast, so friend
		// request calls use the latest instance.
		socketService = SocketService.getInstance();
		Bundle extras = getIntent().getExtras();
		imageLoader = new BuzzAppImageLoader(getContext());
		imageLoader.isSample = true;
		if(extras != null){
			if(extras.containsKey("friend"))
				friendUser = (Users) extras.getSerializable("friend");
			else if(extras.containsKey("friends_id")) {
				friendUser = new Users();
				// Only the id is known on this path until the details load; a non-numeric id
				// throws NumberFormatException.
				friendUser._ID = Integer.parseInt(extras.getString("friends_id"));
			}
		}
		
		actionBar = getActionBar();
		if(actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setTitle(friendUser.fullName);
		}
		
		llContactContainer = (LinearLayout) findViewById(R.id.llContactContainer);
		
		findViewById(R.id.send_msg_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), ChatActivity.class);
				intent.putExtra("friend", friendUser);
				startActivity(intent);
			}
		});
		
		requestBtn = (TextView) findViewById(R.id.send_request_btn);
		requestBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each inviteMode value maps to one action; any other value makes the button do
				// nothing.
				switch (inviteMode) {
				case 0:
					onInviting();
					break;
				case 1:
					onCancelFriendRequest();
					break;
				case 2:
					promptAccept();
					break;
				case 3:
					promptUnfriend();
					break;
				}
			}
		});
		
		blockBtn = (TextView) findViewById(R.id.block_btn);
		blockBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blocking asks for confirmation first, while unblocking is sent straight away.
				if(!friendUser.DidIBlockedHim) {
					onPromptBlock();
				} else {
					onBlockUser(false);
				}
			}
		});
		
		getUserDetails();
		
		adsView = new BuzzAppAdView(getContext());
		final LinearLayout adsContainer = (LinearLayout) findViewById(R.id.bottom_ads_container);
		adsContainer.addView(adsView);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		adsView.resumeAds();
		// Receivers are registered only while the screen is resumed and are paired with the
		// unregister calls in onPause.
		registerReceiver(reintServiceReceiver, reintServiceFilter);
		registerReceiver(friendReqReceiver, friendReqReceiverFilter);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		adsView.pauseAds();
		unregisterReceiver(reintServiceReceiver);
		unregisterReceiver(friendReqReceiver);
	}
	
	private IntentFilter reintServiceFilter = new IntentFilter("action_re-int_service_object");
	private BroadcastReceiver reintServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			socketService = SocketService.getInstance();
		}
	};
	
	private IntentFilter friendReqReceiverFilter = new IntentFilter("action_friend_request_update");
	private BroadcastReceiver friendReqReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				int reqType = intent.getIntExtra("requestType", 0);
				JSONObject json = new JSONObject(intent.getStringExtra("response"));
				// A status other than "ok" falls through to showResponseMessage.
				if(json.getString("status").equalsIgnoreCase("ok")) {
					String senderId = json.getString("Sender_User_ID");
					String receiverId = json.getString("Receiver_User_ID");
					String friendId = String.valueOf(friendUser._ID);
					// Ignores updates about friendships that involve neither side of this profile.
					if(!senderId.equals(friendId) && !receiverId.equals(friendId))
						return;
					switch (reqType) {
					case REQUEST_CANCEL_FRIEND_REQUEST:
						friendUser.inviteStatus = "invite";
						requestBtn.setText("Send Request");
						inviteMode = 0;
						return;
					case REQUEST_SEND_FRIEND_REQUEST:
						friendUser.inviteStatus = "awaited";
						// The current user as sender can cancel, and as receiver can accept;
						// otherwise the label is left as it was.
						if(senderId.equals(String.valueOf(userId))) {
							requestBtn.setText("Cancel Request");
							inviteMode = 1;
							showToast(R.string.friend_request_sent);
						} else if(receiverId.equals(String.valueOf(userId))){
							requestBtn.setText("Accept request");
							inviteMode = 2;
						}
						return;
					case REQUEST_RESPONSE_FRIEND_REQUEST:
						// When the current user is the receiver, they answered through
						// promptAccept, so the local isAccept decides. Otherwise the friend
						// answered and "Invite_status" decides; for example, "accepted" sets
						// isAccept true, inviteMode 3 and the unfriend label.
						if(receiverId.equals(String.valueOf(userId))) {
							if(isAccept) {
								friendUser.inviteStatus = "Accepted";
							} else {
								friendUser.inviteStatus = "Invite";
							}
							
							if(!isAccept) {
								inviteMode = 0;
								requestBtn.setText("Send Request");
								return;
							} else {
								if(friendUser.inviteStatus.equalsIgnoreCase("Accepted")) {
									inviteMode = 3;
									requestBtn.setText(getString(R.string.unfriend));
									return;
								}
							}
						} else {
							if((json.getString("Invite_status")).equalsIgnoreCase("accepted"))
								isAccept = true;
							else 
								isAccept = false;
							
							if(isAccept) {
								friendUser.inviteStatus = "Accepted";
							} else {
								friendUser.inviteStatus = "Invite";
							}
							
							if(!isAccept) {
								inviteMode = 0;
								requestBtn.setText("Send Request");
								return;
							} else {
								if(friendUser.inviteStatus.equalsIgnoreCase("Accepted")) {
									inviteMode = 3;
									requestBtn.setText(getString(R.string.unfriend));
									return;
								}
							}
						}
						break;
					}
				}
				// Reached for a non-ok status or an unmatched request type, and shows the server's
				// message.
				showResponseMessage(json);
			} catch (Exception e) {
				e.printStackTrace();
				// Missing keys or malformed JSON end here and are shown as a toast.
				showToast(e.getMessage());
			}
		}
	};
	
	@Override
	public void onBackPressed() {
		Intent data = new Intent();
		// Returns the possibly updated block and invite state to the caller.
		data.putExtra("friend", friendUser);
		setResult(RESULT_OK, data);
		finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up goes through onBackPressed so it returns the same result; true is returned for every
		// item.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return true;
	}
	
	/**
	 * Needs friendUser.countries and friendUser.state to be non-null; an empty imagePath shows the
	 * default picture instead.
	 */
	protected void updateView() {
		ImageView profileView = (ImageView) findViewById(R.id.profile_pic);
		if(friendUser.imagePath.isEmpty()) {
			findViewById(R.id.default_profile_pic).setVisibility(View.VISIBLE);
			profileView.setVisibility(View.GONE);
		} else {
			imageLoader.DisplayImage(friendUser.imagePath, profileView);
		}
		
		TextView uNameView = (TextView) findViewById(R.id.username);
		uNameView.setText(friendUser.username);
		
		TextView nameView = (TextView) findViewById(R.id.name);
		nameView.setText(friendUser.fullName);
		
		TextView emailView = (TextView) findViewById(R.id.email);
		emailView.setText(friendUser.email);
		
		TextView phoneView = (TextView) findViewById(R.id.phone);
		phoneView.setText(friendUser.phone);
		
		TextView availView = (TextView) findViewById(R.id.available);
		availView.setText(friendUser.status);
		
		TextView countryView = (TextView) findViewById(R.id.country);
		TextView stateView = (TextView) findViewById(R.id.state);
		
		countryView.setText("Country: " + friendUser.countries.countryName);
		stateView.setText("State: " +friendUser.state.stateName);
	}
	
	/**
	 * Lets anonymous listeners use the activity as their Context.
	 */
	private ProfileActivity getContext() {
		return this;
	}
	
	private void onPromptBlock() {
		new AlertDialog.Builder(getContext())
		.setMessage(String.format(getString(R.string.block_user_prompt_msg), friendUser.fullName))
		.setPositiveButton(R.string.block, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onBlockUser(true);
			}
		}).setNegativeButton(R.string.cancel, null).create().show();
	}
	
	private void getUserDetails() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("url", "http://api.example/apis/API2/api_list_user.php");
		// User_ID falls back to 0 when no id is stored; the reply arrives in onTaskCompleted as
		// REQUEST_GET_USER_DETAILS.
		map.put("User_ID", String.valueOf(pref.getInt("user_id", 0)));
		map.put("Receiver_User_ID", String.valueOf(friendUser._ID));
		new RequestApiController(this, map, true, REQUEST_GET_USER_DETAILS, "POST", this);
	}
	
	protected void onCancelFriendRequest() {
		try {
			if(socketService != null) {
				// A null message with the true flag withdraws the request; promptUnfriend uses
				// this same call to unfriend.
				socketService.onFriendRequest(String.valueOf(friendUser._ID), null, true);
			} else {
				showToast(R.string.something_goes_wrong);
			}
		} catch (Exception e) {
			e.printStackTrace();
			showToast(R.string.something_goes_wrong);
		}
	}
	
	protected void onInviting() {
		String msg = "I would like to connect you on BuzzApp";
		try {
			if(socketService != null) {
				socketService.onFriendRequest(String.valueOf(friendUser._ID), msg, false);
				// This toast only says the request is on its way; the "sent" toast comes later
				// from the broadcast.
				showToast(R.string.friend_request_sending);
			} else {
				showToast(R.string.something_goes_wrong);
			}
		} catch (Exception e) {
			e.printStackTrace();
			showToast(R.string.something_goes_wrong);
		}
	}
	
	private void onAcceptingRequest() {
		try {
			if(socketService != null) {
				// isAccept must be set beforehand; it is sent as "Accepted" or "Decline".
				socketService.onFriendRequestAccept(String.valueOf(friendUser._ID), isAccept ? "Accepted" : "Decline");
			} else {
				showToast(R.string.something_goes_wrong);
			}
		} catch (Exception e) {
			e.printStackTrace();
			showToast(R.string.something_goes_wrong);
		}
	}
	
	private void onBlockUser(boolean isBlock) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("url", "http://api.example/apis/API2/api_update_blockstatus.php");
		map.put("User_ID", String.valueOf(pref.getInt("user_id", 0)));
		map.put("Friend_Id", String.valueOf(friendUser._ID));
		// The server receives the block flag as "1" or "0".
		map.put("IsBlock", isBlock ? "1" : "0");
		new RequestApiController(this, map, true, REQUEST_BLOCK_USER, "POST", this);
	}
	
	@Override
	public void onTaskCompleted(String response, boolean requestLoading, int requestCode) {
		try {
			JSONObject json = new JSONObject(response);
			if(json.getString("status").equalsIgnoreCase("ok")) {
				switch(requestCode) {
				case REQUEST_BLOCK_USER:
					// The local flag is flipped instead of read back from the server, so it
					// assumes the request matched the current state; false becomes true and the
					// label changes to unblock.
					friendUser.DidIBlockedHim = !friendUser.DidIBlockedHim ? true : false;
					if(friendUser.DidIBlockedHim)
						blockBtn.setText(R.string.unblock);
					else
						blockBtn.setText(R.string.block);
					return;
				case REQUEST_GET_USER_DETAILS:
					JSONArray jarr = json.getJSONArray("users");
					// The last user in the array wins, and an empty array leaves friendUser
					// unchanged.
					for (int i = 0; i < jarr.length(); i++) {
						friendUser = BuzzUtils.jsonToUser(jarr.getJSONObject(i));
					}
					if(friendUser.DidIBlockedHim) {
						blockBtn.setText(R.string.unblock);
					} else {
						blockBtn.setText(R.string.block);
					}
					
					String opponentImagePath;
					// The thumbnail is preferred over the full image for the small action bar
					// icon.
					if(!friendUser.imageThumbPath.isEmpty())
						opponentImagePath = friendUser.imageThumbPath;
					else
						opponentImagePath = friendUser.imagePath;
					if(!opponentImagePath.isEmpty()) {
						// The first decode reads only the bounds, so a sample size for a 150×150
						// target can be chosen before the real decode from the loader's local
						// file.
						BitmapFactory.Options opt = new BitmapFactory.Options();
						opt.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(imageLoader.getImagePathbyURL(opponentImagePath), opt);
						opt.inSampleSize = Utility.calculateInSampleSize(opt, 150,
								150);
						opt.inJustDecodeBounds = false;
						Bitmap bmp = BitmapFactory
								.decodeFile(imageLoader.getImagePathbyURL(opponentImagePath),
										opt);
						Drawable drawable = new BitmapDrawable(getResources(), bmp);
						actionBar.setIcon(drawable);	
					}
					
					actionBar.setTitle(friendUser.fullName);
					// Statuses other than these three leave inviteMode and the label as they were.
					if(friendUser.inviteStatus.equalsIgnoreCase("Invite")) {
						requestBtn.setText("Send Request");
						inviteMode = 0;
					} else if(friendUser.inviteStatus.equalsIgnoreCase("Accepted")) {
						requestBtn.setText(getString(R.string.unfriend));
						inviteMode = 3;
					}
					
					// The friend sent the pending request, so it can be accepted here
					if(friendUser.senderUserId.equals(String.valueOf(friendUser._ID))) {
						if(friendUser.inviteStatus.equalsIgnoreCase("awaited")) {
							requestBtn.setText("Accept request");
							inviteMode = 2;
						}
					} else {
						if(friendUser.inviteStatus.equalsIgnoreCase("awaited")) {
							requestBtn.setText("Cancel request");
							inviteMode = 1;
						}
					}
					
					// The request button appears only once details have loaded, so its mode
					// matches the server state.
					requestBtn.setVisibility(View.VISIBLE);
					updateView();
					return;
				}
			}
			showResponseMessage(json);
		} catch (Exception e) {
			e.printStackTrace();
			showToast(e.getMessage());
		}
	}

	/**
	 * Failed requests leave the screen unchanged.
	 */
	@Override
	public void onError(Object object, boolean requestLoading, int requestCode) {
	}
	
	protected void promptUnfriend() {
		new AlertDialog.Builder(getContext())
		.setMessage(R.string.do_you_want_unfriend)
		.setPositiveButton(R.string.unfriend, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Unfriending resets isAccept and reuses the cancel path through the socket
				// service.
				isAccept = false;
				onCancelFriendRequest();
			}
		})
		.setNegativeButton(R.string.cancel, null)
		.create().show();
	}
	
	protected void promptAccept() {
		new AlertDialog.Builder(getContext())
		.setMessage(R.string.accept_friend_request)
		.setPositiveButton(R.string.accept_request, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Both buttons set isAccept before sending, because the broadcast handler reads it
				// for the receiver's own reply.
				isAccept = true;
				onAcceptingRequest();
			}
		})
		.setNegativeButton(R.string.decline_request, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				isAccept = false;
				onAcceptingRequest();
			}
		})
		.create().show();
	}
	
}
