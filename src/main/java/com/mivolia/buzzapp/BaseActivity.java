/*
 * Common base for the app's screens. In onCreate it loads preferences and the stored user id,
 * opens the shared database on BuzzApp if needed, caches the inflater, action bar and MediaService
 * instance, and makes sure the per-type "sent" media folders exist under the app directory. Any
 * failure there shows a dialog that cannot be dismissed and whose only button finishes the
 * activity. onResume and onPause report the last-seen state to SocketService. The helpers turn
 * messages and JSON responses into toasts.
 */
package com.mivolia.buzzapp;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.mivolia.buzzapp.database.DBSource;
import com.mivolia.buzzapp.util.Utility;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends FragmentActivity {
	public SocketService socketService;
	public LayoutInflater inflater;
	public ActionBar actionbar;
	public MediaService mService;
	public SharedPreferences pref;
	public int userId;
	public File sentImageDir, sentVideoDir, sentAudioDir, sentDocumentDir;
	private File mainDir;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		// 0 means no stored id, and the userId > 0 checks then skip the last-seen updates.
		userId = pref.getInt("user_id", 0);
		// The database handle is static on BuzzApp and opened only once; CallReceiver runs the
		// same check.
		if (BuzzApp.dbSource == null) {
			BuzzApp.dbSource = DBSource.open(this);
		}
		inflater = LayoutInflater.from(this);
		actionbar = getActionBar();
		mService = MediaService.getInstance();
		try {
			mainDir = Utility.createAppDirectory(this);
			sentImageDir = new File(mainDir, "media/images/sent");
			sentVideoDir = new File(mainDir, "media/video/sent");
			sentAudioDir = new File(mainDir, "media/audio/sent");
			sentDocumentDir = new File(mainDir, "media/document/sent");
			// The no-media marker is created only when a folder is newly made. A folder that
			// already exists is left as it is.
			if (!sentImageDir.exists()) {
				sentImageDir.mkdirs();
				Utility.createNoMediaFile(sentImageDir);
			}
			if (!sentVideoDir.exists()) {
				sentVideoDir.mkdirs();
				Utility.createNoMediaFile(sentVideoDir);
			}
			if (!sentAudioDir.exists()) {
				sentAudioDir.mkdirs();
				Utility.createNoMediaFile(sentAudioDir);
			}
			if (!sentDocumentDir.exists()) {
				sentDocumentDir.mkdirs();
				Utility.createNoMediaFile(sentDocumentDir);
			}
		} catch (Exception e) {
			e.printStackTrace();
			showAlert(e.getMessage());
		}
	}

	private void showAlert(String message) {
		new AlertDialog.Builder(this).setTitle(R.string.error)
				.setIcon(android.R.drawable.alert_dark_frame)
				.setMessage(message)
				.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setCancelable(false).create().show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		socketService = SocketService.getInstance();
		// getInstance may return null; setLastSeen errors are only logged so the lifecycle
		// continues.
		if (socketService != null && userId > 0) {
			try {
				socketService.setLastSeen(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		socketService = SocketService.getInstance();
		if (socketService != null && userId > 0) {
			try {
				socketService.setLastSeen(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * A status of "fail" with a "message" key shows that message; any other case shows the generic
	 * string. A missing "status" key throws JSONException to the caller.
	 */
	public void showResponseMessage(JSONObject json) throws JSONException {
		if (json.getString("status").equalsIgnoreCase("fail")) {
			if (json.has("message")) {
				showToast(json.getString("message"));
			} else {
				showToast(R.string.something_goes_wrong);
			}
		} else {
			showToast(R.string.something_goes_wrong);
		}
	}

	public void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	public void showToast(int messageResId) {
		Toast.makeText(this, messageResId, Toast.LENGTH_SHORT).show();
	}
}
