/*
 * Buys an ads package in the background. It shows a wait dialog, sends a GET with the stored user
 * id, the package id and the current time, and passes the outcome to OnAdsPackPurchasedListener on
 * the UI thread. doInBackground returns an empty string for success or an error text, and
 * onPostExecute branches on that. parseJson fills pack and payLink before success is reported.
 */
package com.mivolia.buzzapp.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.listeners.OnAdsPackPurchasedListener;
import com.mivolia.buzzapp.models.AdsPackage;

import java.io.IOException;
import java.util.Calendar;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchasePackTask extends AsyncTask<Void, Void, String> {

	private static final String TAG = PurchasePackTask.class.getSimpleName();

	private Context context;
	private ProgressDialog pDialog;
	private SharedPreferences pref;
	private String payLink = "", purchaseTime;
	private AdsPackage pack;

	private OnAdsPackPurchasedListener callback;

	public PurchasePackTask(Context context, AdsPackage pack, OnAdsPackPurchasedListener callback) {
		this.context = context;
		this.pack = pack;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		this.callback = callback;
	}

	private Context getContext() {
		return context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pDialog = ProgressDialog.show(getContext(), "", getContext().getString(R.string.please_wait));
	}

	@Override
	protected String doInBackground(Void... params) {

		// Whole seconds, truncated: 5999 ms gives 5.
		long currentTime = Calendar.getInstance().getTimeInMillis() / 1000;

		purchaseTime = currentTime + "";

		// If no user_id preference is stored, 0 is sent.
		String url = "http://backend.example/apis/API2/api_purchase_advertisement_package.php?User_ID=" + pref.getInt("user_id", 0) + "&Package_ID=" + pack.Package_ID + "&PurchaseTime=" + purchaseTime;

		HttpCalls request = new HttpCalls();

		try {

			request.onGetExecute(url);

			return parseJson(request.contents);

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			// Each kind of failure maps to a localized message, which onPostExecute treats as a
			// failure because it is non-empty.
			return context.getString(R.string.clientprotocol_error);
		} catch (IOException e) {
			e.printStackTrace();
			return context.getString(R.string.io_error);
		} catch (JSONException e) {
			e.printStackTrace();
			return context.getString(R.string.json_parsing_error);
		}
	}

	@Override
	protected void onPostExecute(final String response) {
		super.onPostExecute(response);
		if (pDialog != null)
			pDialog.dismiss();
		pDialog = null;
		if (response != null) {
			if (response.isEmpty()) {
				callback.onSuccess(pack, payLink);
			} else {
				callback.onFailure(pack, response);
			}
		} else {
			callback.onFailure(pack, "Something happen wrong");
		}
	}

	private String parseJson(String contents) throws JSONException {
		JSONObject json = new JSONObject(contents);
		// A missing status, Package_Order_ID or Payment_Link throws JSONException, which is
		// reported as the JSON parsing error. Any pack fields set before the throw keep their new
		// values.
		if (json.getString("status").equals("ok")) {
			pack.Purchased_Date_Time = purchaseTime;
			pack.Package_Order_ID = json.getString("Package_Order_ID");
			payLink = json.getString("Payment_Link");
			return "";
		} else {
			return json.has("message") ? json.getString("message") : "Invalid response";
		}
	}

}
