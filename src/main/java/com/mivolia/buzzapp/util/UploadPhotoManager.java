/*
 * Uploads a batch of picked gallery photos to an album as one multipart HTTP POST on a background
 * thread, then reports the outcome on the UI thread. queueFile wraps the album ID and photo list
 * in an UploadToLoad and submits an UploadLoader to a five-thread pool. UploadLoader builds the
 * request, parses the JSON reply and hands the outcome to BitmapDisplayer, which calls the
 * listener. The Context passed in must be both an Activity and an OnPhotoUploadListener.
 */
package com.mivolia.buzzapp.util;

import android.app.Activity;
import android.content.Context;

import com.mivolia.buzzapp.listeners.OnPhotoUploadListener;
import com.mivolia.buzzapp.models.PickGalleryMediaItem;

import java.io.File;
import java.util.HashMap;
import java.util.List;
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

public class UploadPhotoManager {
	private Context context;
	private OnPhotoUploadListener callback;
	private ExecutorService executorService;
	private HashMap<String, Future<?>> queue = new HashMap<String, Future<?>>();

	public UploadPhotoManager(Context context) {
		this.context = context;
		// The cast throws ClassCastException here if the Context does not implement
		// OnPhotoUploadListener.
		callback = (OnPhotoUploadListener) context;
		// At most five uploads run at the same time; later submissions wait in the pool's queue.
		executorService = Executors.newFixedThreadPool(5);
	}

	public void queueFile(String albumID, List<PickGalleryMediaItem> photoList) {

		UploadToLoad uploadToLoad = new UploadToLoad(albumID, photoList,
				callback);
		UploadLoader uploadLoader = new UploadLoader(uploadToLoad);

		// Returns at once; the result arrives later through the listener.
		executorService.submit(uploadLoader);
	}

	// Reports the upload's success or failure to the listener.
	private class BitmapDisplayer implements Runnable {
		private String pathList = "";
		private boolean isSuccess = true;
		/**
		 * These defaults serve the success constructor, which sets only the path list.
		 */
		private String message = "Photo uploaded successfully";

		public BitmapDisplayer(String pathList) {
			this.pathList = pathList;
		}

		public BitmapDisplayer(boolean isSuccess, String message) {
			this.isSuccess = isSuccess;
			this.message = message;
		}

		public void run() {
			if (isSuccess) {
				callback.onUploadedPhoto(message, pathList);
			} else {
				callback.onFailed(message);
			}
		}
	}

	class UploadLoader implements Runnable {

		private String pathList;
		/**
		 * Each loader builds its own client, context and POST, so concurrent tasks share no
		 * request objects.
		 */
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext httpContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost(
				"https://uploads.example/apis/API2/api_upload_album_photo.php");
		private UploadToLoad photoToLoad = null;

		UploadLoader(UploadToLoad photoToLoad) {
			this.photoToLoad = photoToLoad;
		}

		@Override
		public void run() {
			// The cast sits outside the try, so a non-Activity Context throws on the pool thread
			// instead of reaching the listener.
			Activity activity = (Activity) context;

			try {
				CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
						new CustomMultiPartEntity.ProgressListener() {

							@Override
							public void transferred(long num) {

							}
						});

				if (photoToLoad.photoList != null) {
					// Parts are numbered from 1, so three items are sent as Photo_1, Photo_2 and
					// Photo_3; a null list sends only Album_ID.
					for (int i = 0, j = 1; i < photoToLoad.photoList.size(); i++, j++) {
						multipartContent.addPart("Photo_" + j,
								new FileBody(new File(
										photoToLoad.photoList.get(i).path)));
					}
				}

				multipartContent.addPart("Album_ID", new StringBody(
						photoToLoad.albumID));
				httpPost.setEntity(multipartContent);

				HttpResponse response = httpClient.execute(httpPost,
						httpContext);

				String serverResponse = EntityUtils.toString(response
						.getEntity());

				JSONObject json = new JSONObject(serverResponse);
				// Only an "ok" status reaches the success report after the try; every other branch
				// posts a failure and returns. A reply with no "status" key throws JSONException,
				// which the catch below reports.
				if (json.getString("status").equalsIgnoreCase("ok")) {
					// The "Photos" value is passed to the listener unchanged as a string.
					pathList = json.getString("Photos");

				} else if (json.getString("status").equalsIgnoreCase("fail")) {

					if (json.has("message")) {
						BitmapDisplayer bitmapDisplayer = new BitmapDisplayer(
								false, json.getString("message"));
						activity.runOnUiThread(bitmapDisplayer);
						return;
					} else {

						BitmapDisplayer bitmapDisplayer = new BitmapDisplayer(
								false, "Something goes wrong");
						activity.runOnUiThread(bitmapDisplayer);
						return;
					}
				} else {
					BitmapDisplayer bitmapDisplayer = new BitmapDisplayer(
							false, "Something goes wrong");
					activity.runOnUiThread(bitmapDisplayer);
					return;
				}

			} catch (Exception e) {
				e.printStackTrace();
				// Network errors, non-JSON bodies and missing keys all end here with "Error " plus
				// the exception message.
				BitmapDisplayer bitmapDisplayer = new BitmapDisplayer(false,
						"Error " + e.getMessage());
				activity.runOnUiThread(bitmapDisplayer);
				return;
			}

			L.e("Photo uploaded successfully");
			BitmapDisplayer bitmapDisplayer = new BitmapDisplayer(pathList);
			activity.runOnUiThread(bitmapDisplayer);
		}
	}

	/**
	 * Holds the inputs of one queued batch until its loader runs.
	 */
	private class UploadToLoad {

		private String albumID;
		private List<PickGalleryMediaItem> photoList;

		public UploadToLoad(String albumID, List<PickGalleryMediaItem> photoList,
				OnPhotoUploadListener callback) {
			this.albumID = albumID;
			this.photoList = photoList;
		}
	}

}
