package com.mivolia.buzzapp;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mivolia.buzzapp.util.Utility;

import java.io.File;

/**
 * Records a voice note into the sent-audio folder and returns it to the chat (request 1006) as
 * "path", "fileSize" (long) and "audioLength" (mm:ss).
 */
public class NewRecordAudioActivity extends BaseActivity {

	private MediaRecorder recorder;
	private File audioFile;
	private long startTime, length;
	private TextView timerView;
	private Button recordBtn, sendBtn;
	private Handler timerHandler = new Handler();
	private Runnable timerRun = new Runnable() {
		@Override
		public void run() {
			timerView.setText(Utility.milliSecondsToTimer(SystemClock.elapsedRealtime() - startTime));
			timerHandler.postDelayed(this, 500);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_record_audio);
		setTitle(R.string.record_audio_title);
		timerView = (TextView) findViewById(R.id.timer);
		recordBtn = (Button) findViewById(R.id.record_btn);
		sendBtn = (Button) findViewById(R.id.send_btn);
		sendBtn.setEnabled(false);
		recordBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (recorder == null)
					startRecording();
				else
					stopRecording();
			}
		});
		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("path", audioFile.getAbsolutePath());
				data.putExtra("fileSize", audioFile.length());
				data.putExtra("audioLength", Utility.milliSecondsToTimer(length));
				setResult(RESULT_OK, data);
				finish();
			}
		});
		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void startRecording() {
		audioFile = new File(sentAudioDir, "AUD-" + System.currentTimeMillis() + ".m4a");
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(audioFile.getAbsolutePath());
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			recorder.release();
			recorder = null;
			showToast(R.string.record_audio_failed);
			return;
		}
		startTime = SystemClock.elapsedRealtime();
		timerHandler.post(timerRun);
		recordBtn.setText(R.string.record_audio_stop);
		sendBtn.setEnabled(false);
	}

	private void stopRecording() {
		timerHandler.removeCallbacks(timerRun);
		length = SystemClock.elapsedRealtime() - startTime;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		recorder.release();
		recorder = null;
		timerView.setText(Utility.milliSecondsToTimer(length));
		recordBtn.setText(R.string.record_audio_record);
		sendBtn.setEnabled(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (recorder != null)
			stopRecording();
	}

	/**
	 * Resolves a content or file Uri to a file system path, or null when it has none.
	 */
	public static class FilePath {

		public static String getPath(Context context, Uri uri) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
				String[] split = DocumentsContract.getDocumentId(uri).split(":");
				String authority = uri.getAuthority();
				if ("com.android.externalstorage.documents".equals(authority)) {
					if ("primary".equalsIgnoreCase(split[0]))
						return Environment.getExternalStorageDirectory() + "/" + split[1];
				} else if ("com.android.providers.downloads.documents".equals(authority)) {
					Uri contentUri = ContentUris.withAppendedId(
							Uri.parse("content://downloads/public_downloads"), Long.parseLong(split[0]));
					return getDataColumn(context, contentUri, null, null);
				} else if ("com.android.providers.media.documents".equals(authority)) {
					Uri contentUri;
					if ("image".equals(split[0]))
						contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					else if ("video".equals(split[0]))
						contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
					else
						contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
					return getDataColumn(context, contentUri, "_id=?", new String[] { split[1] });
				}
				return null;
			}
			if ("content".equalsIgnoreCase(uri.getScheme()))
				return getDataColumn(context, uri, null, null);
			if ("file".equalsIgnoreCase(uri.getScheme()))
				return uri.getPath();
			return null;
		}

		private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri,
						new String[] { MediaStore.MediaColumns.DATA }, selection, selectionArgs, null);
				if (cursor != null && cursor.moveToFirst())
					return cursor.getString(0);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}
			return null;
		}
	}
}
