/*
 * Shows a group's members for management. When online, the member list is fetched from the server
 * and merged into the local database, and the screen list is then rebuilt from that database. When
 * offline, only the local database is read. `addMember` and `removeMember` keep the database and
 * `groupDetails.userList` in step, and back navigation returns that `groupDetails` to the caller
 * as the result.
 */
package com.mivolia.buzzapp;

import android.app.ActionBar;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.mivolia.buzzapp.adapters.GroupManageMemberListAdapter;
import com.mivolia.buzzapp.customviews.BuzzAppAdView;
import com.mivolia.buzzapp.models.GroupDetails;
import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.AlertDialogManager;
import com.mivolia.buzzapp.util.BuzzUtils;
import com.mivolia.buzzapp.util.ConnectionDetector;
import com.mivolia.buzzapp.util.RequestApiController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManageGroupMemberActivity extends BaseActivity implements RequestApiController.AsyncTaskCompleteListener {
	/**
	 * Request code that onTaskCompleted uses to recognise the member-list response.
	 */
	private static final int REQUEST_GET_GROUP = 1001;
	private ActionBar actionBar;
	private ListView listView;
	private BuzzAppAdView adsView;
	private GroupManageMemberListAdapter adapter;
	private List<Users> list = new ArrayList<Users>();
	private GroupDetails groupDetails;
	private ConnectionDetector cd;
	private AlertDialogManager noConnDialog;
	private String adminID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_group_member);

		groupDetails = (GroupDetails) getIntent().getExtras().getSerializable(
				"group");
		adminID = groupDetails.adminUserID;

		actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setTitle(groupDetails.name);
		}

		adapter = new GroupManageMemberListAdapter(getContext(),
				R.layout.group_admin_member_item, list);
		adapter.setGroupAdminID(groupDetails.adminUserID);
		adapter.setGroupID(String.valueOf(groupDetails._ID));
		listView = (ListView) findViewById(R.id.usersList);
		listView.setAdapter(adapter);

		cd = new ConnectionDetector(getContext());
		noConnDialog = new AlertDialogManager();

		// Online, the list is filled only after the server reply has been merged into the
		// database; offline, the stored members are shown at once.
		if (cd.isConnectingToInternet()) {
			onLoadingList();
		} else {
			getGroupMembers();
		}

		adsView = new BuzzAppAdView(getContext());
		LinearLayout adsContainer = (LinearLayout) findViewById(R.id.bottom_ads_container);
		adsContainer.addView(adsView);
	}

	/**
	 * Appends one entry per membership row, so callers must clear `list` first to avoid
	 * duplicates. Each row's group_user_id is looked up as a user, then merged with the row's
	 * membership columns.
	 */
	private void getGroupMembers() {
		Cursor cursor = BuzzApp.dbSource.getGroupMemberList(groupDetails._ID);

		while (cursor.moveToNext()) {
			Users u = BuzzApp.dbSource.getUserByID(cursor.getString(cursor
					.getColumnIndex("group_user_id")));
			list.add(BuzzApp.dbSource.getGroupMemberDetails(u, cursor));
		}
		cursor.close();
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
		adsView.resumeAds();
	}

	@Override
	protected void onPause() {
		super.onPause();
		adsView.pauseAds();
	}

	/**
	 * Hands back the possibly edited groupDetails with RESULT_OK and finishes directly instead of
	 * calling super.
	 */
	@Override
	public void onBackPressed() {
		Intent data = new Intent();
		data.putExtra("group", groupDetails);
		setResult(RESULT_OK, data);
		finish();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private ManageGroupMemberActivity getContext() {
		return ManageGroupMemberActivity.this;
	}

	private void showNoConnection() {
		noConnDialog.showAlertDialog(getContext(),
				getString(R.string.no_connection_title),
				getString(R.string.no_connection_msg), false);
	}

	private void onLoadingList() {
		Map<String, String> map = new HashMap<String, String>();

		map.put("url", "http://buzzapp.example/apis/API2/api_list_fri_req_acc.php");
		map.put("User_ID", String.valueOf(userId));
		map.put("Group_ID", String.valueOf(groupDetails._ID));

		new RequestApiController(getContext(), map, true, REQUEST_GET_GROUP,
				"POST", this);
	}

	/**
	 * Writes the membership to the database, then updates the matching userList entry by _ID, or
	 * appends the user if there is none.
	 */
	public void addMember(Users user) {
		BuzzApp.dbSource.updateGroupMember(user, groupDetails._ID);
		for (Users u : groupDetails.userList) {
			if (u._ID == user._ID) {
				u.joinStatus = user.joinStatus;
				u.groupJoinDate = user.groupJoinDate;
				return;
			}
		}
		groupDetails.userList.add(user);
	}

	/**
	 * Unlike addMember, this only updates an entry that already exists; a user missing from
	 * userList is not added.
	 */
	public void removeMember(Users user) {
		BuzzApp.dbSource.updateGroupMember(user, groupDetails._ID);
		for (Users u : groupDetails.userList) {
			if (u._ID == user._ID) {
				u.joinStatus = user.joinStatus;
				u.groupJoinDate = user.groupJoinDate;
				u.groupLeftDate = user.groupLeftDate;
				u.groupRemovedBy = user.groupRemovedBy;
				return;
			}
		}
	}

	/**
	 * Counts members whose joinStatus is "joined" in any case, leaving out the admin. Example: the
	 * admin, two joined members and one who left give 2.
	 */
	public int countMember() {
		int count = 0;
		for(Users user:groupDetails.userList){
			if(user.joinStatus.equalsIgnoreCase("joined") 
					&& !adminID.equals(String.valueOf(user._ID)))
				count++;
		}
		return count;
	}

	@Override
	public void onTaskCompleted(String response, boolean requestLoading,
			int requestCode) {
		try {
			JSONObject json = new JSONObject(response);
			JSONArray jarr;
			Users us;
			JSONObject obj;

			// A non-ok status, or any other request code, falls through to showResponseMessage.
			if (json.getString("status").equalsIgnoreCase("ok")) {
				switch (requestCode) {
				case REQUEST_GET_GROUP:
					jarr = json.getJSONArray("users");
					for (int i = 0; i < jarr.length(); i++) {
						obj = jarr.getJSONObject(i);
						us = BuzzUtils.jsonToUser(obj);

						// For a known user, the membership row is updated or created. For an
						// unknown user, both the user and the membership are inserted, with _ID
						// replaced by the id addUser returns; an unknown entry with the current
						// user's own id is skipped.
						if (BuzzApp.dbSource.hasUser(String.valueOf(us._ID))) {
							if (BuzzApp.dbSource.hasGroupMember(us._ID,
									groupDetails._ID))
								BuzzApp.dbSource.updateGroupMember(us,
										groupDetails._ID);
							else
								BuzzApp.dbSource.addGroupMember(us,
										groupDetails._ID);
						} else {
							if (us._ID != userId) {
								us._ID = (int) BuzzApp.dbSource.addUser(us);
								BuzzApp.dbSource.addGroupMember(us,
										groupDetails._ID);
							}
						}
					}
					// The list is cleared before the reload because getGroupMembers only appends.
					list.clear();
					adapter.notifyDataSetChanged();
					getGroupMembers();
					return;
				default:
					break;
				}
			}
			showResponseMessage(json);
		} catch (Exception e) {
			e.printStackTrace();
			showToast(e.getMessage());
		}
	}

	@Override
	public void onError(Object object, boolean requestLoading, int requestCode) {

	}

}
