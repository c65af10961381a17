/*
 * Shows the recent conversations for userId, one row per contact, loaded from the local database,
 * and opens a chat when a row is tapped. onCreate makes sure the socket and media services are
 * running, builds the action bar and the list, and keeps any text or images shared into the app so
 * that the next chat opened receives them. onResume reloads the list and registers four broadcast
 * receivers, which onPause unregisters. New-message broadcasts reload the list, and typing
 * broadcasts flag a row for three seconds. A long press records the row index, which the context
 * menu and the delete prompt then read.
 */
package com.mivolia.buzzapp;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivolia.buzzapp.adapters.RecentChatListAdapter;
import com.mivolia.buzzapp.customviews.BuzzAppAdView;
import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.BadgeUtils;
import com.mivolia.buzzapp.util.BuzzUtils;
import com.mivolia.buzzapp.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class ChatListActivity extends BaseActivity 
{
	private Resources res;
	private TextView titleView;
	private ListView listView;
	private RecentChatListAdapter adapter;
	/**
	 * Backing list shared with the adapter; it is cleared and refilled in place so the adapter
	 * keeps the same reference.
	 */
	private List<Users> list = new ArrayList<Users>();
	/**
	 * Position of the last long-pressed row, or -1 before any long press; the context menu and the
	 * delete prompt read it.
	 */
	private int index = -1;
	private boolean isFromCreate = false;
	private ProgressBar progressBar;
	/**
	 * Shared content taken from the launching or new intent and forwarded to the chat opened on
	 * tap; onPause clears it, so it reaches at most the chat opened before the screen is next
	 * paused.
	 */
	private String sharedText;
	private Uri imageUri;
	private ArrayList<Uri> imageUris;
	private Intent intent;
	/**
	 * True only between onResume and onPause of this screen.
	 */
	public static boolean isRecentChat;
	private BuzzAppAdView adsView;
	/**
	 * Set when the slide menu is opened so that the following onResume skips one list reload.
	 */
	private boolean isSlideMenu;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_list);	
		BadgeUtils.clearBadge(this);
		// Each service is started only when it is not already running; socketService is then read
		// from the SocketService singleton, and reintServiceReceiver refreshes it later.
		if(!Utility.isMyServiceRunning(this, SocketService.class))
		{
			Intent serviceIntent = new Intent(getContext(),SocketService.class);
			startService(serviceIntent);
		}
		if(!Utility.isMyServiceRunning(this, MediaService.class))
		{
			Intent intent = new Intent(getContext(), MediaService.class);
			startService(intent);
		}
		socketService = SocketService.getInstance();
		isFromCreate = true;
		
		res = getResources();
		
		if(actionbar != null)
		{
			LayoutInflater actInflator = LayoutInflater.from(this);
			View actionView = actInflator.inflate(R.layout.actionbar, null);
			View slideMenu = actionView.findViewById(R.id.slide_menu_btn);
			slideMenu.setVisibility(View.VISIBLE);
			slideMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isSlideMenu = true;
					BuzzUtils.openNavigation(getContext());				
				}
			});
			titleView = (TextView) actionView.findViewById(R.id.title);	
			
			ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.WRAP_CONTENT);
			actionbar.setCustomView(actionView, lp);
			actionbar.setDisplayShowCustomEnabled(true);
			actionbar.setDisplayShowTitleEnabled(false);
			actionbar.setDisplayUseLogoEnabled(false);
			actionbar.setDisplayHomeAsUpEnabled(false);
			actionbar.setDisplayShowHomeEnabled(false);
		}	
		
		
		// The share extra picks what to keep: text, one image Uri, or a list of image Uris; any
		// other value keeps nothing.
		intent = getIntent();
		Bundle extra = intent.getExtras();
		if(extra != null)
		{
			if(extra.containsKey("share"))
			{
				String type = extra.getString("share");
				if(type.equalsIgnoreCase("text"))
				{
					sharedText = intent.getStringExtra(android.content.Intent.EXTRA_TEXT);
				}
				else if(type.equalsIgnoreCase("image"))
				{
					imageUri = (Uri)intent.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
				}
				else if(type.equalsIgnoreCase("multipleimage"))
				{
					imageUris = intent.getParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM);
				}			
			}
		}
		
		
		progressBar = (ProgressBar) findViewById(R.id.progress);
		listView = (ListView) findViewById(R.id.usersList);
		adapter = new RecentChatListAdapter(getContext(), R.layout.user_chat_list_item, list);
		listView.setAdapter(adapter);		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int index, long position) 
			{
				Intent intent = new Intent(getContext(), ChatActivity.class);
				// The index is the row position and picks the friend from the backing list; each
				// kept share extra is attached only if it is present.
				intent.putExtra("friend", list.get(index));
				if(sharedText != null && !sharedText.isEmpty())
					intent.putExtra(android.content.Intent.EXTRA_TEXT, sharedText);
				
				if(imageUri != null)
					intent.putExtra(android.content.Intent.EXTRA_STREAM, imageUri);
				
				if(imageUris != null)
					intent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, imageUris);
				
				startActivity(intent);
			}
        });
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
				// The row index is stored, and returning false lets the long press go on to open
				// the context menu registered below.
				ChatListActivity.this.index = index;
				return false;
			}
		});
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes the new-message notification, since the recent chats are now on screen.
		mNotificationManager.cancel(GcmIntentService.NOTIFICATION_NEWMSG_ID);
		
		registerForContextMenu(listView);
		
		// Ad setup failures are caught so the screen still opens; if the constructor throws,
		// adsView stays null, which is why onResume and onPause check it.
		try 
		{
			adsView = new BuzzAppAdView(getContext());
			LinearLayout adsContainer = (LinearLayout) findViewById(R.id.bottom_ads_container);
			adsContainer.addView(adsView);
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
		// Uses the same share parsing as onCreate, for an intent delivered to the running
		// activity; it runs before onResume, so the new extras are in place when a row is next
		// tapped.
		Bundle extra = intent.getExtras();
		if(extra != null)
		{
			if(extra.containsKey("share"))
			{
				String type = extra.getString("share");
				if(type.equalsIgnoreCase("text"))
				{					
					sharedText = intent.getStringExtra(android.content.Intent.EXTRA_TEXT);
				}
				else if(type.equalsIgnoreCase("image"))
				{
					imageUri = (Uri)intent.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
				}
				else if(type.equalsIgnoreCase("multipleimage"))
				{
					imageUris = intent.getParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM);
				}			
			}
		}
	}	
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		Utility.setLanguage(res, pref);
		setViewResource();
		if(adsView != null)
			adsView.resumeAds();
		// When returning from the slide menu, the reload is skipped once and the flag is reset;
		// otherwise the list is rebuilt from the database.
		if(!isSlideMenu)
		{
			getChatList();
		}
		else
		{
			isSlideMenu = false;
		}
		isRecentChat = true;
		// Receivers are registered on every resume and removed in onPause, so broadcasts are
		// handled only while the screen is in front.
		registerReceiver(msgUpdateReceiver, filterMsgUpdateReceiver);
		registerReceiver(tempReceiver, tempFilter);
		registerReceiver(reintServiceReceiver, reintServiceFilter);
		registerReceiver(friendTypingReceiver, friendTypingFilter);
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		isRecentChat = false;
		isFromCreate = false;		
		if(adsView != null)
			adsView.pauseAds();
		// Dropping the shared content here means only a chat opened during this visit receives it.
		sharedText = null;
		imageUri = null;
		imageUris = null;
		try 
		{
			unregisterReceiver(msgUpdateReceiver);
			unregisterReceiver(reintServiceReceiver);
			unregisterReceiver(friendTypingReceiver);
			unregisterReceiver(tempReceiver);
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
				
	}
	
	private Handler typingHandler = new Handler();

	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// No menu is built until a row has been long-pressed and index has been set.
		if (index > -1) 
		{
			Users user = list.get(index);
			menu.setHeaderTitle(user.fullName);
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.chat_menu, menu);
		}
	}

	public boolean onContextItemSelected(MenuItem item) 
	{
		boolean status = false;
		switch (item.getItemId()) {
		case R.id.menu_delete:
			promptDeleteChat();
			status = true;
			break;
		default:
			status = super.onContextItemSelected(item);
		}
		return status;
	}
	
	// Clears the typing flag of the given user once the typing timeout has passed.
	private class UserTyping implements Runnable
	{
		private Users user;
		UserTyping(Users user)
		{
			this.user = user;
		}
		
		@Override
		public void run() 
		{
			// Walks the current list instead of changing the captured object, clears isType on
			// each entry whose _ID matches, then redraws.
			for(Users u:list)
			{
				if(u._ID == user._ID)
				{
					u.isType = false;
				}
			}
			adapter.notifyDataSetChanged();
		}
	}
	
	private BroadcastReceiver msgUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			getChatList();
		}
	};
	private IntentFilter filterMsgUpdateReceiver = new IntentFilter("action_chat_new_msg_receive");
		
	private BroadcastReceiver reintServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			socketService = SocketService.getInstance();
		}
	};
	private IntentFilter reintServiceFilter = new IntentFilter("action_re-int_service_object");
	
	private BroadcastReceiver friendTypingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String userId = intent.getStringExtra("Sender_id");
			for(Users user:list)
			{
				// Sender ids arrive as strings, so _ID is turned into a string for the comparison;
				// only the first match is flagged, and a UserTyping is queued on the main-thread
				// handler to clear it after 3000 ms.
				if(userId.equals(user._ID+""))
				{
					user.isType = true;
					adapter.notifyDataSetChanged();
					typingHandler.postDelayed(new UserTyping(user), 3000);
					break;
				}
			}
		}
	};
	private IntentFilter friendTypingFilter = new IntentFilter("action_friend_typing");	
		
	private BroadcastReceiver tempReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Shows the broadcast's string extra in a plain dialog.
			String string = intent.getStringExtra("string");
			new AlertDialog.Builder(context).setMessage(string)
				.setPositiveButton("ok", null).create().show();
		}
	};
	
	private IntentFilter tempFilter = new IntentFilter("tempfilter");
		
	private void getChatList()
	{
		// Rebuilds the list in place from getChatLatestForAll for userId, then hides the progress
		// bar.
		list.clear();
		adapter.notifyDataSetChanged();
		List<Users> _list = BuzzApp.dbSource.getChatLatestForAll(userId);	
		list.addAll(_list);
		adapter.notifyDataSetChanged();		
		progressBar.setVisibility(View.GONE);
	}
	
	private void setViewResource()
	{

		titleView.setText(R.string.chat);

	}
	
	private void promptDeleteChat()
	{
		// The user is captured now, so the dialog deletes the row that was pressed even if index
		// changes before the answer.
		final Users user = list.get(index);
		String msg = String.format(getString(R.string.delete_chat_with), user.fullName);
		new AlertDialog.Builder(getContext()).setMessage(msg)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					deleteConversation(user);
				}
			}).setNegativeButton(R.string.cancel, null).create().show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		int index;
			switch (requestCode) {
			// Results for request code 1111 carry an item_index, which is handed to
			// Utility.openScreen.
			case 1111:
				if(resultCode == RESULT_OK)
				{
					index = data.getExtras().getInt("item_index");
					Utility.openScreen(getContext(), index);
				}
				break;

			default:
				break;
			}
	}
	
	private ChatListActivity getContext()
	{
		return this;
	}	
	
	
	private void deleteConversation(Users users)
	{
		// The list is reloaded only when the database reports at least one deleted row.
		int d = BuzzApp.dbSource.deleteChatConversation(userId, users._ID);
		if(d > 0)
		{
			getChatList();
		}
	}


}
