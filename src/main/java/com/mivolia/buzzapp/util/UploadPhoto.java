/*
 * Uploads one or more photos into an album as a multipart POST, with a progress dialog shown while
 * it runs. Which photos are sent depends on the constructor: a list of gallery items or a single
 * Photo. doInBackground posts them with Album_ID and maps the JSON reply to "success", a server
 * message or "Invalid response", or to "Error" on an exception. onPostExecute passes the server's
 * Photos string to onUploadedPhoto on success and sends every other result to onFailed.
 */
package com.mivolia.buzzapp.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.mivolia.buzzapp.listeners.OnPhotoUploadListener;
import com.mivolia.buzzapp.models.Photo;
import com.mivolia.buzzapp.models.PickGalleryMediaItem;

import java.io.File;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadPhoto extends AsyncTask<HttpResponse, Integer, String> {
	private Context context;
	private ProgressDialog pDialog;
	
	private String urlStr;
	private OnPhotoUploadListener callback;
	private String albumID;
	private Photo photo;
	private String pathList;
	/**
	 * Each constructor sets either photoList or photo, never both.
	 */
	private List<PickGalleryMediaItem> photoList;

	public UploadPhoto(Context context, String albumID,List<PickGalleryMediaItem> photoList,
			OnPhotoUploadListener callback) {
		this.context = context;
		this.callback = callback;
		this.albumID=albumID;
		this.urlStr="https://api.example/apis/API2/api_upload_album_photo.php";
		this.photoList = photoList;
	}
	
	public UploadPhoto(Context context, String albumID,Photo photo, OnPhotoUploadListener callback) {
		this.context = context;
		this.callback = callback;
		this.albumID=albumID;
		this.photo = photo;
		this.urlStr="https://api.example/apis/API2/api_upload_album_photo.php";
	}

	@Override
	protected void onPreExecute() {
		pDialog = ProgressDialog.show(context, "", "Uploading photo...");
	}

	@Override
	protected String doInBackground(HttpResponse... arg0) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext httpContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost(urlStr);
		try {
			CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
					new CustomMultiPartEntity.ProgressListener() {
						@Override
						public void transferred(long num) {
						}
					});
			// The list is checked first, and its parts are numbered from 1, so three items give
			// Photo_1, Photo_2 and Photo_3. An empty list, or a single photo with an empty
			// imagePath, sends only Album_ID.
			if(photoList != null){
				for (int i = 0,j=1; i < photoList.size(); i++,j++) {
					multipartContent.addPart("Photo_"+j, new FileBody(new File(photoList.get(i).path)));
				}
			}
			else if(photo!=null){
				if (!photo.imagePath.equals(""))
				multipartContent.addPart("Photo_1", new FileBody(new File(photo.imagePath)));
			}
			multipartContent.addPart("Album_ID", new StringBody(albumID));
			httpPost.setEntity(multipartContent);
			HttpResponse response = httpClient.execute(httpPost, httpContext);
			String serverResponse = EntityUtils.toString(response.getEntity());
			return extractJsonResponse(serverResponse);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// After an exception the result is "Error" rather than null, so onFailed receives "Error".
		return "Error";
	}
	private String extractJsonResponse(String serverResponse) throws JSONException {
		
		JSONObject json=new JSONObject(serverResponse);
		if(json.getString("status").equalsIgnoreCase("ok")){
			// Photos is read as a raw string and kept for onUploadedPhoto; if the key is missing,
			// the JSONException makes the result "Error".
			pathList = json.getString("Photos");
			return "success";
		}
		else if(json.getString("status").equalsIgnoreCase("fail")){
			if(json.has("message"))
			return json.getString("message");
		}
		return "Invalid response";
	}
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if(pDialog!=null)
		pDialog.dismiss();
		pDialog=null;
		if (result != null){
			if(result.equals("success"))
				callback.onUploadedPhoto("Photo uploaded successfully",pathList);
			else callback.onFailed(result);
		}
		else{
			callback.onFailed(result);
		}
	}
	
}
