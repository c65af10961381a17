/*
 * Submits a classified ad as a multipart POST while a progress dialog is shown, then reports the
 * outcome to a listener. doInBackground builds the form from the Classified, including numbered
 * image parts, sends it and turns the JSON reply into "success" or an error text. onPostExecute
 * dismisses the dialog and calls onSubmittedLink or onFailed. On success, the payment link from
 * the first listing is stored on the same Classified that is handed to the listener.
 */
package com.mivolia.buzzapp.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.listeners.OnClassifiedPostAdsListener;
import com.mivolia.buzzapp.models.Classified;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassifiedPostNewAdsTask extends
		AsyncTask<HttpResponse, Integer, String> {

	private Context context;
	private ProgressDialog pDialog;
	private Classified classified;
	private String urlStr;
	private OnClassifiedPostAdsListener callback;

	public ClassifiedPostNewAdsTask(Context context, Classified classified,
			OnClassifiedPostAdsListener callback) {
		super();
		this.context = context;
		this.callback = callback;
		this.classified = classified;
		// The endpoint is fixed here, and the HttpResponse varargs of the task are never read.
		urlStr = "https://api.example/apis/API2/api_submit_link_classifieds.php";
	}

	@Override
	protected void onPreExecute() {
		// The dialog is shown on the UI thread before the background work starts, so the context
		// must be able to host a dialog.
		pDialog = ProgressDialog.show(context, "",
				context.getString(R.string.please_wait));
	}

	/**
	 * @return Either success or error message
	 */
	@Override
	protected String doInBackground(HttpResponse... params) {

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

			// imagesList must not be null; an empty list adds no image parts and no ImageFields.
			if (classified.imagesList.size() > 0) {

				int i = 0;
				StringBuilder imagefields = new StringBuilder();
				for (String imgPath : classified.imagesList) {
					// i advances even for empty paths, so the names follow list position: for
					// ["a","","c"] the parts are Image1 and Image3, and ImageFields is
					// "Image1,Image3".
					i++;
					if (!imgPath.equals("")) {
						String field = "Image" + i;
						multipartContent.addPart(field,
								new FileBody(new File(imgPath)));
						imagefields.append(field).append(",");
					}
				}
				// This drops the trailing comma. If every path is empty, no ImageFields is sent,
				// as for an ad without images.
				if (imagefields.length() > 0) {
					String finalFields = imagefields.substring(0,
							imagefields.toString().length() - 1);
					multipartContent.addPart("ImageFields", new StringBody(
							finalFields));
				}

			}

			multipartContent.addPart("Category_ID", new StringBody(
					classified.link_category));
			multipartContent.addPart("Title",
					new StringBody(classified.title));
			multipartContent.addPart("Description", new StringBody(
					classified.description));
			multipartContent.addPart("Location_ID",
					new StringBody(classified.location));
			multipartContent.addPart("Name", new StringBody(classified.name));
			multipartContent.addPart("Email",
					new StringBody(classified.email));
			// subPack must be set, or the NullPointerException becomes the returned error text.
			multipartContent.addPart("Package_ID", new StringBody(
					classified.subPack.ID));
			multipartContent.addPart("UserType",
					new StringBody(classified.userType));
			multipartContent.addPart("Phone",
					new StringBody(classified.phone));

			httpPost.setEntity(multipartContent);
			HttpResponse response = httpClient.execute(httpPost, httpContext);

			String jsonStr = EntityUtils.toString(response.getEntity());

			return extractJsonResponse(jsonStr);

		} catch (Exception e) {
			e.printStackTrace();
			// getMessage may be null, and onPostExecute then passes null on to onFailed.
			return e.getMessage();
		}

	}

	private String extractJsonResponse(String jsonStr) throws JSONException {
		JSONObject json = new JSONObject(jsonStr);
		// This comparison is case-sensitive. Only the first listing's payment_link is read, and an
		// empty listings array throws JSONException, which doInBackground catches.
		if (json.getString("status").equals("ok")) {

			JSONArray arry = json.getJSONArray("listings");
			JSONObject obj = arry.getJSONObject(0);
			classified.payLink = obj.getString("payment_link");
			return "success";

		} else if (!json.getString("status").equals("ok")
				&& json.has("message")) {
			// A non-ok status with a message returns the server's own text as the failure reason.
			return json.getString("message");
		} else {
			// A non-ok status without a message falls back to this text.
			return "Invalid response";
		}

	}

	@Override
	protected void onPostExecute(String result) {

		super.onPostExecute(result);
		// The dialog is dismissed and cleared before the callback, so the listener never sees it
		// still open.
		if (pDialog != null) {
			pDialog.dismiss();
		}

		pDialog = null;
		// The result is null only when an exception carried no message; both non-success branches
		// call onFailed.
		if (result != null) {
			if (result.equals("success")) {
				callback.onSubmittedLink(classified);
			} else {
				callback.onFailed(result);
			}
		} else {
			callback.onFailed(result);
		}
	}

}
