/*
 * Downloads media files for chat messages on a pool of five threads and reports each outcome back
 * on the UI thread. queueFile submits a DownloadLoader and records its Future under the URL so
 * that abort can cancel it. The loader streams the body into the target file while moving the
 * progress bar, then posts a BitmapDisplayer to the progress bar's Activity. The displayer updates
 * the SingleChat, registers images and videos with the media store, saves the status through
 * BuzzApp.dbSource, notifies the listener and drops the URL from the queue.
 */
package com.mivolia.buzzapp.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ProgressBar;

import com.mivolia.buzzapp.BuzzApp;
import com.mivolia.buzzapp.database.DBSource;
import com.mivolia.buzzapp.models.MediaMessageStatus;
import com.mivolia.buzzapp.models.MessageType;
import com.mivolia.buzzapp.models.SingleChat;
import com.mivolia.buzzapp.models.Users;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DownloadManager {
	
	private Context context;
	
	private ExecutorService executorService;
	
	/**
	 * Maps each download URL to its task; queueFile adds entries, and abort or the UI-thread
	 * result handler removes them.
	 */
	private HashMap<String, Future<?>> queue = new HashMap<>();
	
	private OnDownloadListener callback;
	
	/**
	 * The context must implement OnDownloadListener, or the cast below throws ClassCastException.
	 * At most five downloads run at once; further ones wait in the executor.
	 */
	public DownloadManager(Context context) {
		super();
		this.context = context;
		executorService = Executors.newFixedThreadPool(5);
		callback = (OnDownloadListener) context;
	}
	
	public void queueFile(ProgressBar progressBar, Object object, File file, String url) {
		DownloadToLoad photoToLoad = new DownloadToLoad(progressBar, object, file, url);
		DownloadLoader loader = new DownloadLoader(photoToLoad);
		Future<?> future = executorService.submit(loader);
		// Queuing the same URL twice replaces the earlier Future here, so abort can then cancel
		// only the newer task.
		queue.put(url, future);
	}
	
	public void abort(String key) {
		if(queue.containsKey(key)) {
			Future<?> task = queue.get(key);
			task.cancel(true);
			queue.remove(key);
		}
	}
	
	/**
	 * Runs on a pool thread and copies one URL's body into the target file. The streams are fields
	 * so the finally block can close whatever was opened before a failure.
	 */
	class DownloadLoader implements Runnable {
		
		private DownloadToLoad photoToLoad = null;
		
		private FileOutputStream fileOutput = null;
		private HttpURLConnection urlConnection = null;
		private InputStream inputStream = null;
		
		private boolean isComplete;
		private String message;
		
		DownloadLoader(DownloadToLoad photoToLoad) {
			super();
			this.photoToLoad = photoToLoad;
		}
		
		@Override
		public void run() {
			try {
				L.i("download file::"+photoToLoad.url);
				URL url = new URL(photoToLoad.url);
				urlConnection = (HttpURLConnection) url.openConnection();
				photoToLoad.file.createNewFile();
				urlConnection.connect();
				fileOutput = new FileOutputStream(photoToLoad.file);
				inputStream = urlConnection.getInputStream();
				// getContentLength returns -1 when the server sends no length; the size check
				// below then cannot match, and the download is reported as failed.
				int totalSize = urlConnection.getContentLength();
				int downloadedSize = 0;
				
				byte[] buffer = new byte[1024];
				int bufferLength = 0;
				
				photoToLoad.progressBar.setMax(totalSize);
				
				// read returns -1 at end of stream, and the running total drives the bar: a
				// 2500-byte body arrives as chunks that total 1024, 2048, then 2500.
				while ((bufferLength = inputStream.read(buffer)) > 0) {
					fileOutput.write(buffer, 0, bufferLength);
					downloadedSize += bufferLength;
					photoToLoad.progressBar.setProgress(downloadedSize);
					L.i("downloadedSize::"+downloadedSize);
				}
				
				// Success needs the bytes on disk to equal the advertised length, not just a loop
				// that ended without an exception.
				if(totalSize == photoToLoad.file.length()) {
					L.i("download complete downloadedSize ::"+downloadedSize);
					isComplete = true;
					message = "Download complete";
				} else {
					L.i("download failed downloadedSize ::"+downloadedSize);
					isComplete = false;
					message = "Download failed";
				}
			} catch (Exception e) {
				e.printStackTrace();
				isComplete = false;
				message = "Download failed";
			} finally {
				try {
					if (fileOutput != null) {
						fileOutput.close();
					}
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			
			// The result is posted whether the copy succeeded, failed or threw. The progress bar's
			// context must be an Activity for this cast.
			BitmapDisplayer bd = new BitmapDisplayer(photoToLoad, isComplete, message);
			Activity a = (Activity) photoToLoad.progressBar.getContext();
			a.runOnUiThread(bd);
			
		}
	}
	
	/**
	 * Runs on the UI thread and applies one outcome to the queued object. That object must be a
	 * SingleChat, or the cast fails and the exception is only logged.
	 */
	private class BitmapDisplayer implements Runnable {
		
		private ProgressBar progressBar;
		private File file;
		private boolean isComplete;
		private String message = "";
		private Object object;
		private String url = "";
		
		public BitmapDisplayer(DownloadToLoad photoToLoad, boolean isComplete, String message) {
			this.isComplete = isComplete;
			this.progressBar = photoToLoad.progressBar;
			this.message = message;
			this.file = photoToLoad.file;
			this.object = photoToLoad.object;
			this.url = photoToLoad.url;
		}
		
		@Override
		public void run() {
			try {
				if(isComplete) {
					L.i("download done ::");
					
					SingleChat chat = (SingleChat) object;
					
					chat.mediaMessageStatus = MediaMessageStatus.DOWNLOADED;
					chat.mediaPath = file.getAbsolutePath();
					chat.mediaSize = file.length();
					chat.mediaName = file.getName();
					
					Users user = BuzzApp.dbSource.getUserByID(chat.sender);
					
					ContentValues values = new ContentValues();
					Uri storeUri = null;
					
					// Only image (I) and video (V) messages get media-store values; for any other
					// type storeUri stays null and the insert is skipped.
					if(chat.messageType == MessageType.I) {
						
						if(Utility.isExternalStorage(context)) {
							storeUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
						} else {
							storeUri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
						}
						
						values.put(MediaStore.Images.Media.TITLE, chat.mediaName);
						values.put(MediaStore.Images.Media.DATA, chat.mediaPath);
						values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, user.fullName);
						values.put(MediaStore.Images.Media.BUCKET_ID, user._ID);
						values.put(MediaStore.Images.Media.DESCRIPTION, "BuzzApp Image sent by "+user.fullName);
						values.put(MediaStore.Images.Media.SIZE, chat.mediaSize);
						
					} else if(chat.messageType == MessageType.V) {
						
						MediaPlayer mp = MediaPlayer.create(context, Uri.fromFile(file));
						
						if(mp != null) {
							mp.release();
						}
						
						if(Utility.isExternalStorage(context)) {
							storeUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
						} else {
							storeUri = MediaStore.Video.Media.INTERNAL_CONTENT_URI;
						}
						
						values.put(MediaStore.Video.Media.TITLE, chat.mediaName);
						values.put(MediaStore.Video.Media.DATA, chat.mediaPath);
						values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, user.fullName);
						values.put(MediaStore.Video.Media.BUCKET_ID, user._ID);
						values.put(MediaStore.Video.Media.DESCRIPTION, "BuzzApp Video sent by "+user.fullName);
						values.put(MediaStore.Video.Media.DURATION, chat.mediaDuration);
						values.put(MediaStore.Video.Media.SIZE, chat.mediaSize);
					}
					
					if(storeUri != null) {
						BuzzUtils.updateMedisStore(context, storeUri, values);
					}
					
					// Reopens the shared database if it has been cleared, before the chat's new
					// path, size, name and status are written.
					if (BuzzApp.dbSource == null && context != null) {
						BuzzApp.dbSource = DBSource.open(context);
					}
					
					BuzzApp.dbSource.updateMediaStatus(chat);
					
					callback.onDownloadCompleted(object, file);
				} else {
					
					SingleChat chat = (SingleChat) object;
					chat.mediaMessageStatus = MediaMessageStatus.DOWNLOAD;
					
					if (BuzzApp.dbSource == null && context != null) {
						BuzzApp.dbSource = DBSource.open(context);
					}
					
					BuzzApp.dbSource.updateMediaStatus(chat);
					
					
					callback.onDownloadFailed(object, message);
				}
				// The URL is removed only after the listener has run; an exception earlier in this
				// method skips this removal.
				if(queue.containsKey(url)) {
					queue.remove(url);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private class DownloadToLoad {
		
		private File file;
		private ProgressBar progressBar;
		private Object object;
		private String url;
		
		public DownloadToLoad(ProgressBar progressBar, Object object, File file, String url) {
			super();
			this.file = file;
			this.progressBar = progressBar;
			this.object = object;
			this.url = url;
		}
	}
	
	/**
	 * Implemented by the context given to the constructor. Both methods run on the UI thread and
	 * receive the object that was passed to queueFile.
	 */
	public interface OnDownloadListener {
		void onDownloadCompleted(Object object, File file);
		void onDownloadFailed(Object object, String message);
	}
}
