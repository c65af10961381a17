/*
 * Uploads a new profile picture for the stored user id as a multipart POST, with a progress dialog
 * shown while it runs, and saves the returned picture URLs in the default shared preferences.
 * doInBackground reads "user_id" from preferences, sends the form and maps the JSON reply to
 * "success", "fail" or "Invalid response", or to null when an exception occurs. onPostExecute
 * dismisses the dialog and calls onSuccess only for "success"; every other result, null included,
 * goes to onFailure.
 */
package com.mivolia.buzzapp.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.mivolia.buzzapp.listeners.OnUpdateProfilePicture;

import java.io.File;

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

public class UpdateProfilePic extends AsyncTask<HttpResponse, Integer, String> {
	private Context context;
	private ProgressDialog pDialog;
	private SharedPreferences pref;

	private OnUpdateProfilePicture callback;
	private String path;

	public UpdateProfilePic(Context context, String path,
			OnUpdateProfilePicture callback) {
		this.context = context;
		this.pref = PreferenceManager.getDefaultSharedPreferences(context);
		this.callback = callback;
		this.path = path;
	}

	@Override
	protected void onPreExecute() {
		pDialog = ProgressDialog.show(context, "",
				"Updating profile picture");
	}

	@Override
	protected String doInBackground(HttpResponse... arg0) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext httpContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost("http://api.example/apis/API2/api_update_picture.php");
		String result;
		try {
			CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
					new CustomMultiPartEntity.ProgressListener() {
						@Override
						public void transferred(long num) {
						}
					});
			// An empty path sends only User_ID, with no Photo part.
			if (!path.equals("")) {
				multipartContent.addPart("Photo", new FileBody(
						new File(path)));
			}

			// A missing "user_id" preference sends "0".
			multipartContent.addPart("User_ID", new StringBody(
					new StringBuilder().append(pref.getInt("user_id", 0))
							.toString()));

			httpPost.setEntity(multipartContent);
			HttpResponse response = httpClient.execute(httpPost, httpContext);
			String serverResponse = EntityUtils.toString(response.getEntity());
			result=extractJsonResponse(serverResponse);
		} catch (Exception e) {
			e.printStackTrace();
			result=null;
		}
			

		return result;
	}
	private String extractJsonResponse(String serverResponse) throws JSONException {

		JSONObject json=new JSONObject(serverResponse);
		String result = null;
		// Only the keys present in the reply are written. commit runs synchronously on this
		// background thread, so the values are stored before onPostExecute runs.
		if(json.getString("status").equalsIgnoreCase("ok")){
			SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor edit=pref.edit();
			if(json.has("Profile_Picture")){
				edit.putString("imagepath", json.getString("Profile_Picture"));
			}
			if(json.has("Profile_Picture_Thumb")){
				edit.putString("imagepath_thumb", json.getString("Profile_Picture_Thumb"));
			}
			edit.commit();
			result="success";
		}
		else if(json.getString("status").equalsIgnoreCase("fail")){
			// The server's message is not passed on; the caller receives only "fail".
			result = "fail";
		}
		else{
			result = "Invalid response";
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if(pDialog!=null)
		pDialog.dismiss();
		pDialog=null;
		if (result != null){
			if(result.equals("success"))
				callback.onSuccess(result);
			else callback.onFailure(result);
		}
		else{
			callback.onFailure(result);
		}
	}

}
