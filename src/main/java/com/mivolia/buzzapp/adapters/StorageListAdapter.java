/*
 * Lists storage packages and lets the user buy one that is larger than their current package.
 * getView compares each package with myStorageDetails, so setMyStorageDetails must be called
 * before rows are drawn. A tap on an upgrade button opens a confirm dialog. Confirming runs an
 * AsyncTask that sends a GET purchase request, parses the JSON reply and then shows a result
 * dialog that may offer a payment link. payLink is shared state: the task sets it and showMessage
 * reads it.
 */
package com.mivolia.buzzapp.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.StorageActivity;
import com.mivolia.buzzapp.models.StorageDetails;
import com.mivolia.buzzapp.util.HttpCalls;

import java.io.IOException;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class StorageListAdapter extends ArrayAdapter<StorageDetails> {

	private class Holder {
		TextView titleView, descriptionView, priceView, availableStorageSpaceView, maxSpaceView;
		View updgradeBtn;
	}
	
	private List<StorageDetails> list;
	private int resource;
	private LayoutInflater inflater;
	private StorageActivity context;
	private SharedPreferences pref;
	private ProgressDialog pDialog;
	private StorageDetails myStorageDetails;
	/**
	 * Rebuilt on each upgrade tap and kept in this field.
	 */
	AlertDialog promptUpgradeDialog;
	/**
	 * Holds this adapter so the anonymous dialog listeners can call notifyDataSetChanged on it.
	 */
	private StorageListAdapter adapter;
	/**
	 * Cleared before each purchase and set only when the reply's status is ok. A null value hides
	 * the "Pay now" button.
	 */
	private String payLink;
	
	public StorageListAdapter(StorageActivity context, int resource,
			List<StorageDetails> objects) {
		
		super(context, resource, objects);
		list = objects;
		this.resource = resource;
		inflater = LayoutInflater.from(context);
		this.context = context;
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		adapter = this;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Holder holder;
		if (convertView == null) {
			convertView = inflater.inflate(resource, null);
			
			holder = new Holder();
			holder.titleView = (TextView) convertView.findViewById(R.id.title);
			holder.descriptionView = (TextView) convertView.findViewById(R.id.description);
			holder.priceView = (TextView) convertView.findViewById(R.id.price);
			holder.availableStorageSpaceView = (TextView) convertView.findViewById(R.id.available);
			holder.maxSpaceView = (TextView) convertView.findViewById(R.id.max_space);
			holder.updgradeBtn = convertView.findViewById(R.id.update_storage_btn);
			// Attached once per inflated row. The package comes from the button's tag, which is
			// set on each bind.
			holder.updgradeBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					promptUpgrade(v);
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		StorageDetails details = list.get(position);
		holder.titleView.setText(details.title);
		holder.descriptionView.setText(details.description);
		holder.priceView.setText("Price:" + details.price);
		holder.maxSpaceView.setText("Space allow:" + details.max_allowed_storage_mb + " MB");
		
		// A purchased package is greyed and shows its usage, for example "My Storage details:200
		// free of 500".
		if (details.isPurchased) {
			holder.availableStorageSpaceView.setText("My Storage details:" + details.storageAvailable + " free of " + details.storageCapacity);
			convertView.setBackgroundColor(Color.LTGRAY);
			holder.availableStorageSpaceView.setVisibility(View.VISIBLE);
		} else {
			// A package smaller than the current one is greyed. An equal or larger one is white.
			if(details.max_allowed_storage_mb < myStorageDetails.max_allowed_storage_mb) {
				convertView.setBackgroundColor(Color.LTGRAY);
			} else {
				convertView.setBackgroundColor(Color.WHITE);
			}
			
			holder.availableStorageSpaceView.setText("");
			holder.availableStorageSpaceView.setVisibility(View.GONE);
		}
		
		// Upgrade is offered only for strictly larger packages. If the current package is 1024 MB,
		// a 1024 MB row hides the button and a 2048 MB row shows it, tagged with that package.
		if(details.max_allowed_storage_mb <= myStorageDetails.max_allowed_storage_mb) {
			holder.updgradeBtn.setVisibility(View.GONE);
		} else {
			holder.updgradeBtn.setVisibility(View.VISIBLE);
			holder.updgradeBtn.setTag(details);
		}		
	
		return convertView;
	}
	
	
	protected void promptUpgrade(final View v) {
		
		// The tag was set in getView when the button was made visible.
		final StorageDetails details = (StorageDetails) v.getTag();
		
		// Built for each click so the dialog buys the package that was tapped
		promptUpgradeDialog = new AlertDialog.Builder(this.getContext())
		.setTitle("Upgrade feature")
		.setMessage("Are you sure you want to upgrade your storage capacity?")
		.setPositiveButton(R.string.upgrade, 
				new  DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) { 
				onUpdateStorage(details);
			}
		})
		.setNegativeButton(R.string.cancel, null)
		.create();
		
		promptUpgradeDialog.show();
	}


	public StorageDetails getMyStorageDetails() {
		return myStorageDetails;
	}

	public void setMyStorageDetails(StorageDetails details) {
		this.myStorageDetails = details;
	}
	
	/**
	 * Runs the purchase off the main thread, with a progress dialog shown from start to finish.
	 */
	private void onUpdateStorage(final StorageDetails details) {
		
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Drops any link from an earlier purchase so a failed reply cannot offer it.
				payLink = null;
				
				pDialog = ProgressDialog
						.show(getContext(),
								"", getContext().getString(
										R.string.please_wait));
			}

			@Override
			protected String doInBackground(Void... params) {
				
				// The user id comes from the default preferences, or 0 when it is absent.
				String url = "https://api.example/apis/API2/api_purchase_storage_package.php?User_ID="+ pref.getInt(
						"user_id", 0) + "&Package_ID=" + details._ID;
				
				HttpCalls request = new HttpCalls();
				String resp = null;
				try {
					request.onGetExecute(url);
					// extractJson returns an empty string on success and error text otherwise.
					resp = extractJson(request.contents);
				} catch (JSONException e) {
					e.printStackTrace();
					// Parse errors become a resource message. Network errors pass on the
					// exception's message.
					resp = context.getString(R.string.json_parsing_error);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					resp = e.getMessage();
				} catch (IOException e) {
					e.printStackTrace();
					resp = e.getMessage();
				}
				
				return resp;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);

				if (pDialog != null) {
					pDialog.dismiss();
				}

				pDialog = null;
				
				// An empty result means success and shows the purchasing message. Non-empty text
				// is shown as the error, and null gets a generic message.
				if (result != null) {
					if (result.isEmpty()) {
						showMessage(context.getString(R.string.storage_purchasing_msg), true);
					} else {
						showMessage(result, false);
					}

				} else {
					showMessage("Something wrong", false);
				}
			}
			
			private String extractJson(String contents) throws JSONException {

				JSONObject json = new JSONObject(contents);
				String errorMsg = "";
				

				// The status is compared ignoring case. A missing status or payment_link key
				// throws JSONException, which doInBackground catches.
				if (json.getString("status").equalsIgnoreCase("ok")) {

					payLink = json.getString("payment_link");

				} else {
					
					if(json.has("message")) {
						// Uses the server's message when it gives one.
						errorMsg = json.getString("message");
					} else {
						errorMsg = "Invalid response";
					}
				}

				return errorMsg;
			}
		}.execute();
	}

	
	/**
	 * Both buttons refresh the list. "Pay now", shown only with a payment link, opens payLink through ACTION_VIEW.
	 */
	protected void showMessage(String message, final boolean isReload) {
		// Built for each result so the buttons reflect the current payLink.
		AlertDialog dialog = new AlertDialog.Builder(this.getContext())
		.setMessage(message)
		.setPositiveButton(R.string.pay_now, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// payLink is non-null here, because the button is hidden whenever it is null.
				intent.setData(Uri.parse(payLink));
				context.startActivity(intent);
				
				adapter.notifyDataSetChanged();
				
			}
		}).setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				adapter.notifyDataSetChanged();
			}
		}).create();
		
		dialog.show();
		// This must run after show(), because AlertDialog creates its buttons only then and
		// getButton would return null before that.
		if (payLink == null) {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
		}
	}
}
