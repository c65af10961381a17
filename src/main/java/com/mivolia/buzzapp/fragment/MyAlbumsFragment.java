/*
 * Shows the signed-in user's albums in a grid and lets the user open, edit or delete each one. The
 * albums are loaded from the server on a background task. Every path shares `list`, which backs
 * the adapter, and `selIndex`, which records the cell last tapped or long-pressed. The context
 * menu, the edit dialog, delete and the photo-screen result all act on the album at that index.
 * Network calls run in `AsyncTask.doInBackground`, while `list` is changed only in `onPreExecute`
 * or `onPostExecute` on the UI thread, each time followed by `notifyDataSetChanged`. Each task's
 * `extractJson` reduces the server reply to a string that is empty on success or holds a message
 * to show.
 */
package com.mivolia.buzzapp.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivolia.buzzapp.PhotosActivity;
import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.adapters.AlbumsAdapter;
import com.mivolia.buzzapp.models.Albums;
import com.mivolia.buzzapp.util.AlertDialogManager;
import com.mivolia.buzzapp.util.BuzzUtils;
import com.mivolia.buzzapp.util.CompatibilityUtil;
import com.mivolia.buzzapp.util.ConnectionDetector;
import com.mivolia.buzzapp.util.HttpCalls;
import com.mivolia.buzzapp.util.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAlbumsFragment extends Fragment {
	
	/**
	 * The one list the adapter was built with; it is only cleared, appended to or edited in place,
	 * never reassigned, so the adapter keeps seeing the current contents.
	 */
	private List<Albums> list = new ArrayList<Albums>();
	private AlbumsAdapter adapter;
	private GridView gridView;
	private TextView emptyView;
	
	private AlertDialogManager noConnDialog;
	private ConnectionDetector cd;
	private SharedPreferences pref;
	
	private ProgressDialog progressDialog;
	private ProgressBar progressBar;
	private AlertDialog editAlbumDialog;
	
	private EditText albumTitleEdit;
	private CheckBox isPrivateAlbumChk;
	
	
	/**
	 * Set by a tap or long press before `PhotosActivity` or the context menu opens, and read later
	 * by those handlers; it stays correct only while `list` is not reordered in between.
	 */
	private int selIndex;
	/**
	 * Request code used to recognise the `PhotosActivity` result in `onActivityResult`.
	 */
	private static final int PHOTO_LIST_VIEW = 2;
	private boolean isTablet;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		isTablet = CompatibilityUtil.isTablet(getActivity());
		pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		View view = inflater.inflate(R.layout.gridview, null);
		emptyView = (TextView) view.findViewById(R.id.empty_msg_view);
		progressBar = (ProgressBar) view.findViewById(R.id.progress);
		
		gridView = (GridView) view.findViewById(R.id.gridview);
		adapter = new AlbumsAdapter(getActivity(), R.layout.album_item, list);
		gridView.setAdapter(adapter);
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				Intent i = new Intent(getActivity(), PhotosActivity.class);
				// The tapped album object goes along as an extra, with `isFriendsAlbum` set to
				// `false` for this grid.
				i.putExtra("album", list.get(index));
				i.putExtra("isFriendsAlbum", false);
				selIndex = index;
				startActivityForResult(i, PHOTO_LIST_VIEW);
			}
		});
		
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
				selIndex = index;
				// Returning `false` leaves the long press unconsumed, so the grid goes on to open
				// the context menu registered below, which reads the `selIndex` stored here.
				return false;
			}
		});
		
		registerForContextMenu(gridView);
		
		cd = new ConnectionDetector(getActivity());
		noConnDialog = new AlertDialogManager();
		
		// Loading starts only when a connection is reported; otherwise the alert is shown, the
		// grid stays empty, and nothing here retries later.
		if(cd.isConnectingToInternet())
			onLoadingList();
		else
			showNoConnection();
		return view;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		new MenuInflater(getActivity()).inflate(R.menu.menu_albums, menu);
		menu.setHeaderTitle(list.get(selIndex).title);
		// The first entry of `menu_albums` is hidden for this grid, leaving the edit and delete
		// entries handled in `onContextItemSelected`.
		menu.getItem(0).setVisible(false);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_edit:
			showEditAblumDialog();
			break;
		case R.id.menu_delete:
			// Connectivity is checked before the confirmation dialog, so an offline user gets the
			// no-connection alert instead of a prompt that would then fail.
			if(cd.isConnectingToInternet())
				confirmDelete();
			else
				showNoConnection();
			break;

		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case PHOTO_LIST_VIEW:
			// On `RESULT_OK` the photo screen returns the new photo count under `length` and a
			// cover path, which are written into the album at `selIndex` in place; `data` is read
			// without a null check.
			if(resultCode == Activity.RESULT_OK) {
				Albums album = list.get(selIndex);
				album.counter = data.getExtras().getInt("length");
				album.coverThumbPath = data.getExtras().getString("cover_path");
				adapter.notifyDataSetChanged();
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Calls `Utility.setLanguage` with the saved preferences, then re-reads the empty-list string
	 * so the view uses the resources now in effect.
	 */
	public void onUpdateResource() {
		Utility.setLanguage(getResources(), pref);
		emptyView.setText(R.string.no_album);
	}
	
	private void showNoConnection() {
		noConnDialog.showAlertDialog(getActivity(), getString(R.string.no_connection_title), getString(R.string.no_connection_msg), false);
	}
	
	private void onLoadingList() {
		new AsyncTask<Void, Void, String>() {
			// Parsed albums are collected here off the UI thread and merged into `list` only in
			// `onPostExecute`, so the adapter's list is never touched from the background thread.
			List<Albums> _list = new ArrayList<Albums>();
			// kept for the result: the user may leave the screen while the list loads
			Activity activity = getActivity();
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				_list = new ArrayList<Albums>();
				// Clearing the shown list first means a reload replaces the albums rather than
				// appending duplicates.
				list.clear();
				adapter.notifyDataSetChanged();
				progressBar.setVisibility(View.VISIBLE);
			}
			
			@Override
			protected String doInBackground(Void... params) {
				// The user id comes from preferences, defaulting to 0 when none is stored.
				String url = "http://api.example/apis/API2/api_list_user_albums.php?User_ID=" + pref.getInt("user_id", 0) + "&Is_All=1";
				HttpCalls request = new HttpCalls();
				String result = null;
				try {
					request.onGetExecute(url);
					result = extractJson(request.contents);
				} catch (JSONException e) {
					e.printStackTrace();
					// Error text comes from the captured `activity` rather than the fragment, so
					// these lookups do not depend on the fragment still being attached.
					result = activity.getString(R.string.json_parsing_error);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					result = activity.getString(R.string.clientprotocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					result = activity.getString(R.string.io_error);
				}
				return result;
			}
			
			private String extractJson(String contents) throws JSONException {
				JSONObject json;
				JSONArray jarr;
				String error = "";;
				json = new JSONObject(contents);
				// Both branches leave the result empty, so a reply whose status is not ok ends up
				// like one with no albums; only parse or network failures produce a message.
				if(json.getString("status").equalsIgnoreCase("ok")) {
					jarr = json.getJSONArray("Album");
					for(int i = 0; i < jarr.length(); i++) {
						json = jarr.getJSONObject(i);
						// Each array element is turned into an `Albums` by
						// `BuzzUtils.jsonToAlbum`; a reply with an ok status but no `Album` array
						// throws `JSONException` and becomes the parsing-error text.
						_list.add(BuzzUtils.jsonToAlbum(json));
					}
					error = "";
				} else {
					error = "";
				}
				return error;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				progressBar.setVisibility(View.GONE);
				// Any parsed album is shown, whatever the result string holds. With none, an empty
				// result calls `updateView` to show the no-album text. A non-empty result is
				// toasted, and `null` gives the generic message. For example, an ok reply with an
				// empty array ends in the no-album view.
				if(_list.size() > 0) {
					emptyView.setVisibility(View.GONE);
					for(Albums album : _list) {
						list.add(album);
					}
					adapter.notifyDataSetChanged();
				} else {
					if(result != null) {
						if(result.equals("")) {
							updateView();
						} else
							Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(activity, R.string.something_goes_wrong, Toast.LENGTH_LONG).show();
					}
				}
			}
		}.execute();
	}
	
	/**
	 * Shows the no-album message when the list is empty and hides it otherwise; it runs after a
	 * delete and after an album is added.
	 */
	protected void updateView() {
		if(list.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
			emptyView.setText(R.string.no_album);
		} else if(list.size() > 0) {
			if(emptyView.getVisibility() == View.VISIBLE)
				emptyView.setVisibility(View.GONE);
		}
	}
	
	private void confirmDelete() {
		new AlertDialog.Builder(getActivity()).setTitle(R.string.delete).setMessage(R.string.confirm_album_delete)
		.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onDeletingAlbum();
			}
		}).setNegativeButton(R.string.cancel, null).create().show();
	}
	
	protected void onDeletingAlbum() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// `progressDialog` is shared by the delete and update tasks and is dismissed and
				// nulled in their `onPostExecute`.
				progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.please_wait));
			}
			
			@Override
			protected String doInBackground(Void... params) {
				// The album id is read from `list` at `selIndex` on the background thread, using
				// the index set when the context menu opened.
				String url = "http://api.example/apis/API2/api_delete_album.php?Album_ID=" + list.get(selIndex).ID;
				HttpCalls request = new HttpCalls();
				String result = "";
				try {
					request.onGetExecute(url);
					result = extractJson(request.contents);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					result = getString(R.string.clientprotocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					result = getString(R.string.io_error);
				} catch (JSONException e) {
					e.printStackTrace();
					result = getString(R.string.json_parsing_error);
				}
				return result;
			}

			private String extractJson(String contents) throws JSONException {
				JSONObject json = new JSONObject(contents);
				String error = "";
				// Success means a status of ok, compared case-insensitively. Otherwise the
				// server's `message` is returned, or a generic invalid-response text when there is
				// none. For example, a reply with status fail and message X yields "X" in the
				// error dialog.
				if(json.getString("status").equalsIgnoreCase("ok")) {
					error = "";
				} else {
					if(json.getString("status").equalsIgnoreCase("ok") || !json.has("message"))
						error = getString(R.string.invalid_response_from_server);
					else
						error = json.getString("message");
				}
				return error;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if(progressDialog != null)
					progressDialog.dismiss();
				progressDialog = null;
				if(result.isEmpty()) {
					// An empty result means the server deleted the album, so the entry at the same
					// index is dropped; `updateView` then shows the empty message if it was the
					// last album.
					list.remove(selIndex);
					adapter.notifyDataSetChanged();
					Toast.makeText(getActivity(), getString(R.string.album_deleted), Toast.LENGTH_SHORT).show();
				} else
					showErrorMessage(result);
				updateView();
			}
		}.execute();
	}

	private void showErrorMessage(String message) {
		new AlertDialog.Builder(getActivity()).setTitle("Error").setMessage(message)
		.setPositiveButton(R.string.ok, null).create().show();
	}

	private void showEditAblumDialog() {
		// The dialog and its views are built once and reused. The listeners read the fields at
		// click time, so each showing acts on the current `selIndex`.
		if(editAlbumDialog == null) {
			View editAlbumView = LayoutInflater.from(getActivity()).inflate(R.layout.create_album_layout, null);
			albumTitleEdit = (EditText) editAlbumView.findViewById(R.id.albumTitleEdit);
			isPrivateAlbumChk = (CheckBox) editAlbumView.findViewById(R.id.make_private_chk);
			
			editAlbumView.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editAlbumDialog.dismiss();
				}
			});
			Button editAlbumButton = (Button) editAlbumView.findViewById(R.id.creating_album_btn);
			editAlbumButton.setText(getString(R.string.update));
			editAlbumButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The title is trimmed. A blank title keeps the dialog open and marks the
					// field with an error instead of sending a request.
					String title = albumTitleEdit.getText().toString().trim();
					if(title.isEmpty()) {
						albumTitleEdit.requestFocus();
						albumTitleEdit.setError(getString(R.string.please_enter_title));
					} else if(cd.isConnectingToInternet()) {
						editAlbumDialog.dismiss();
						// A copy is built instead of editing the list entry, so `list` keeps the
						// old values until the server confirms. Only title and privacy come from
						// the dialog; the other fields are carried over from the original album.
						Albums _album = new Albums();
						Albums album = list.get(selIndex);
						_album.counter = album.counter;
						_album.title = title;
						_album.isPrivate = isPrivateAlbumChk.isChecked();
						_album.ID = album.ID;
						_album.coverPath = album.coverPath;
						_album.coverThumbPath = album.coverThumbPath;
						_album.friendID = album.friendID;
						_album.friendName = album.friendName;
						onUpdatingAlbum(_album);
					} else {
						showNoConnection();
					}
				}
			});
			editAlbumDialog = new AlertDialog.Builder(getActivity()).setView(editAlbumView).create();
		}
		// The fields are refilled from the selected album on every showing, and any earlier
		// validation error is cleared, so a reused dialog never shows stale input.
		Albums album = list.get(selIndex);
		albumTitleEdit.setText(album.title);
		isPrivateAlbumChk.setChecked(album.isPrivate);
		albumTitleEdit.setError(null);
		editAlbumDialog.show();
	}

	protected void onUpdatingAlbum(final Albums album) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.please_wait));
			}

			@Override
			protected String doInBackground(Void... params) {
				HttpCalls request = new HttpCalls();
				String result = "";
				try {
					// `HttpCalls.onUpdateAlbum` sends the edited copy; its reply is judged by the
					// same ok or message rules as a delete.
					request.onUpdateAlbum(album);
					result = extractJson(request.contents);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					result = getString(R.string.clientprotocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					result = getString(R.string.io_error);
				} catch (JSONException e) {
					e.printStackTrace();
					result = getString(R.string.json_parsing_error);
				}
				return result;
			}

			private String extractJson(String contents) throws JSONException {
				JSONObject json = new JSONObject(contents);
				String error = "";
				if(json.getString("status").equalsIgnoreCase("ok")) {
					error = "";
				} else {
					if(json.getString("status").equalsIgnoreCase("ok") || !json.has("message"))
						error = getString(R.string.invalid_response_from_server);
					else
						error = json.getString("message");
				}
				return error;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if(progressDialog != null)
					progressDialog.dismiss();
				progressDialog = null;				
				if(result.isEmpty()) {
					// On success the copy replaces the entry at the same position, keeping the
					// grid order. On failure `list` still holds the unchanged album and only the
					// error dialog appears.
					list.remove(selIndex);
					list.add(selIndex, album);
					adapter.notifyDataSetChanged();
					Toast.makeText(getActivity(), getString(R.string.album_updated), Toast.LENGTH_SHORT).show();
				} else
					showErrorMessage(result);
			}
		}.execute();
	}

	/**
	 * Appends an album supplied by the caller at the end of the grid; `updateView` then keeps the
	 * empty message hidden because the list is non-empty.
	 */
	public void addNewAlbum(Albums album) {
		emptyView.setVisibility(View.GONE);
		list.add(album);
		adapter.notifyDataSetChanged();
		updateView();
	}
}
