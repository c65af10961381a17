package com.mivolia.buzzapp;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivolia.buzzapp.listeners.OnClassifiedPostAdsListener;
import com.mivolia.buzzapp.models.Classified;
import com.mivolia.buzzapp.models.Countries;
import com.mivolia.buzzapp.models.DirectorySubscriptPackage;
import com.mivolia.buzzapp.models.MainCategory;
import com.mivolia.buzzapp.util.AlertDialogManager;
import com.mivolia.buzzapp.util.BuzzUtils;
import com.mivolia.buzzapp.util.ClassifiedPostNewAdsTask;
import com.mivolia.buzzapp.util.HttpCalls;
import com.mivolia.buzzapp.util.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The post-ad form, opened from ClassifiedActivity: fills a Classified from what the user types and
 * picks (category, location, package, images) and sends it with ClassifiedPostNewAdsTask. A package
 * that is not free answers with a payment link, offered to open in the browser.
 */
public class ClassifiedPostAdActivity extends BaseActivity implements OnClassifiedPostAdsListener {
	private EditText titleView, descView, nameView, emailView, phoneView;
	private Spinner categorySpinner, locationSpinner, packSpinner;
	private TextView imagesView;
	private List<MainCategory> categoryList = new ArrayList<MainCategory>();
	private List<Countries> locationList = new ArrayList<Countries>();
	private List<DirectorySubscriptPackage> packList = new ArrayList<DirectorySubscriptPackage>();
	private List<String> images = new ArrayList<String>();
	private ProgressDialog pDialog;
	private AlertDialogManager alert = new AlertDialogManager();
	private SharedPreferences pref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_classified_post_ad);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.classified_post_ad);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		titleView = (EditText) findViewById(R.id.title);
		descView = (EditText) findViewById(R.id.description);
		nameView = (EditText) findViewById(R.id.nameEdit);
		emailView = (EditText) findViewById(R.id.emailEdit);
		phoneView = (EditText) findViewById(R.id.phoneEdit);
		categorySpinner = (Spinner) findViewById(R.id.select_category);
		locationSpinner = (Spinner) findViewById(R.id.select_country);
		packSpinner = (Spinner) findViewById(R.id.select_package);
		imagesView = (TextView) findViewById(R.id.images_view);
		nameView.setText(pref.getString("name", ""));
		findViewById(R.id.add_image_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utility.openGallery(ClassifiedPostAdActivity.this);
			}
		});
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Classified classified = onValidFields();
				if (classified != null)
					new ClassifiedPostNewAdsTask(ClassifiedPostAdActivity.this, classified, ClassifiedPostAdActivity.this).execute();
			}
		});
		getFormData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1002 && resultCode == RESULT_OK) {
			images.add(data.getExtras().getString("path"));
			imagesView.setText(getString(R.string.classified_images, images.size()));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The ad as typed, or null (with the reason shown) when a required field is missing. */
	private Classified onValidFields() {
		Classified c = new Classified();
		c.title = titleView.getText().toString().trim();
		c.description = descView.getText().toString().trim();
		c.name = nameView.getText().toString().trim();
		c.email = emailView.getText().toString().trim();
		c.phone = phoneView.getText().toString().trim();
		if (categorySpinner.getSelectedItemPosition() <= 0) {
			alert.showAlertDialog(this, "", getString(R.string.classified_select_category), false);
			return null;
		} else if (c.title.isEmpty()) {
			titleView.setError(getString(R.string.classified_enter_title));
			return null;
		} else if (c.name.isEmpty()) {
			nameView.setError(getString(R.string.please_enter_your_name));
			return null;
		} else if (!Utility.isValidEmail(c.email)) {
			emailView.setError(getString(R.string.invalid_email_address));
			return null;
		}
		c.link_category = categoryList.get(categorySpinner.getSelectedItemPosition() - 1).ID;
		c.location = locationSpinner.getSelectedItemPosition() > 0
				? locationList.get(locationSpinner.getSelectedItemPosition() - 1).ID : "";
		c.subPack = packList.get(packSpinner.getSelectedItemPosition());
		c.imagesList.addAll(images);
		// "1": posted by a signed-in user of the app.
		c.userType = pref.getInt("user_id", 0) > 0 ? "1" : "0";
		return c;
	}

	/** Loads the top categories, the countries and the packages into the spinners. */
	private void getFormData() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				pDialog = ProgressDialog.show(ClassifiedPostAdActivity.this, "", getString(R.string.please_wait));
			}

			@Override
			protected String doInBackground(Void... params) {
				try {
					HttpCalls request = new HttpCalls();
					request.onGetExecute("http://api.example/apis/API2/api_list_classifieds_categories.php?Category_ID=0");
					JSONArray arr = new JSONArray(request.contents);
					for (int i = 0; i < arr.length(); i++)
						categoryList.add(BuzzUtils.jsonToClassifiedCategory(arr.getJSONObject(i)));
					request.onGetExecute("http://api.example/apis/API2/api_list_classifieds_locations.php?Location_ID=0");
					arr = new JSONArray(request.contents);
					for (int i = 0; i < arr.length(); i++)
						locationList.add(BuzzUtils.jsonToClassifiedCountry(arr.getJSONObject(i)));
					request.onGetExecute("http://api.example/apis/API2/api_list_classifieds_packages.php");
					JSONObject json = new JSONObject(request.contents);
					if (!json.getString("status").equalsIgnoreCase("ok"))
						return json.optString("message", getString(R.string.invalid_response_from_server));
					arr = json.getJSONArray("packages");
					for (int i = 0; i < arr.length(); i++)
						packList.add(BuzzUtils.jsonToSubscriptPackage(arr.getJSONObject(i)));
					return "";
				} catch (Exception e) {
					e.printStackTrace();
					return getString(R.string.something_goes_wrong);
				}
			}

			@Override
			protected void onPostExecute(String result) {
				if (pDialog != null)
					pDialog.dismiss();
				pDialog = null;
				if (!result.isEmpty()) {
					alert.showAlertDialog(ClassifiedPostAdActivity.this, "", result, false);
					return;
				}
				List<String> names = new ArrayList<String>();
				names.add(getString(R.string.classified_select_category));
				for (MainCategory m : categoryList)
					names.add(m.title);
				categorySpinner.setAdapter(new ArrayAdapter<String>(ClassifiedPostAdActivity.this, R.layout.spinner_item_view, names));
				names = new ArrayList<String>();
				names.add(getString(R.string.classified_select_location));
				for (Countries c : locationList)
					names.add(c.countryName);
				locationSpinner.setAdapter(new ArrayAdapter<String>(ClassifiedPostAdActivity.this, R.layout.spinner_item_view, names));
				names = new ArrayList<String>();
				for (DirectorySubscriptPackage p : packList)
					names.add(p.name + ", " + p.price);
				packSpinner.setAdapter(new ArrayAdapter<String>(ClassifiedPostAdActivity.this, R.layout.spinner_item_view, names));
			}
		}.execute();
	}

	@Override
	public void onSubmittedLink(final Classified classified) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (classified.subPack.price.startsWith("FREE")) {
			builder.setMessage(R.string.classified_posted).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		} else {
			builder.setMessage(R.string.classified_posted_payment).setPositiveButton(R.string.classified_pay_now, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(classified.payLink)));
					finish();
				}
			}).setNegativeButton(R.string.cancel, null);
		}
		builder.create().show();
	}

	@Override
	public void onFailed(String message) {
		alert.showAlertDialog(this, "", message, false);
	}
}
