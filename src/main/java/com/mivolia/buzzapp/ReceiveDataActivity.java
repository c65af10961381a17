/*
 * Receives content shared from other apps and forwards it to ChatListActivity, tagged with a
 * "share" extra of "text", "image" or "multipleimage". Only logged-in users get through: a stored
 * user_id above 0 is required, otherwise SplashActivity opens with a notice. Shared images are
 * resolved to file paths and copied into media/images/sent under the app folder on mounted
 * external storage, or under the cache directory otherwise. The forwarded URIs point at these
 * copies. The activity always finishes right after starting the next one.
 */
package com.mivolia.buzzapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class ReceiveDataActivity extends Activity {

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(this);
		File mediaFolder = null, originalsFolder = null;
		// check if external storage available or not
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			mediaFolder = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath(), getString(R.string.app_name));
		} else {
			mediaFolder = new File(getCacheDir()
					.getAbsolutePath());
		}

		// The copy keeps the source file name. FileUtils.copyFile overwrites an existing file of
		// that name in this folder.
		originalsFolder = new File(mediaFolder,
				"media/images/sent");

		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		Intent startIntent = new Intent();
		int id=pref.getInt("user_id", 0);
		if (id>0) {
			if (Intent.ACTION_SEND.equals(action) && type != null) {
				if ("text/plain".equals(type)) {
					startIntent.putExtra("share", "text");
					startIntent.putExtra(Intent.EXTRA_TEXT,
							intent.getStringExtra(Intent.EXTRA_TEXT));
				} else if (type.startsWith("image/")) {
					Uri imageUri = (Uri) intent
							.getParcelableExtra(Intent.EXTRA_STREAM);
					if (imageUri != null) {
						// get actual file by uri
						try {
							String selectedImagePath = NewRecordAudioActivity.FilePath.getPath(
									getApplicationContext(), imageUri);
							File src = new File(selectedImagePath);
							// A file under the app's own data directory is not copied, and no
							// EXTRA_STREAM is attached for it. The "share" extra is still set to
							// "image".
							if (!isInsideAppData(src)) {
								String name = src.getName();
								// create the copy of original image

								File dest = new File(originalsFolder, name);
								FileUtils.copyFile(src, dest);
								startIntent.putExtra(Intent.EXTRA_STREAM,
										Uri.parse(dest.getAbsolutePath()));
							}
						} catch (IOException ex) {
							ex.printStackTrace();
							Toast.makeText(this, ex.getMessage(),
									Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(this, e.getMessage(),
									Toast.LENGTH_SHORT).show();
						}
					}
					startIntent.putExtra("share", "image");
				}
			} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)
					&& type != null) {
				if (type.startsWith("image/")) {
					ArrayList<Uri> imageUris = intent
							.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
					startIntent.putExtra("share", "multipleimage");
					// A batch of 11 or more images is rejected before any copying, so at most 10
					// are accepted.
					if (imageUris != null && imageUris.size() >= 11) {
						Toast.makeText(this,
								R.string.cannot_share_more_than_limit,
								Toast.LENGTH_SHORT).show();
						finish();
						return;
					}
					ArrayList<Uri> newImg=new ArrayList<Uri>();
					if (imageUris != null) {
						for (Uri imageuri : imageUris) {
							// Each image has its own try block, so a failed path lookup or copy
							// shows a toast and skips only that image. newImg can therefore be
							// shorter than the shared list, or empty.
							try {
								String selectedImagePath = NewRecordAudioActivity.FilePath.getPath(
										getApplicationContext(), imageuri);
								File src = new File(selectedImagePath);
								if (!isInsideAppData(src)) {
									String name = src.getName();
									// create the copy of original image

									File dest = new File(originalsFolder, name);
									FileUtils.copyFile(src, dest);
									newImg.add( Uri.parse(dest.getAbsolutePath()));
								}
								
							} catch (IOException ex) {
								ex.printStackTrace();
								Toast.makeText(this, ex.getMessage(),
										Toast.LENGTH_SHORT).show();
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(this, e.getMessage(),
										Toast.LENGTH_SHORT).show();
							}
						}
						startIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
								newImg);
						
					}
				}

			}

			startIntent.setClass(this, ChatListActivity.class);
		} else {
			startIntent.setClass(this, SplashActivity.class);
			Toast.makeText(this, R.string.no_login_with_share,
					Toast.LENGTH_SHORT).show();
		}
		startActivity(startIntent);
		finish();
	}

	private boolean isInsideAppData(File file) throws IOException {
		// Both paths are made canonical, which resolves ".." segments and symlinks before
		// comparing. The separator suffix prevents a sibling folder that merely shares the prefix
		// from matching. For example, with a data directory "/data/data/app", the path
		// "/data/data/app/files/a.jpg" matches, but "/data/data/app2/a.jpg" does not.
		String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
	}

}
