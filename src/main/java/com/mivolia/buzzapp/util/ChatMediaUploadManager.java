/*
 * Uploads chat media files in the background on a five-thread pool and reports each result back on
 * the UI thread. queueFile wraps a chat in an UploadLoader, submits it and stores its Future under
 * the chat id, so abort can cancel it. Each loader posts the file with either a user id or a group
 * id and reads the JSON status. Its UIRunnable then sets and saves the chat's media status and
 * notifies the listener. On success it also sends the chat through the socket service, and in
 * every case it clears the queue entry. The context must be an Activity that implements
 * OnMediaUploadListener, because both casts rely on it.
 */
package com.mivolia.buzzapp.util;

import android.app.Activity;
import android.content.Context;

import com.mivolia.buzzapp.BuzzApp;
import com.mivolia.buzzapp.SocketService;
import com.mivolia.buzzapp.models.MediaMessageStatus;
import com.mivolia.buzzapp.models.SingleChat;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * This class is used to for upload queue which handles the image upload in background without disturb user.
 * 
 */

public class ChatMediaUploadManager {

	private Context	context;
	private OnMediaUploadListener callback;
	private ExecutorService executorService;
	private SocketService socketService;
	
	/**
	 * Maps a chat id, as a string, to the Future of its upload; entries are removed by a
	 * successful abort or when the UI result runs.
	 */
	private HashMap<String, Future<?>> queue = new HashMap<String, Future<?>>();

	/**
	 * 
	 * @param context activity that also implements {@link OnMediaUploadListener}
	 */
	public ChatMediaUploadManager(Context context) {
		this.context = context;
		// A context that does not implement the listener throws ClassCastException here, at
		// construction.
		callback = (OnMediaUploadListener) context;
		// At most five uploads run at once, and later tasks wait in the pool.
		executorService=Executors.newFixedThreadPool(5);
		socketService = SocketService.getInstance();
	}
	
	/**
	 * Get the single chat message object and start upload (using the executor service)
	 * @param chat content to be uploaded
	 */
	public void queueFile(SingleChat chat) {
		UploadToLoad p=new UploadToLoad(chat);
		UploadLoader upl = new UploadLoader(p);
		Future<?> future = executorService.submit(upl);
		// The key is the id joined to "", for example 42 becomes "42"; abort and UIRunnable must
		// use the same form. Queuing the same chat again replaces the earlier Future in the map.
		queue.put(chat.id+"", future);
	}
	
	/**
	 * Stop the current media upload (can stop the image upload if currently running)
	 * @param content_id
	 * @return whether the upload was cancelled
	 */
	public boolean abort(String content_id){
		boolean success = false;
		if(queue.containsKey(content_id)){
			// cancel(true) returns false if the task has already finished or been cancelled, and
			// then the entry stays until the UI result removes it.
			success = queue.get(content_id).cancel(true);
			if(success){
				queue.remove(content_id);
			}
		}	
		return success;
	}
	
	private class UploadToLoad{
		private SingleChat chat;
		
		public UploadToLoad(final SingleChat chat) {
			this.chat = chat;
		}
	}

	class UploadLoader implements Runnable {

		private UploadToLoad mediaToLoad = null;

		HttpClient httpClient;
		HttpContext httpContext;
		HttpPost httpPost;

		/**
		 * 
		 * @param localPhoto media to upload
		 */
		UploadLoader(final UploadToLoad localPhoto) {
			this.httpClient = new DefaultHttpClient();
			this.httpContext = new BasicHttpContext();
			// Each loader builds its own client, context and POST, so concurrent uploads share no
			// HTTP state.
			this.httpPost = new HttpPost("https://api.example/apis/API2/api_upload_image.php");
			mediaToLoad = localPhoto;
		}

		@Override
		public void run() {
			Activity activity = (Activity) context;
			
			File uploadFile = null;
			try {
				uploadFile = new File(mediaToLoad.chat.mediaPath);

				CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
						new CustomMultiPartEntity.ProgressListener() {

							@Override
							public void transferred(long num) {

							}
						});

				multipartContent.addPart("file", new FileBody(uploadFile));
				// A member counter of exactly 1 sends the receiver as User_ID; any other value,
				// including 0, sends Group_ID instead.
				if (mediaToLoad.chat.groupMemberCounter==1) {
					multipartContent.addPart("User_ID", new StringBody(mediaToLoad.chat.receiver));
					L.e("User_ID::"+mediaToLoad.chat.receiver);
				} else {
					L.e("Group_ID::"+mediaToLoad.chat.groupId);
					multipartContent.addPart("Group_ID", new StringBody(mediaToLoad.chat.groupId + ""));
				}

				this.httpPost.setEntity(multipartContent);
				HttpResponse response = this.httpClient.execute(
						this.httpPost, this.httpContext);
				String jsonStr = EntityUtils.toString(response.getEntity());
				
				JSONObject json = new JSONObject(jsonStr);
				L.i("msg::"+json.toString());
				// An abort interrupts the thread but not the HTTP call: the aborted upload ends as failed, unsent.
				if (Thread.currentThread().isInterrupted())
					throw new InterruptedException("upload aborted");
				// The status is compared ignoring case; on "ok" the server's file_path is kept in
				// mediaTempPath, and the chat carrying it is sent once the success result runs.
				if (json.getString("status").equalsIgnoreCase("ok")) {
					mediaToLoad.chat.mediaTempPath = json.getString("file_path");
					
				} else if (json.getString("status").equalsIgnoreCase("fail")) {
					
					if (json.has("message")) {
						UIRunnable uiRunnable = new UIRunnable(false,json.getString("message"),mediaToLoad.chat);
						activity.runOnUiThread(uiRunnable);
						return;
					}else {
						UIRunnable uiRunnable = new UIRunnable(false,"Something goes wrong",mediaToLoad.chat);
						activity.runOnUiThread(uiRunnable);
						return;
					}
				}else{
					// Any status other than ok or fail is reported with the generic message.
					UIRunnable uiRunnable = new UIRunnable(false,"Something goes wrong",mediaToLoad.chat);
					activity.runOnUiThread(uiRunnable);
					return;
				}

			} catch (Exception e) {
				// A missing file, a network error, a non-JSON body, a missing status key or the
				// abort check all end here as "Error " plus the exception message.
				e.printStackTrace();
				UIRunnable uiRunnable = new UIRunnable(false,"Error " + e.getMessage(),mediaToLoad.chat);
				activity.runOnUiThread(uiRunnable);
				return;
			}

			// Only the ok branch reaches this point, because every other path returns first.
			UIRunnable uiRunnable = new UIRunnable(true,"success",mediaToLoad.chat);
			activity.runOnUiThread(uiRunnable);
		}
	}
	
	/**
	 * This UI runnable used to handle the media after the upload. 
	 */
	
	private class UIRunnable implements Runnable{
		
		private boolean isSuccess;
		private String message = "";
		private SingleChat chat;
		
		public UIRunnable(final boolean isSuccess,final String message,final SingleChat chat) {
			this.isSuccess = isSuccess;
			this.message = message;
			this.chat = chat;
		}
		
		@Override
		public void run() {
			// Runs on the UI thread. Success calls the listener with an empty message, then saves
			// UPLOADED and sends the chat; failure saves UPLOAD before passing the message on.
			if (isSuccess) {
				callback.onMediaUploadSuccess("");
				chat.mediaMessageStatus = MediaMessageStatus.UPLOADED;
       	 		BuzzApp.dbSource.updateChatMessage(chat);
       	 		socketService.sendMessage(chat);
			}else{
				chat.mediaMessageStatus = MediaMessageStatus.UPLOAD;
      	 		BuzzApp.dbSource.updateChatMessage(chat);
      	 		callback.onMediaUploadFailed(message);
			}
			// After this removal, abort for the same id returns false.
			if(queue.containsKey(chat.id+"")){
				queue.remove(chat.id+"");
			}
		}
	}

	public interface OnMediaUploadListener {

		public void onMediaUploadSuccess(String message);

		public void onMediaUploadFailed(String message);

	}
}
