/*
 * Lets a user submit a link to a directory. It loads category, location and package choices from
 * the server, collects title, URL, description, contact details and an optional image, validates
 * them and passes the result to a background submit task. onCreate seeds each spinner's list with
 * a placeholder at index 0 whose ID is "0". getDefaultData then fills the main categories,
 * countries and packages and attaches spinner listeners, which run CategoryListTask or CountrySync
 * to refill the sub-category or state list. The lists are bound to their adapters, so each task
 * changes a list and then calls notifyDataSetChanged; onValidFields builds the directory field
 * that the success callback reads again for the package price.
 */
package com.mivolia.buzzapp;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivolia.buzzapp.adapters.DirCategorySpinnerAdapter;
import com.mivolia.buzzapp.adapters.DirCountriesSpinnerAdapter;
import com.mivolia.buzzapp.adapters.DirStatesSpinnerAdapter;
import com.mivolia.buzzapp.listeners.OnSubmitDirectoryLinkListener;
import com.mivolia.buzzapp.models.Countries;
import com.mivolia.buzzapp.models.Directories;
import com.mivolia.buzzapp.models.DirectorySubscriptPackage;
import com.mivolia.buzzapp.models.MainCategory;
import com.mivolia.buzzapp.util.AlertDialogManager;
import com.mivolia.buzzapp.util.BuzzUtils;
import com.mivolia.buzzapp.util.ConnectionDetector;
import com.mivolia.buzzapp.util.DirectorySumitLinkTask;
import com.mivolia.buzzapp.util.HttpCalls;
import com.mivolia.buzzapp.util.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectorySubmitLinkActivity extends BaseActivity implements OnSubmitDirectoryLinkListener {

	/**
	 * Packages in server order; an index into this list is also the child index in
	 * packageContainer and the value kept in choosePackIndex.
	 */
	private List<DirectorySubscriptPackage> subPackList = new ArrayList<DirectorySubscriptPackage>();
	private LinearLayout packageContainer;
	private ConnectionDetector cd;
	private AlertDialogManager noConnDialog;
	private Spinner countrySpinner, stateSpinner;
	/**
	 * Both lists keep the "0" placeholder at index 0, so a spinner position above 0 means a real
	 * choice and indexes straight into the matching list.
	 */
	private List<Countries> countryList = new ArrayList<Countries>(), stateList = new ArrayList<Countries>();
	private DirCountriesSpinnerAdapter countryAdapter;
	private ActionBar actionBar;
	/**
	 * One progress dialog shared by all three loading tasks; each shows it in onPreExecute and
	 * dismisses and nulls it in onPostExecute.
	 */
	private ProgressDialog pDialog;
	private DirStatesSpinnerAdapter stateAdapter;
	private List<MainCategory> mainCatList = new ArrayList<MainCategory>(), subCatList = new ArrayList<MainCategory>();
	private Spinner categorySpinner, subCategorySpinner;
	private DirCategorySpinnerAdapter categoryAdapter, subCatAdapter;
	private EditText titleView, urlView, descView, nameView, emailView;
	private ImageView imageView;
	/**
	 * True once an image was captured or picked; it decides which option list promptPhoto offers
	 * and whether selectedImagePath goes into the submission.
	 */
	private boolean isPhoto;
	private String choosePhotoOpt[], selectedImagePath;
	/**
	 * Output location returned by Utility.openCamera; onActivityResult takes the captured file's
	 * path from it.
	 */
	private Uri captureUri;
	/**
	 * Non-null while a sub-category lookup runs, so getSubCategory starts at most one at a time.
	 */
	private CategoryListTask categoryListTask;
	/**
	 * Non-null while a state lookup runs, so getStateListByCountry starts at most one at a time.
	 */
	private CountrySync countrySync;
	/**
	 * Rebuilt on every onValidFields call and read again by onSubmittedLink for the chosen
	 * package's price.
	 */
	private Directories directory;
	/**
	 * Index of the checked package radio; it starts at 0 to match the first radio, which is
	 * checked when the rows are built.
	 */
	private int choosePackIndex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_directory_submit_link);
		actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getString(R.string.submit_link));
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}
		ScrollView sView = (ScrollView) findViewById(R.id.bg_logo_scroll_container);
		sView.setEnabled(false);
		
		// The parsers skip server rows whose ID is "0", so this placeholder stays the only entry
		// with that ID and position 0 always means nothing chosen.
		MainCategory mainCat = new MainCategory();
		mainCat.ID = "0";
		mainCat.title = getString(R.string.select_category);
		mainCatList.add(mainCat);
		categoryAdapter = new DirCategorySpinnerAdapter(getContext(), R.layout.spinner_item_view, mainCatList);
		categorySpinner = (Spinner) findViewById(R.id.select_category);
		categorySpinner.setAdapter(categoryAdapter);
		
		MainCategory subCat = new MainCategory();
		subCat.ID = "0";
		subCat.title = getString(R.string.select_sub_category);
		subCatList.add(subCat);
		subCatAdapter = new DirCategorySpinnerAdapter(getContext(), R.layout.spinner_item_view, subCatList);
		subCategorySpinner = (Spinner) findViewById(R.id.select_subcategory);
		subCategorySpinner.setAdapter(subCatAdapter);
		
		Countries country = new Countries();
		country.ID = "0";
		country.countryName = getString(R.string.select_location);
		countryList.add(country);
		countryAdapter = new DirCountriesSpinnerAdapter(getContext(), R.layout.spinner_item_view, countryList);
		countrySpinner = (Spinner) findViewById(R.id.select_country);
		countrySpinner.setAdapter(countryAdapter);
		
		Countries state = new Countries();
		state.ID = "0";
		state.countryName = getString(R.string.select_state_city);
		stateList.add(state);
		stateAdapter = new DirStatesSpinnerAdapter(getContext(), R.layout.spinner_item_view, stateList);
		stateSpinner = (Spinner) findViewById(R.id.select_state);
		stateSpinner.setAdapter(stateAdapter);
		
		titleView = (EditText) findViewById(R.id.title);
		urlView = (EditText) findViewById(R.id.link_url);
		descView = (EditText) findViewById(R.id.description);
		nameView = (EditText) findViewById(R.id.nameEdit);
		emailView = (EditText) findViewById(R.id.emailEdit);
		packageContainer = (LinearLayout) findViewById(R.id.packageContainer);
		imageView = (ImageView) findViewById(R.id.imageView);
		
		findViewById(R.id.dir_image_browse_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				promptPhoto();
			}
		});
		
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// onValidFields must run first because it creates the directory object that
				// onSubmitingLink sends; on failure it has already shown the error.
				if (onValidFields()) {
					onSubmitingLink();
				}
			}
		});
		
		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		cd = new ConnectionDetector(getContext());
		noConnDialog = new AlertDialogManager();
		// Without a connection nothing is loaded, so every spinner keeps only its placeholder and
		// no selection listeners are attached.
		if (cd.isConnectingToInternet()) {
			getDefaultData();
		} else {
			showNoConnection();
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT) @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1001: camera capture, 1002: gallery pick
		if (requestCode == 1001 && resultCode == RESULT_OK) {
			// The camera wrote its file to captureUri, so the path is taken from that URI rather
			// than from the result intent.
			getContentResolver().notifyChange(captureUri, null);
			selectedImagePath = captureUri.getPath();
			isPhoto = true;
			showPreviewImage();
		} else if (requestCode == 1002 && resultCode == RESULT_OK) {
			isPhoto = true;
			// The gallery result carries the chosen file path in its "path" extra.
			selectedImagePath = data.getExtras().getString("path");
			showPreviewImage();
		}
	}
	
	private void showPreviewImage() {
		try {
			// Decodes with the scaling options Utility builds for this file, then copies to a
			// mutable ARGB_8888 bitmap; if decoding returns null the copy throws and the catch
			// leaves the previous preview in place.
			BitmapFactory.Options imgOpts = Utility.getScaledOption(selectedImagePath);
			Bitmap bmp = BitmapFactory.decodeFile(selectedImagePath, imgOpts);
			Bitmap bitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);
			imageView.setImageBitmap(bitmap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void onSubmitingLink() {
		// The activity is passed in both positions; it implements OnSubmitDirectoryLinkListener,
		// whose onSubmittedLink and onFailed it overrides below.
		DirectorySumitLinkTask sdl = new DirectorySumitLinkTask(getContext(), directory, getContext());
		sdl.execute();
	}

	/**
	 * Checks run in a fixed order and stop at the first failure: category, title, URL, name, empty
	 * email, then email format. A text failure focuses that field and sets its inline error, while
	 * a missing category shows a dialog. Description and location may stay empty, and the
	 * category, location, package and image are filled in only after every check passes.
	 */
	protected boolean onValidFields() {
		directory = new Directories();
		directory.description = descView.getText().toString().trim();
		directory.email = emailView.getText().toString().trim();
		directory.title = titleView.getText().toString().trim();
		directory.url = urlView.getText().toString().trim();
		directory.name = nameView.getText().toString().trim();
		
		if (categorySpinner.getSelectedItemPosition() == 0) {
			showMessage(getString(R.string.please_select_category));
			return false;
		} else if (directory.title.isEmpty()) {
			titleView.requestFocus();
			titleView.setError(getString(R.string.please_enter_title));
			return false;
		} else if (directory.url.isEmpty()) {
			urlView.requestFocus();
			urlView.setError(getString(R.string.please_enter_site_url));
			return false;
		} else if (directory.name.isEmpty()) {
			nameView.requestFocus();
			nameView.setError(getString(R.string.please_enter_full_name));
			return false;
		} else if (directory.email.isEmpty()) {
			emailView.requestFocus();
			emailView.setError(getString(R.string.please_enter_email_address));
			return false;
		} else if (!Utility.isValidEmail(directory.email)) {
			emailView.requestFocus();
			emailView.setError(getString(R.string.invalid_email_address));
			return false;
		}
		
		// A chosen sub-category wins over its main category; e.g. main at position 2 and sub at
		// position 1 sends subCatList.get(1).ID.
		if (subCategorySpinner.getSelectedItemPosition() > 0) {
			directory.link_category = subCatList.get(subCategorySpinner.getSelectedItemPosition()).ID;
		} else {
			directory.link_category = mainCatList.get(categorySpinner.getSelectedItemPosition()).ID;
		}
		
		// Location takes the most specific choice: the state, else the country, else an empty
		// string when both spinners show their placeholder.
		if (stateSpinner.getSelectedItemPosition() > 0) 
			directory.location = stateList.get(stateSpinner.getSelectedItemPosition()).ID;
		else if (countrySpinner.getSelectedItemPosition() > 0)
			directory.location = countryList.get(countrySpinner.getSelectedItemPosition()).ID;
		else 
			directory.location = "";
		
		// Relies on the package list loaded by getDefaultData; with choosePackIndex still 0 the
		// first package is sent.
		directory.subPack = subPackList.get(choosePackIndex);
		
		if (isPhoto)
			directory.images = selectedImagePath;
		else 
			directory.images = "";
		
		return true;
	}

	/**
	 * Fetches everything the form needs in one request; the task's result is an empty string on
	 * success or a message to show otherwise.
	 */
	private void getDefaultData() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = ProgressDialog.show(getContext(), "", getString(R.string.please_wait));
			}
			
			@Override
			protected String doInBackground(Void... params) {
				String result = "";
				HttpCalls request = new HttpCalls();
				try {
					String url = "http://directory.example/apis/API2/api_list_directory_main_cat_loc_pack_data.php";
					request.onGetExecute(url);
					// Each failure kind maps to its own string resource, so onPostExecute can
					// recognise success only by the empty string.
					result = parseJson(request.contents);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					result = getString(R.string.clientprotocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					result = getString(R.string.io_error);
				} catch (JSONException e) {
					e.printStackTrace();
					result = getString(R.string.json_parsing_error);
				}
				return result;
			}

			// Success requires status "ok" in any letter case; every row with ID "0" is skipped. A
			// non-ok response with a message returns that message, anything else the generic
			// invalid-response text.
			private String parseJson(String contents) throws JSONException {
				JSONObject json = new JSONObject(contents);
				if (json.getString("status").equalsIgnoreCase("ok")) {
					JSONArray catArr = json.getJSONArray("categories");
					for (int i = 0; i < catArr.length(); i++) {
						JSONObject obj = catArr.getJSONObject(i);
						MainCategory mainCat = BuzzUtils.jsonToDirectoryCategory(obj);
						if (!mainCat.ID.equals("0"))
							mainCatList.add(mainCat);
					}
					
					JSONArray locArr = json.getJSONArray("location");
					for (int j = 0; j < locArr.length(); j++) {
						JSONObject obj = locArr.getJSONObject(j);
						Countries c = BuzzUtils.jsonToDirectoryCountry(obj);
						if (!c.ID.equals("0"))
							countryList.add(c);
					}
					
					JSONArray packArr = json.getJSONArray("packages");
					for (int k = 0; k < packArr.length(); k++) {
						JSONObject obj = packArr.getJSONObject(k);
						subPackList.add(BuzzUtils.jsonToSubscriptPackage(obj));
					}
					return "";
				} else if (!json.getString("status").equalsIgnoreCase("ok") && json.has("message")) {
					return json.getString("message");
				}
				return getString(R.string.invalid_response_from_server);
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (pDialog != null)
					pDialog.dismiss();
				pDialog = null;
				// Listeners are attached only here, after the lists are filled, so spinner changes
				// before loading trigger no requests.
				if (result != null && result.isEmpty()) { 
					// no error occurred
					
					countryAdapter.notifyDataSetChanged();
					countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View v,
								int position, long id) {
							if (cd.isConnectingToInternet()) {
								// Position 0 is the placeholder, so selecting it requests the
								// states for ID "0".
								getStateListByCountry(countryList.get(position).ID);
							} else {
								showNoConnection();
							}
						}
						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
					
					categoryAdapter.notifyDataSetChanged();
					categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View v,
								int position, long id) {
							if (cd.isConnectingToInternet()) {
								// As with countries, the placeholder at position 0 requests
								// sub-categories for ID "0".
								getSubCategory(mainCatList.get(position).ID);
							} else {
								showNoConnection();
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
					
					LayoutInflater inflater = getLayoutInflater();
					// Each package row gets the package ID as its view ID, so package IDs must be
					// numeric strings or parseInt throws.
					for (int i = 0; i < subPackList.size(); i++) {
						DirectorySubscriptPackage sPack = subPackList.get(i);
						View packItem = inflater.inflate(R.layout.submit_package_list_item, null);
						packItem.setId(Integer.parseInt(sPack.ID));
						RadioButton packTitle = (RadioButton) packItem.findViewById(R.id.packItemTitle);
						packTitle.setText(sPack.name + ", Price: " + sPack.price);
						packTitle.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The radios sit in separate rows and are not grouped, so this
								// loop checks only the clicked one and unchecks the rest; e.g.
								// with package IDs 3 and 7, clicking the second radio matches its
								// parent row ID 7 at index 1 and sets choosePackIndex to 1.
								for (int i = 0; i < subPackList.size(); i++) {
									View view = packageContainer.getChildAt(i);
									DirectorySubscriptPackage sPack = subPackList.get(i);
									int id = Integer.parseInt(sPack.ID);
									View packItem = view.findViewById(id);
									RadioButton pTitle = (RadioButton) packItem.findViewById(R.id.packItemTitle);
									if (packItem.getId() == ((LinearLayout)v.getParent()).getId()) {
										pTitle.setChecked(true);
										choosePackIndex = i;
									} else {
										pTitle.setChecked(false);
									}
								}
							}
						});
						// The first package starts checked, matching the initial choosePackIndex
						// of 0.
						if (i == 0)
							packTitle.setChecked(true);
						TextView packDesc = (TextView) packItem.findViewById(R.id.packDesc);
						packDesc.setText(sPack.description);
						packageContainer.addView(packItem);
					}
				} else {
					showMessage(result);
				}
			}
		}.execute();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button navigates up with NavUtils instead of only finishing.
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Returns the activity itself so anonymous classes and inner tasks can pass it where a context
	 * is needed.
	 */
	private DirectorySubmitLinkActivity getContext() {
		return this;
	}
	
	/**
	 * While a state lookup is running, further country selections are ignored until its
	 * onPostExecute clears countrySync.
	 */
	private void getStateListByCountry(String id) {
		if (countrySync == null) {
			countrySync = new CountrySync();
			countrySync.execute(id);
		}
	}
	
	/**
	 * While a sub-category lookup is running, further category selections are ignored until its
	 * onPostExecute clears categoryListTask.
	 */
	private void getSubCategory(String id) {
		if (categoryListTask == null) {
			categoryListTask = new CategoryListTask();
			categoryListTask.execute(id);
		}
	}
	
	public void showMessage(String message) {
		noConnDialog.showAlertDialog(getContext(), "", message, false);
	}
	
	private void showNoConnection() {
		noConnDialog.showAlertDialog(getContext(), getString(R.string.no_connection_title), getString(R.string.no_connection_msg), false);
	}
	
	private class CategoryListTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = ProgressDialog.show(getContext(), "", getString(R.string.please_wait));
			// Resets the list to only its placeholder before new rows arrive, so sub-categories of
			// the previous main category disappear at once.
			subCatList.clear();
			subCatAdapter.notifyDataSetChanged();
			MainCategory subCat = new MainCategory();
			subCat.ID = "0";
			subCat.title = getString(R.string.select_sub_category);
			subCatList.add(subCat);
			subCatAdapter.notifyDataSetChanged();
		}
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			String url = "http://directory.example/apis/API2/api_list_directory_categories.php?Category_ID=" + params[0];
			HttpCalls request = new HttpCalls();
			try {
				request.onGetExecute(url);
				result = extractJson(request.contents);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				result = getString(R.string.clientprotocol_error);
			} catch (IOException e) {
				e.printStackTrace();
				result = getString(R.string.io_error);
			} catch (JSONException e) {
				e.printStackTrace();
				result = getString(R.string.json_parsing_error);
			}
			return result;
		}
		/**
		 * Expects a bare JSON array, unlike the status-wrapped default data, and skips rows with
		 * ID "0".
		 */
		private String extractJson(String contents) throws JSONException {
			JSONArray jArr = new JSONArray(contents);
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject obj = jArr.getJSONObject(i);
				MainCategory m = BuzzUtils.jsonToDirectoryCategory(obj);
				if (!m.ID.equals("0"))
					subCatList.add(m);
			}
			return "";
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (pDialog != null)
				pDialog.dismiss();
			pDialog = null;
			if (subCatList.size() > 0) {
				subCatAdapter.notifyDataSetChanged();
			} else if (!result.equals("")){
				showMessage(result);
			}
			// Clearing the field lets getSubCategory start the next lookup.
			categoryListTask = null;
		}
	}
	
	private class CountrySync extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Same reset as for sub-categories: the old states go and only the placeholder remains
			// until the new rows arrive.
			stateList.clear();
			stateAdapter.notifyDataSetChanged();
			pDialog = ProgressDialog.show(getContext(), "", getString(R.string.please_wait));
			Countries state = new Countries();
			state.ID = "0";
			state.countryName = getString(R.string.select_state_city);
			stateList.add(state);
			stateAdapter.notifyDataSetChanged();
		}
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			HttpCalls request = new HttpCalls();
			try {
				String url = "http://directory.example/apis/API2/api_list_directory_locations.php?Location_ID="+ params[0];
				request.onGetExecute(url);
				result = parseJson(request.contents);
			} catch (JSONException e) {
				e.printStackTrace();
				result = getString(R.string.json_parsing_error);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				result = getString(R.string.clientprotocol_error);
			} catch (IOException e) {
				e.printStackTrace();
				result = getString(R.string.io_error);
			}
			return result;
		}

		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (pDialog != null)
				pDialog.dismiss();
			pDialog = null;
			if (stateList.size() > 0) {
				stateAdapter.notifyDataSetChanged();
			} else if (stateList.size() == 0 && !result.equals("")){
				showMessage(result);
			}
			// Clearing the field lets getStateListByCountry start the next lookup.
			countrySync = null;
		}

		/**
		 * Expects a bare JSON array of locations and skips rows with ID "0", keeping the
		 * placeholder unique.
		 */
		private String parseJson(String contents) throws JSONException {
			JSONArray jArr = new JSONArray(contents);
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject obj = jArr.getJSONObject(i);
				Countries c = BuzzUtils.jsonToDirectoryCountry(obj);
				if (!(c.ID.equals("0"))) {
					stateList.add(c);
				}
			}
			return "";
		}
	}

	/**
	 * The fuller option list is offered only once an image is set; choice 0 opens the camera, 1
	 * the gallery, and 2 removes the image and restores the default thumbnail.
	 */
	protected void promptPhoto() {
		if (isPhoto) {
			choosePhotoOpt = getResources().getStringArray(R.array.CHOOSE_IMAGE_OPTION);
		}
		else
			choosePhotoOpt = getResources().getStringArray(R.array.CHOOSE_IMAGE_ONLY);
		
		new AlertDialog.Builder(getContext()).setItems(choosePhotoOpt, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The path is cleared first; for the camera it is set right away from the output
				// URI, for the gallery it arrives later in onActivityResult.
				selectedImagePath = null;
				switch (which) {
				case 0:
					captureUri = Utility.openCamera(getContext());
					selectedImagePath = captureUri.getPath();
					break;
				case 1:
					Utility.openGallery(getContext());
					break;
				case 2:
					isPhoto = false;
					imageView.setImageResource(R.drawable.album_thumb);
					break;
				default:
					break;
				}
			}
		}).create().show();
	}

	@Override
	public void onSubmittedLink(final Directories _directory) {
		String msg;
		// A price starting with "FREE" gets the plain success message and an OK button, any other
		// price the payment message and a pay button. The price comes from the validated directory
		// field, the payment link from the object passed to this callback.
		if (!directory.subPack.price.startsWith("FREE")) {
			msg = getString(R.string.submit_success_message_payment);
		} else {
			msg = getString(R.string.submit_success_message);
		}
		
		TextView tv = new TextView(getContext());
		// Turns literal backslash-n pairs in the string resource into real line breaks.
		tv.setText(msg.replace("\\n", "\n"));
		tv.setPadding(10, 10, 10, 10);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setView(tv);
		if (!directory.subPack.price.startsWith("FREE"))
			 builder.setPositiveButton(R.string.pay_now, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					if (_directory.payLink.startsWith("http") || _directory.payLink.startsWith("https"))
						intent.setData(Uri.parse(_directory.payLink));
					else 
						intent.setData(Uri.parse("http://"+ _directory.payLink));
					
					startActivity(intent);
					// Both the pay and OK buttons close the form; Later only dismisses the dialog
					// and leaves the form open.
					finish();
				}
			}).setNegativeButton(R.string.later, null);
		else
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		builder.create().show();
	}

	@Override
	public void onFailed(String msg) {
		// Failures from the submit task appear in the same alert dialog used for loading errors.
		showMessage(msg);
	}
}
