/*
 * Lets the user name a new chat group, pick members from a friends list, create the group on the
 * server and store the result locally. onCreate builds the custom action bar and the search box,
 * and when online calls getList. Its reply reaches onTaskCompleted under REQUEST_GET_FRIENDS and
 * fills the shared list and the adapter. Either the action-bar Create text or the menu_create item
 * checks the title and the selections, builds memberID and calls onCreateGroup. That reply saves
 * the group and its members through BuzzApp.dbSource and ends the activity with the new
 * GroupDetails as its result.
 */
package com.mivolia.buzzapp;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivolia.buzzapp.adapters.SelectGroupUserAdapter;
import com.mivolia.buzzapp.models.GroupDetails;
import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.AlertDialogManager;
import com.mivolia.buzzapp.util.BuzzUtils;
import com.mivolia.buzzapp.util.ConnectionDetector;
import com.mivolia.buzzapp.util.RequestApiController;
import com.mivolia.buzzapp.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateGroupActivity extends BaseActivity implements RequestApiController.AsyncTaskCompleteListener {

	private ConnectionDetector cd;
	private ActionBar actionBar;
	private SharedPreferences pref;
	private ListView listView;
	private ProgressDialog pDialog;
	private EditText titleView, editsearch;
	/**
	 * Both are set by a create handler just before onCreateGroup reads them; title is read again
	 * when the create reply is parsed.
	 */
	private String memberID, title;

	/**
	 * Filled only from the friends reply, and the adapter is built over this same list, so the
	 * create handlers read isSelected from these entries.
	 */
	private List<Users> list = new ArrayList<Users>();
	/**
	 * Passed to RequestApiController and handed back to onTaskCompleted to tell the two replies
	 * apart.
	 */
	private static final int REQUEST_CREATE_GROUP = 1001, REQUEST_GET_FRIENDS = 1002;
	/**
	 * Stays null until a non-empty friends list arrives, which is why every filter call checks it
	 * first.
	 */
	private SelectGroupUserAdapter adapter;
	private AlertDialogManager noConnDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_group);

		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		actionBar = getActionBar();
		if (actionBar != null) {
			View actionView = LayoutInflater.from(getContext()).inflate(R.layout.actionbar, null);

			TextView createBtn = ((TextView) actionView.findViewById(R.id.create_text_btn));
			createBtn.setVisibility(View.VISIBLE);
			createBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Same checks as the menu_create branch of onOptionsItemSelected: an empty
					// title stops here with an error shown on the field.
					title = titleView.getText().toString().trim();
					if (title.isEmpty()) {
						titleView.requestFocus();
						titleView.setError(getString(R.string.please_provide_group_name));
						return;
					}
					boolean isAny = false;
					StringBuilder sb = new StringBuilder();
					for (Users u : list) {
						if (u.isSelected) {
							isAny = true;
							// Each selected ID is followed by a comma, so selecting IDs 4 and 9
							// gives "4,9," and that string is sent as is.
							sb.append(u._ID).append(",");
						}
					}
					if (!isAny) {
						showErrorMessage(getString(R.string.select_atleast_one_contact));
						return;
					}

					memberID = sb.toString();
					if (cd.isConnectingToInternet()) {
						onCreateGroup();
					} else {
						showNoConnection();
					}
				}
			});
			// This local TextView shadows the titleView field, which is still null at this point
			// and is assigned the EditText further down; the click handler above reads the field
			// only when clicked.
			TextView titleView = ((TextView) actionView.findViewById(R.id.title));
			titleView.setText(R.string.create_group);
			ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.WRAP_CONTENT);

			actionBar.setCustomView(actionView, lp);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setTitle(getString(R.string.create_group));
		}

		titleView = (EditText) findViewById(R.id.group_title);
		listView = (ListView) findViewById(R.id.usersList);
		editsearch = (EditText) findViewById(R.id.search);
		editsearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Filters on every edit, lower-cased with the default locale; unlike the
				// search-key path it does not trim, so trailing spaces reach the adapter.
				String text = editsearch.getText().toString().toLowerCase(Locale.getDefault());
				if (adapter != null) {
					adapter.filter(text);
				}
			}
		});
		editsearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String text = editsearch.getText().toString().trim().toLowerCase(Locale.getDefault());
					if (adapter != null) {
						adapter.filter(text);
					}
					Utility.hideKeyboard(getContext());
					handled = true;
				}

				// Returning false for other actions leaves them to the editor's default handling.
				return handled;
			}
		});
		findViewById(R.id.close_search).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text also fires afterTextChanged with an empty string, so the
				// explicit filter call repeats that reset.
				editsearch.setText("");
				if (adapter != null) {
					adapter.filter("");
				}
				Utility.hideKeyboard(getContext());
			}

		});

		cd = new ConnectionDetector(getContext());
		noConnDialog = new AlertDialogManager();
		// The friends list is requested only here; when offline the dialog is shown and the list
		// stays empty, with no retry in this class.
		if (cd.isConnectingToInternet()) {
			getList();
		} else {
			showNoConnection();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_create, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Validation failures return true at once, but a started or offline create only breaks
		// with isHandled false, so that path also reaches super.onOptionsItemSelected.
		boolean isHandled = false;
		switch (item.getItemId()) {
		case R.id.menu_create:
			title = titleView.getText().toString().trim();
			if (title.isEmpty()) {
				titleView.requestFocus();
				titleView.setError(getString(R.string.please_provide_group_name));
				return true;
			}
			boolean isAny = false;
			StringBuilder sb = new StringBuilder();
			for (Users u : list) {
				if (u.isSelected) {
					isAny = true;
					sb.append(u._ID).append(",");
				}
			}
			if (!isAny) {
				showErrorMessage(getString(R.string.select_atleast_one_contact));
				return true;
			}

			memberID = sb.toString();
			if (cd.isConnectingToInternet()) {
				onCreateGroup();
			} else {
				showNoConnection();
			}
			break;
		// The up arrow closes the activity without setting a result.
		case android.R.id.home:
			finish();
			isHandled = true;
			break;
		default:
			break;
		}
		if (!isHandled) {
			isHandled = super.onOptionsItemSelected(item);
		}
		return isHandled;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	protected void showErrorMessage(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(message).setPositiveButton(R.string.ok, null);
		builder.create().show();
	}

	/**
	 * The activity finishes only from the OK button, returning the group under the "group" extra
	 * with RESULT_OK.
	 */
	protected void showSuccessMessage(final GroupDetails gc, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent data = new Intent();
				data.putExtra("group", gc);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		builder.create().show();
	}

	// ***********Requesting data from server*****************//

	private void showNoConnection() {
		noConnDialog.showAlertDialog(getContext(), getString(R.string.no_connection_title),
				getString(R.string.no_connection_msg), false);
	}

	/**
	 * Returns the activity itself so anonymous listeners can pass it where a Context is needed.
	 */
	private CreateGroupActivity getContext() {
		return this;
	}

	/**
	 * Sends title, the caller's userId and the comma list memberID as POST fields, with the
	 * endpoint carried in the same map under "url"; the reply returns to onTaskCompleted as
	 * REQUEST_CREATE_GROUP.
	 */
	protected void onCreateGroup() {

		Map<String, String> map = new HashMap<String, String>();

		map.put("url", "http://chat.example/apis/API2/api_create_group.php");
		map.put("Title", title);
		map.put("User_ID", userId + "");
		map.put("Member_ID", memberID);

		new RequestApiController(this, map, true, REQUEST_CREATE_GROUP, "POST", this);
	}

	/**
	 * Asks for the caller's friends; the reply returns to onTaskCompleted as REQUEST_GET_FRIENDS.
	 */
	private void getList() {
		Map<String, String> map = new HashMap<String, String>();

		map.put("url", "http://chat.example/apis/API2/api_list_fri_req_acc.php");
		map.put("User_ID", userId + "");

		new RequestApiController(this, map, true, REQUEST_GET_FRIENDS, "POST", this);
	}

	@Override
	public void onTaskCompleted(String response, boolean requestLoading, int requestCode) {
		try {
			// A status other than "ok" (case ignored) or an unknown request code goes to
			// showResponseMessage; bad JSON or a missing key throws and ends as a toast of the
			// exception message.
			JSONObject json = new JSONObject(response);
			if (json.getString("status").equalsIgnoreCase("ok")) {
				switch (requestCode) {
				case REQUEST_CREATE_GROUP: {
					GroupDetails gd = new GroupDetails();
					gd._ID = json.getLong("Group_ID");
					gd.adminUserID = json.getString("Admin_User_ID");
					// The name comes from the title field, not from the reply.
					gd.name = title;
					gd.createdDateTime = json.getString("Created_Date_Time");
					BuzzApp.dbSource.addGroup(gd);

					JSONArray jarr = json.getJSONArray("Members");
					for (int i = 0; i < jarr.length(); i++) {
						Users u = BuzzUtils.jsonToUser(jarr.getJSONObject(i));
						// Members already stored as users are added to or updated in this group.
						// Unknown ones are inserted first and, before being linked, take as their
						// _ID the row ID returned by addUser, cast to int.
						if (BuzzApp.dbSource.hasUser(u._ID + "")) {
							if (BuzzApp.dbSource.hasGroupMember(u._ID, gd._ID)) {
								BuzzApp.dbSource.updateGroupMember(u, gd._ID);
							} else {
								BuzzApp.dbSource.addGroupMember(u, gd._ID);
							}
						} else {
							u._ID = (int) BuzzApp.dbSource.addUser(u);
							BuzzApp.dbSource.addGroupMember(u, gd._ID);
						}
					}
					showSuccessMessage(gd, getString(R.string.group_created_successfully));
				}
					break;
				case REQUEST_GET_FRIENDS: {
					JSONArray jarr = json.getJSONArray("users");
					for (int i = 0; i < jarr.length(); i++) {
						Users user = BuzzUtils.jsonToUser(jarr.getJSONObject(i));
						// Friends are written to the local store only if absent, but every one is
						// appended to list.
						if (!BuzzApp.dbSource.hasUser(user._ID + "")) {
							BuzzApp.dbSource.addUser(user);
						}
						list.add(user);
					}
					// An empty reply leaves adapter null, so search does nothing and both create
					// handlers always report that no contact is selected.
					if (list.size() > 0) {
						adapter = new SelectGroupUserAdapter(getContext(),
								R.layout.simple_list_item_multiplechoice1, list);
						listView.setAdapter(adapter);
					} else {
						Toast.makeText(getContext(), R.string.no_friends_found, Toast.LENGTH_LONG).show();
					}
				}
					break;
				default:
					showResponseMessage(json);
					break;
				}
			} else {
				showResponseMessage(json);
			}
		} catch (Exception e) {
			e.printStackTrace();
			showToast(e.getMessage());
		}
	}

	@Override
	public void onError(Object object, boolean requestLoading, int requestCode) {

	}
}
