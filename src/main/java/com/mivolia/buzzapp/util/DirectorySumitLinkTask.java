/*
 * Shows a progress dialog, posts the directory form on a background thread, then on the UI thread
 * closes the dialog and calls onSubmittedLink or onFailed. The directory object is shared across
 * those steps: doInBackground writes payLink into it before onPostExecute hands it to the
 * listener. The literal "success" is the success marker. Any other result, whether the server's
 * message or an exception message, goes to onFailed.
 */
package com.mivolia.buzzapp.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.listeners.OnSubmitDirectoryLinkListener;
import com.mivolia.buzzapp.models.Directories;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Submits a directory link as a multipart form (the image as "Image" when one is chosen) and
 * calls back with the link, whose payLink the server sets for a paid package.
 */
public class DirectorySumitLinkTask extends AsyncTask<Void, Void, String> {

	private Context context;
	private ProgressDialog pDialog;
	private Directories directory;
	private OnSubmitDirectoryLinkListener callback;

	public DirectorySumitLinkTask(Context context, Directories directory,
			OnSubmitDirectoryLinkListener callback) {
		this.context = context;
		this.directory = directory;
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		pDialog = ProgressDialog.show(context, "", context.getString(R.string.please_wait));
	}

	@Override
	protected String doInBackground(Void... params) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost("http://directory.example/apis/API2/api_submit_link_directory.php");
		try {
			// The progress callback is empty, so the counting entity only passes bytes through.
			CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
					new CustomMultiPartEntity.ProgressListener() {
						@Override
						public void transferred(long num) {
						}
					});
			// images holds one local file path; an empty path sends the form without an image
			// part.
			if (!directory.images.equals(""))
				multipartContent.addPart("Image", new FileBody(new File(directory.images)));
			multipartContent.addPart("Category_ID", new StringBody(directory.link_category));
			multipartContent.addPart("Title", new StringBody(directory.title));
			multipartContent.addPart("URL", new StringBody(directory.url));
			multipartContent.addPart("Description", new StringBody(directory.description));
			multipartContent.addPart("Location_ID", new StringBody(directory.location));
			multipartContent.addPart("Name", new StringBody(directory.name));
			multipartContent.addPart("Email", new StringBody(directory.email));
			// subPack must be set before execute, because its ID selects the package.
			multipartContent.addPart("Package_ID", new StringBody(directory.subPack.ID));
			httpPost.setEntity(multipartContent);
			HttpResponse response = httpClient.execute(httpPost);

			JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
			if (json.getString("status").equals("ok")) {
				// The payment link is read from the first entry of listings. A reply without that
				// entry throws, and the exception message is reported.
				directory.payLink = json.getJSONArray("listings").getJSONObject(0).getString("payment_link");
				return "success";
			}
			// Any status other than "ok" reports the server's message, or the
			// invalid_response_from_server string when the reply has none.
			return json.optString("message", context.getString(R.string.invalid_response_from_server));
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (pDialog != null)
			pDialog.dismiss();
		pDialog = null;
		// The literal comes first, so a null result from an exception without a message still
		// reaches onFailed instead of throwing.
		if ("success".equals(result))
			callback.onSubmittedLink(directory);
		else
			callback.onFailed(result);
	}
}
