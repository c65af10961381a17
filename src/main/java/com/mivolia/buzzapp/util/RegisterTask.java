/*
 * Registers a new account by posting the Users fields as a multipart form to the given URL on a
 * background thread, with a modal progress dialog shown while it runs. onPreExecute opens the
 * dialog. doInBackground builds and sends the form, then turns the JSON reply into a result
 * string. onPostExecute closes the dialog and maps that string to onRegistered or onFailure. On
 * success the same Users object is filled with server-assigned values and stored through
 * Utility.storeLoginDetails before the callback runs.
 */
package com.mivolia.buzzapp.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.mivolia.buzzapp.listeners.OnRegisterListener;
import com.mivolia.buzzapp.models.Users;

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

public class RegisterTask extends AsyncTask<HttpResponse, Integer, String> {
	private Context context;
	private ProgressDialog pDialog;

	private String urlStr;
	private Users user;
	private OnRegisterListener callback;

	public RegisterTask(Context context,String urlServer,
			Users user,OnRegisterListener callback) {
		this.context = context;
		this.user=user;
		this.urlStr = urlServer;
		this.callback=callback;
	}

	@Override
	protected void onPreExecute() {
		pDialog = ProgressDialog.show(context, "",
				"Creating your account please wait...");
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
			// An empty imagePath sends no Photo part, so an account can be created without a
			// picture; a null imagePath throws here and ends in onFailure(null).
			if (!user.imagePath.equals(""))
			multipartContent
					.addPart("Photo", new FileBody(new File(user.imagePath)));
			multipartContent.addPart("User_Name", new StringBody(
					user.username));

			multipartContent.addPart("User_Email",
					new StringBody(user.email));
			multipartContent.addPart("User_Password",
					new StringBody(user.password));
			multipartContent.addPart("Name",
					new StringBody(user.fullName));
			multipartContent.addPart("MobileNo",
					new StringBody(user.phone));
			// countries and state must both be set; a null there throws inside the try, and the
			// task reports failure with a null message.
			multipartContent.addPart("Country_ID",new StringBody(user.countries.ID));
			multipartContent.addPart("State_ID",new StringBody(user.state.ID));
			// Sends "f" when isFacebookUser is true, otherwise "o".
			multipartContent.addPart("Register_Type",new StringBody(user.isFacebookUser?"f":"o"));
			// A missing Facebook id is replaced with an empty string on the user object itself, so
			// the Facebook_Id part is always sent.
			if(user._FBID==null){
				user._FBID="";
			}
			multipartContent.addPart("Facebook_Id",new StringBody(user._FBID));
			
			

			httpPost.setEntity(multipartContent);
			HttpResponse response = httpClient
					.execute(httpPost, httpContext);
			String serverResponse = EntityUtils.toString(response.getEntity());
			// Any network, I/O or JSON exception is caught below and becomes a null result.
			return extractJsonResponse(serverResponse);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * 
	 * @param serverResponse response getting from web service
	 * @return "success", the server's failure message, or "Invalid response"
	 * @throws JSONException 
	 */
	private String extractJsonResponse(String serverResponse) throws JSONException {
		
		JSONObject json=new JSONObject(serverResponse);
		// The status is compared ignoring case, so "OK" and "ok" both succeed; a missing "status"
		// key throws and yields a null result.
		if(json.getString("status").equalsIgnoreCase("ok")){
			// User_ID and Confirm_Code are required on success. The optional keys only overwrite a
			// field when they are present, so imagePath keeps the local file path if the reply has
			// no Profile_Picture.
			user._ID=json.getInt("User_ID");
			user.isVerified=false;
			user.confirmCode=json.getString("Confirm_Code");
			if(json.has("Profile_Picture")){
			user.imagePath=json.getString("Profile_Picture");
			}
			if(json.has("Profile_Picture_Thumb")){
			user.imageThumbPath=json.getString("Profile_Picture_Thumb");
			}
			if(json.has("Status")){
				user.status=json.getString("Status");
			}
			// The login details are saved after the fields above are updated, so the stored copy
			// holds the server's values.
			SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(context);
			Utility.storeLoginDetails(user, pref);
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
		// Every non-"success" string, whether a server message or "Invalid response", goes to
		// onFailure, and so does a null result caused by an exception.
		if (result != null){
			if(result.equals("success"))
				callback.onRegistered();
			else callback.onFailure(result);
		}
		else{
			callback.onFailure(result);
		}
	}
}
