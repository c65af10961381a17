/*
 * Runs one banner upload. onPreExecute shows a progress dialog, doInBackground posts the multipart
 * form and parses the JSON reply, and onPostExecute closes the dialog and picks the listener
 * method by whether the result is empty. The banner field is shared between the background and UI
 * steps. On success it is replaced by the server's copy, so the listener gets the stored ID and
 * image rather than the caller's input.
 */
package com.mivolia.buzzapp.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.listeners.OnSubmitAdsBannerListener;
import com.mivolia.buzzapp.models.AdsBanner;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Uploads a new banner (image, link, package order, refresh rate in ms, countries) and hands the
 * stored banner to the listener. The result is "" on success or an error text.
 */
public class AdsSubmitBannerTask extends AsyncTask<Void, Void, String> {

	private Context context;
	private ProgressDialog pDialog;
	private AdsBanner banner;
	private OnSubmitAdsBannerListener callback;
	/**
	 * Default preferences, read for the stored user_id; 0 is sent when none is stored.
	 */
	private SharedPreferences pref;

	public AdsSubmitBannerTask(Context context, AdsBanner banner, OnSubmitAdsBannerListener callback) {
		this.context = context;
		this.banner = banner;
		this.callback = callback;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	protected void onPreExecute() {
		pDialog = ProgressDialog.show(context, "", context.getString(R.string.please_wait));
	}

	@Override
	protected String doInBackground(Void... params) {
		HttpPost httpPost = new HttpPost("http://buzzapp.example/apis/API2/api_add_advertisement_banner.php");
		try {
			// The progress callback is empty, so the counting entity only passes bytes through.
			CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
					new CustomMultiPartEntity.ProgressListener() {
						@Override
						public void transferred(long num) {
						}
					});
			// bannerImage is a local file path; FileBody reads the file when the body is written
			// during execute.
			multipartContent.addPart("Banner_Image", new FileBody(new File(banner.bannerImage)));
			multipartContent.addPart("User_ID", new StringBody(String.valueOf(pref.getInt("user_id", 0))));
			multipartContent.addPart("Package_Order_ID", new StringBody(banner.packageID));
			multipartContent.addPart("Banner_Link", new StringBody(banner.bannerLink));
			// The rate is sent as decimal text, for example "30000" for a 30 second rate.
			multipartContent.addPart("Refresh_Rate", new StringBody(String.valueOf(banner.refreshRate)));
			multipartContent.addPart("Country_IDs", new StringBody(banner.selectedCountries));
			httpPost.setEntity(multipartContent);
			HttpResponse response = new DefaultHttpClient().execute(httpPost);
			JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
			// Only the status "ok" counts as success. getString throws JSONException when status
			// is missing, and the catch turns that into an error text.
			if (json.getString("status").equals("ok")) {
				banner = BuzzUtils.jsonToAdsBanner(json.getJSONObject("advertisement"));
				return "";
			}
			// Any other status returns the server's message, or a fixed text when the reply has
			// none.
			return json.has("message") ? json.getString("message") : "Invalid response";
		} catch (Exception e) {
			L.e("Banner upload failed: " + e);
			// An exception without a message falls back to the something_goes_wrong string, so
			// onPostExecute never receives null for isEmpty.
			return e.getMessage() == null ? context.getString(R.string.something_goes_wrong) : e.getMessage();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (pDialog != null)
			pDialog.dismiss();
		pDialog = null;
		// The empty string is the success marker that doInBackground returns.
		if (result.isEmpty())
			callback.onSubmittedLink(banner);
		else
			callback.onFailed(result);
	}
}
