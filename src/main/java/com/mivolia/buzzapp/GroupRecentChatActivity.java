/*
 * Lists the current user's chat groups, loading them from the server when a network is available
 * and from the local database otherwise. Server replies arrive in onTaskCompleted, which writes
 * groups and members into BuzzApp.dbSource and then rebuilds the visible list from that database
 * through getGroupList. Tapping a row opens the group chat and forwards any shared text or images.
 * A long press records the row in index and the admin check in isMAdmin, and the context menu and
 * every later rename, delete or exit request read both.
 */
package com.mivolia.buzzapp;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivolia.buzzapp.adapters.GroupChatListAdapter;
import com.mivolia.buzzapp.customviews.BuzzAppAdView;
import com.mivolia.buzzapp.models.GroupDetails;
import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.BuzzUtils;
import com.mivolia.buzzapp.util.RequestApiController;
import com.mivolia.buzzapp.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupRecentChatActivity extends BaseActivity implements RequestApiController.AsyncTaskCompleteListener{
	/**
	 * Request codes for child activities, kept apart from the 1001–1006 codes that go to
	 * RequestApiController and come back as requestCode in onTaskCompleted.
	 */
	private static final int CREATE_GROUP = 2;
	private static final int GROUP_CHAT_REQUEST = 3;
	
	private static final int REQUEST_UPDATE_GROUP_TITLE = 1001;
	private static final int REQUEST_DELETE_GROUP_ADMIN = 1002;
	private static final int REQUEST_GET_GROUP = 1004;
	private static final int REQUEST_DELETE_GROUP = 1005;
	private static final int REQUEST_DELETE_EXIT_GROUP = 1006;
	
	private TextView titleView;
	private ActionBar actionbar;
	
	private Resources res;
	
	private ProgressBar progressBar;
	private ListView listView;
	
	/**
	 * The adapter holds this same list object, so it is only cleared and refilled in place, each
	 * time followed by notifyDataSetChanged.
	 */
	private List<GroupDetails> list = new ArrayList<GroupDetails>();
	
	private GroupChatListAdapter adapter;
	
	private AlertDialog grpEditDialog;
	private EditText grpTitleEdit;
	private String gTitle;
	
	private Intent intent;
	/**
	 * Position of the row being acted on, or -1 when none. Clicks and long presses set it. Only a
	 * successful delete or exit resets it to -1.
	 */
	private int index = -1;
	
	/**
	 * Content shared into the app. onPause clears it, so it is forwarded only to a chat opened
	 * while this screen is in the foreground.
	 */
	private String sharedText;
	private boolean isFromCreate = false;
	/**
	 * Static flag that is true between onResume and onPause, so other classes can tell whether
	 * this screen is showing.
	 */
	public static boolean isRecentChat;
	private boolean isResume;
	/**
	 * Set when the navigation menu opens, so the next onResume skips one reload.
	 */
	private boolean isSlideMenu;
	/**
	 * Computed on long press, before the context menu is built, to pick between the admin and
	 * member menu groups.
	 */
	private boolean isMAdmin;
	private BuzzAppAdView adsView;
	
	private Uri imageUri;
	private ArrayList<Uri> imageUris;
	
	private IntentFilter filterMsgUpdateReceiver = new IntentFilter("action_chat_new_msg_receive");
	private BroadcastReceiver msgUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent receivedIntent) {
			getChatList();
		}
	};
	
	private IntentFilter filterGroupReceiver = new IntentFilter("action_added_by_group_admin_receive");
	private BroadcastReceiver groupReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent receivedIntent) {
			getChatList();
		}
	};
	
	private IntentFilter reintServiceFilter = new IntentFilter("action_re-int_service_object");
	private BroadcastReceiver reintServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent receivedIntent) {
			// Picks up the current SocketService singleton again whenever the service broadcasts
			// that it was recreated.
			socketService = SocketService.getInstance();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_chat_list);
		
		isFromCreate = true;
		
		res = getResources();
		
		socketService = SocketService.getInstance();
		
		actionbar = getActionBar();
		if(actionbar != null){
			View actionView = LayoutInflater.from(this).inflate(R.layout.actionbar, null);
			
			View slideMenu = actionView.findViewById(R.id.slide_menu_btn);
			slideMenu.setVisibility(View.VISIBLE);
			slideMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isSlideMenu = true;
					BuzzUtils.openNavigation(getContext());
				}
			});
			
			titleView = (TextView)actionView.findViewById(R.id.title);

			View createBtn = actionView.findViewById(R.id.create_btn);
			createBtn.setVisibility(View.VISIBLE);
			createBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivityForResult(new Intent(getContext(), CreateGroupActivity.class), CREATE_GROUP);
				}
			});
			
			ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
			actionbar.setCustomView(actionView, lp);

			actionbar.setDisplayShowCustomEnabled(true);
			actionbar.setDisplayShowTitleEnabled(false);
			actionbar.setDisplayUseLogoEnabled(false);
			actionbar.setDisplayHomeAsUpEnabled(false);
			actionbar.setDisplayShowHomeEnabled(false);
		}
		
		intent = getIntent();
		
		// The "share" extra is matched case-insensitively against text, image and multipleimage.
		// Any other value leaves all shared fields untouched.
		Bundle extra = intent.getExtras();
		if(extra != null){
			if(extra.containsKey("share")){
				final String type = extra.getString("share");
				if(type.equalsIgnoreCase("text")){
					sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
				}else if(type.equalsIgnoreCase("image")){
					imageUri = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
				}else if(type.equalsIgnoreCase("multipleimage")){
					imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				}
			}
		}
		progressBar = (ProgressBar)findViewById(R.id.progress);
		
		listView = (ListView)findViewById(R.id.usersList);
		adapter = new GroupChatListAdapter(getContext(), R.layout.groupchat_item_layout, list);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
				// The position is kept so that onActivityResult for GROUP_CHAT_REQUEST can replace
				// this same row.
				index = pos;
				Intent intent = new Intent(getContext(), GroupChatActivity.class);
				if(sharedText != null && !sharedText.isEmpty()){
					intent.putExtra(Intent.EXTRA_TEXT, sharedText);
				}
				
				if(imageUri != null){
					intent.putExtra(Intent.EXTRA_STREAM, imageUri);
				}
				
				// When both a single image and an image list are present, the list overwrites the
				// single image, because both use the EXTRA_STREAM key.
				if(imageUris != null){
					intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
				}
				intent.putExtra("group", list.get(index));
				startActivityForResult(intent, GROUP_CHAT_REQUEST);
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
				GroupDetails group = list.get(pos);
				// Compares the stored admin ID text with userId turned into a string; for example,
				// userId 42 matches "42". Returning false lets the long press go on to open the
				// context menu registered below.
				isMAdmin = group.adminUserID.equals(userId+"");
				index = pos;
				return false;
			}
		});
		
		registerForContextMenu(listView);
		
		// Any failure while building or attaching the ad view is printed, and onCreate still
		// finishes.
		try{
			adsView = new BuzzAppAdView(getContext());
			LinearLayout adsContainer = (LinearLayout)findViewById(R.id.bottom_ads_container);
			adsContainer.addView(adsView);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Only the share extras are read here; the intent kept in the intent field is not
		// replaced.
		Bundle extra = intent.getExtras();
		if(extra != null){
			if(extra.containsKey("share")){
				final String type = extra.getString("share");
				if(type.equalsIgnoreCase("text")){
					sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
				}else if(type.equalsIgnoreCase("image")){
					imageUri = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
				}else if(type.equalsIgnoreCase("multipleimage")){
					imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
				}
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		isRecentChat = true;
		Utility.setLanguage(res, pref);
		setViewResource();
		adsView.resumeAds();
		
		// Coming back from the navigation menu skips one reload and clears the flag, so the next
		// resume reloads again.
		if(!isSlideMenu){
			getChatList();
		}else{
			isSlideMenu = false;
		}
		
		// Receivers are registered on every resume and removed in onPause, so list refreshes only
		// happen while the screen is in the foreground.
		registerReceiver(msgUpdateReceiver, filterMsgUpdateReceiver);
		registerReceiver(reintServiceReceiver, reintServiceFilter);
		registerReceiver(groupReceiver, filterGroupReceiver);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		isRecentChat = false;
		isFromCreate = false;
		isResume = false;
		adsView.pauseAds();
		// Shared content is discarded here, so a later resume does not forward it again.
		sharedText = null;
		imageUri = null;
		imageUris = null;
		
		// Unregistration failures are caught and printed.
		try{
			unregisterReceiver(msgUpdateReceiver);
			unregisterReceiver(reintServiceReceiver);
			unregisterReceiver(groupReceiver);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.group_menu, menu);
		
		// Admins see the admin menu group and everyone else sees the normal group. Both groups
		// come from the same menu resource.
		if(isMAdmin){
			menu.setGroupVisible(R.id.menu_admin_group, true);
			menu.setGroupVisible(R.id.menu_normal_group, false);
		}else{
			menu.setGroupVisible(R.id.menu_admin_group, false);
			menu.setGroupVisible(R.id.menu_normal_group, true);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.menu_rename_group:
			renameGroup();
			return true;
		case R.id.menu_deletegroup:
			new AlertDialog.Builder(getContext())
			.setTitle(R.string.delete_group)
			.setMessage(R.string.prompt_delete_dialog_msg)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The admin check is repeated on the stored row. An admin deletes the whole
					// group on the server; anyone else leaves it, with Remove_Listing set to 0.
					if(list.get(index).adminUserID.equals(userId+"")){
						onDeleteGroupByAdmin();
					}else{
						onDeleteExit(false);
					}
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.create().show();
			return true;
			
		case R.id.menu_delete_exit:
			new AlertDialog.Builder(getContext())
			.setTitle(R.string.delete_group)
			.setMessage(R.string.prompt_delete_exit_dialog_msg)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onDeleteExit(true);
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.create().show();
			return super.onContextItemSelected(item);
		case R.id.menu_clear_conversation:
			promptDeleteChat();
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}
	
	/**
	 * Sends a GET that removes the current user from the group, with the user as both removed
	 * member and remover. isDeleteExit sets Remove_Listing to 1 or 0 and chooses the request code.
	 * onTaskCompleted handles both codes the same way.
	 */
	protected void onDeleteExit(boolean isDeleteExit) {
		GroupDetails gd = list.get(index);
		String url = "http://chatservice.example/apis/API2/api_remove_group_member.php" + "?Group_ID="+gd._ID+"&User_ID="+userId+"&Removed_By="+userId+"&Remove_Listing="+(isDeleteExit?"1":"0");
		Map<String, String> map = new HashMap<String, String>();
		map.put("url", url);
		if(isDeleteExit){
			new RequestApiController(this, map, true, REQUEST_DELETE_EXIT_GROUP, "GET", this);
		}else{
			new RequestApiController(this, map, true, REQUEST_DELETE_GROUP, "GET", this);
		}
	}
	
	private void setViewResource() {
		titleView.setText(R.string.groups);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode){
		case CREATE_GROUP:
			if(resultCode == Activity.RESULT_OK){
				// The new group is only appended to the visible list here; the next getChatList
				// rebuilds the list from the database.
				GroupDetails gc = (GroupDetails)data.getExtras().getSerializable("group");
				list.add(gc);
				adapter.notifyDataSetChanged();
			}
			break;
		
		case GROUP_CHAT_REQUEST:
			if(resultCode == Activity.RESULT_OK){
				// If the chat returns a "remove" extra, the row is left alone. Otherwise the
				// returned group replaces the row at index.
				if(!data.getExtras().containsKey("remove")){
					GroupDetails gc  = (GroupDetails)data.getExtras().getSerializable("group");
					list.remove(index);
					list.add(index, gc);
					adapter.notifyDataSetChanged();
				}
			}
			break;
			
		case 1111:
			if(resultCode == Activity.RESULT_OK){
				// This local index hides the field. It is read from the result and passed on to
				// Utility.openScreen.
				int index = data.getExtras().getInt("item_index");
				Utility.openScreen(getContext(), index);
			}
			break;
		}
	}
	
	private GroupRecentChatActivity getContext() {
		return GroupRecentChatActivity.this;
	}
	
	private void renameGroup(){
		// The dialog and its text field are built once and reused for later renames.
		if(grpEditDialog == null){
			grpTitleEdit = new EditText(getContext());
			grpTitleEdit.setSingleLine(true);
			
			grpEditDialog = new AlertDialog.Builder(getContext())
			.setMessage(R.string.edit_group_title)
			.setView(grpTitleEdit)
			.setPositiveButton(R.string.update, null)
			.setNegativeButton(R.string.cancel, null)
			.create();
			
			// The positive button is rebound so that an empty title keeps the dialog open
			grpEditDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					Button b = grpEditDialog.getButton(AlertDialog.BUTTON_POSITIVE);
			        b.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The title is trimmed, so a title of only spaces counts as empty and
							// keeps the dialog open with an error.
							gTitle = grpTitleEdit.getText().toString().trim();
							if(gTitle.isEmpty()){
								grpTitleEdit.requestFocus();
								grpTitleEdit.setError(getString(R.string.please_provide_group_name));
							}else{
								grpEditDialog.dismiss();
								onUpdateGroupTitle();
							}
						}
					});
				}
			});
		}
		
		// Each time, the field is filled with the current name and the cursor goes to the end; any
		// earlier error is cleared.
		grpTitleEdit.setText(list.get(index).name);
		grpTitleEdit.setSelected(true);
		grpTitleEdit.setSelection(list.get(index).name.length());
		grpTitleEdit.setError(null);
		
		grpEditDialog.show();
	}
	
	protected void showDeleteGroupMsg() {
		new AlertDialog.Builder(getContext())
		.setMessage(R.string.group_deleted_successfully)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The row is removed only when the user taps OK. The database entry was already
				// deleted in onTaskCompleted.
				list.remove(index);
				adapter.notifyDataSetChanged();
			}
		})
		.create().show();
	}
	
	public void showMessage(String message){
		new AlertDialog.Builder(getContext())
		.setMessage(message)
		.setPositiveButton(R.string.ok, null)
		.create().show();
	}
	
	private void promptDeleteChat(){
		new AlertDialog.Builder(getContext())
		.setMessage(getString(R.string.prompt_clear_conversation_msg))
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Deletes only the group's messages from the local database. The toast fills the
				// group name into a format string.
				if(BuzzApp.dbSource.deleteGroupMessage(list.get(index)._ID)){
					String s = String.format(getString(R.string.group_message_deleted_successfully), list.get(index).name);
					showToast(s);
				}
			}
		})
		.setNegativeButton(R.string.cancel, null)
		.create().show();
	}
	
	/**
	 * gTitle comes from the rename dialog. The list and the database take the new title only after
	 * the server answers ok.
	 */
	private void onUpdateGroupTitle() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("url", "http://chatservice.example/apis/API2/api_edit_group.php");
		map.put("Title", gTitle);
		map.put("Group_ID", list.get(index)._ID+"");
		new RequestApiController(this, map, true, REQUEST_UPDATE_GROUP_TITLE, "POST", this);
	}
	
	private void onDeleteGroupByAdmin() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("url", "http://chatservice.example/apis/API2/api_delete_group.php");
		map.put("User_ID", userId+"");
		map.put("Group_ID", list.get(index)._ID+"");
		new RequestApiController(this, map, true, REQUEST_DELETE_GROUP_ADMIN, "POST", this);
	}
	
	private void getChatList(){
		// Clears the group chat notification, since this screen is about to show fresh group data.
		NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nMgr.cancel(GcmIntentService.GROUP_CHAT);
		
		progressBar.setVisibility(View.VISIBLE);
		// Without a network the list comes straight from the local database and no request is
		// sent.
		if(Utility.haveNetworkConnection(getContext())){
			Map<String, String> map = new HashMap<String, String>();
			map.put("url", "http://chatservice.example/apis/API2/api_list_groups.php");
			map.put("User_ID", userId+"");
			new RequestApiController(this, map, true, REQUEST_GET_GROUP, "POST", this);
		}else{
			progressBar.setVisibility(View.GONE);
			getGroupList();
		}
	}

	@Override
	public void onError(Object object, boolean requestLoading, int requestCode) {
	}

	/**
	 * Runs the matching branch only when "status" equals "ok", ignoring case. A non-ok status, or
	 * a request code with no branch, falls through to showResponseMessage. Bad JSON or a missing
	 * key shows the exception message as a toast.
	 */
	@Override
	public void onTaskCompleted(String response, boolean requestLoading, int requestCode) {
		try{
			 JSONObject json = new JSONObject(response);
			 if(json.getString("status").equalsIgnoreCase("ok")){
				 switch(requestCode){
				 case REQUEST_UPDATE_GROUP_TITLE:
					 list.get(index).name = gTitle;
					 adapter.notifyDataSetChanged();
					 BuzzApp.dbSource.updateGroup(list.get(index));
					 showMessage(getString(R.string.group_title_udpated_successfully));
					 return;
					 
				 case REQUEST_DELETE_GROUP_ADMIN:
					 BuzzApp.dbSource.deleteGroup(list.get(index)._ID);
					 showDeleteGroupMsg();
					 return;
					 
				 case REQUEST_GET_GROUP:
					 progressBar.setVisibility(View.GONE);
					 // The list is emptied before parsing so stale rows are not shown while the
					 // database is updated.
					 list.clear();
					 adapter.notifyDataSetChanged();
					 
					 JSONArray jarr = json.getJSONArray("Groups");
					 for(int i=0; i<jarr.length(); i++){
						 
						 GroupDetails gd = new GroupDetails();
						 
						 JSONObject jGroup = jarr.getJSONObject(i);
						 
						 gd._ID = jGroup.getLong("Group_ID");
						 gd.adminUserID = jGroup.getString("Admin_User_ID");
						 gd.createdDateTime =  jGroup.getString("Created_Date_Time");
						 gd.name = jGroup.getString("Title");
						 
						 // Each group is updated if already stored, or inserted if not, keyed by
						 // Group_ID.
						 if(BuzzApp.dbSource.hasGroup(gd._ID)){
							 BuzzApp.dbSource.updateGroup(gd);
						 }else{
							 BuzzApp.dbSource.addGroup(gd);
						 }
						 
						 // Group members
						 JSONArray mJArr = jGroup.getJSONArray("Members");
						 for(int j=0; j<mJArr.length(); j++){
							 Users u = BuzzUtils.jsonToUser(mJArr.getJSONObject(j));
							 // For a known user the membership is updated or added. An unknown
							 // user is inserted first, and the returned row ID becomes u._ID
							 // before the membership is added; for example, a new row ID 17 links
							 // member 17 to this group.
							 if(BuzzApp.dbSource.hasUser(u._ID+"")){
								 if(BuzzApp.dbSource.hasGroupMember(u._ID, gd._ID)){
									 BuzzApp.dbSource.updateGroupMember(u, gd._ID);
								 }else{
									 BuzzApp.dbSource.addGroupMember(u, gd._ID);
								 }
							 }else{
								 u._ID = (int)BuzzApp.dbSource.addUser(u);
								 BuzzApp.dbSource.addGroupMember(u, gd._ID);
							 }
						 }
					 }
					 // The visible list is rebuilt from the database rather than from the
					 // response, so it also shows members and unread counts stored there.
					 getGroupList();
					 
					 // getGroupList has already notified the adapter. The extra call is harmless,
					 // and an empty result shows a toast instead.
					 if(list.size() > 0){
						 adapter.notifyDataSetChanged();
					 }else{
						 showToast(R.string.no_group_found);
					 }
					 return;
					 
				 case REQUEST_DELETE_GROUP:
				 case REQUEST_DELETE_EXIT_GROUP:
					 onDeleteExitGroupSuccess();
					 return;
				 }
			 }
			showResponseMessage(json);
		}catch(Exception e){
			e.printStackTrace();
			showToast(e.getMessage());
		}
	}

	/**
	 * The group ID is read from the row before the row is removed, so the database delete targets
	 * the same group.
	 */
	private void onDeleteExitGroupSuccess() {
		BuzzApp.dbSource.deleteGroup(list.get(index)._ID);
		list.remove(index);
		adapter.notifyDataSetChanged();
		index = -1;
		showMessage(getString(R.string.group_deleted_successfully));
	}
	
	/**
	 * Builds each group from the database cursor, adds its members by looking up each
	 * group_user_id and merging the member columns, and counts the current user's unread messages.
	 * Both cursors are closed after their loops.
	 */
	private void getGroupList(){
		progressBar.setVisibility(View.GONE);
		list.clear();
		adapter.notifyDataSetChanged();
		
		Cursor cursor = BuzzApp.dbSource.getGroupList();
		while(cursor.moveToNext()){
			GroupDetails gd = BuzzApp.dbSource.cursorToGroupDetails(cursor);
			
			Cursor usrCur = BuzzApp.dbSource.getGroupMemberList(gd._ID);
			while(usrCur.moveToNext()){
				Users u = BuzzApp.dbSource.getUserByID(usrCur.getLong(usrCur.getColumnIndex("group_user_id"))+"");
				u = BuzzApp.dbSource.getGroupMemberDetails(u, usrCur);
				gd.userList.add(u);
			}
			usrCur.close();
			gd.TotalUnreadMSGOfGroup = BuzzApp.dbSource.getUnreadGroupMessageCount(gd._ID, userId);
			list.add(gd);
		}
		cursor.close();
		adapter.notifyDataSetChanged();
	}
}
