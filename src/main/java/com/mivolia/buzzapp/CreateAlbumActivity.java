/*
 * Lets the user name a new album and mark it private. Once the title is non-empty and a connection
 * is present, it hands an Albums model to CreateAlbumTask. The task reports back through
 * OnCreateAlbumListener. On success a dialog appears, and its OK button returns the album to the
 * caller with RESULT_OK and finishes. On failure an error dialog appears. One AlertDialogManager
 * shows both the no-connection and failure messages.
 */
package com.mivolia.buzzapp;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;

import com.mivolia.buzzapp.listeners.OnCreateAlbumListener;
import com.mivolia.buzzapp.models.Albums;
import com.mivolia.buzzapp.util.AlertDialogManager;
import com.mivolia.buzzapp.util.ConnectionDetector;
import com.mivolia.buzzapp.util.CreateAlbumTask;

public class CreateAlbumActivity extends BaseActivity implements
		OnCreateAlbumListener {
	private SharedPreferences pref ;
	private ConnectionDetector cd;
	private AlertDialogManager noConnDialog; 
	private ActionBar actionbar;
	private EditText albumTitleEdit;
	private CheckBox isPrivateAlbumChk;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_albums);
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		actionbar = getActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setDisplayShowHomeEnabled(true);
		actionbar.setTitle(R.string.create_album);
		albumTitleEdit = (EditText) findViewById(R.id.albumTitleEdit);
		isPrivateAlbumChk= (CheckBox) findViewById(R.id.make_private_chk);
		findViewById(R.id.cancel_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		findViewById(R.id.creating_album_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The title is trimmed, so a whitespace-only title counts as empty and leaves
				// focus on the field with an error.
				String title = albumTitleEdit.getText().toString().trim();
				if(title.isEmpty()){
					albumTitleEdit.requestFocus();
					albumTitleEdit.setError(getString(R.string.please_enter_album_title));
					return;
				}
				// cd is assigned further down in onCreate, which still finishes before any click
				// can arrive, so it is set by the time this runs.
				if(cd.isConnectingToInternet()){
					Albums album = new Albums();
					album.title=title;
					album.isPrivate=isPrivateAlbumChk.isChecked();
					// The activity is passed twice: once as the context and once as the
					// OnCreateAlbumListener that receives the outcome.
					CreateAlbumTask caTask = new CreateAlbumTask(getContext(), getContext(), album);
					caTask.execute();
				}else{
					showNoConnection();
				}
			}
		});
		((ScrollView)findViewById(R.id.bg_logo_scroll_container)).setEnabled(false);
		cd = new ConnectionDetector(getContext());
		noConnDialog = new AlertDialogManager();
	}
	private void showNoConnection() {
		noConnDialog.showAlertDialog(getContext(), getString(R.string.no_connection_title),
				getString(R.string.no_connection_msg), false);	
	}
	@Override
	public void onCreatedAlbum(String message,final Albums album) {
		new AlertDialog.Builder(getContext()).
			setTitle(R.string.success).
			setMessage(message).
			setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The created album goes back in the result Intent under "album" only after
					// the user taps OK. Until then the activity stays open.
					Intent data = new Intent();
					data.putExtra("album", album);
					setResult(RESULT_OK, data);
					finish();
				}
			}).create().show();
	}
	@Override
	public void onFailed(String message) {
		// Failures reuse the no-connection dialog helper, with the error string as title and the
		// task's message as body.
		showMessage(getString(R.string.error), message);
	}
	private void showMessage(String title, String message) {
		noConnDialog.showAlertDialog(getContext(), title, message, false);
	}
	
	private CreateAlbumActivity getContext() {
		return this;
	}
}
