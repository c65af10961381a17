/*
 * Runs the sign-up screen: it collects account details, loads country and state choices from the
 * server into two spinners, lets the user pick or capture a profile photo, and validates
 * everything before handing a Users object to RegisterTask. Server replies arrive through
 * onTaskCompleted, which branches on the request code each call was started with. After
 * registration, a confirmation-code dialog sends the code to the server. A successful confirmation
 * leads to a thank-you dialog, a device-contact upload and finally the chat list. Any extras in
 * the launching intent switch the screen into Facebook mode, which prefills and locks the login
 * fields.
 */
package com.mivolia.buzzapp;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivolia.buzzapp.adapters.CountriesSpinnerAdapter;
import com.mivolia.buzzapp.adapters.StatesSpinnerAdapter;
import com.mivolia.buzzapp.listeners.OnRegisterListener;
import com.mivolia.buzzapp.models.Countries;
import com.mivolia.buzzapp.models.States;
import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.BuzzUtils;
import com.mivolia.buzzapp.util.RegisterTask;
import com.mivolia.buzzapp.util.RequestApiController;
import com.mivolia.buzzapp.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUserActivity extends BaseActivity implements
		View.OnClickListener, OnRegisterListener,
		RequestApiController.AsyncTaskCompleteListener {

	/**
	 * Request codes tag each RequestApiController call so onTaskCompleted can tell the replies
	 * apart; 1001 and 1002 are also the codes onActivityResult compares against for image results.
	 */
	private static final int REQUEST_RESENDING_CONFIRM_CODE = 1003;

	private static final int REQUEST_LOAD_STATE = 1002;

	private static final int REQUEST_LOAD_COUNTRY = 1001;

	private static final int REQUEST_CONFIRM_CODE = 1004;

	private static final int REQUEST_SYNC_CONTACTS = 1005;

	private View registerButton;

	private EditText loginEdit;

	private EditText fullNameEdit;

	private EditText emailEdit;

	private EditText phoneEdit;

	private EditText passwordEdit;

	private ActionBar actionBar;

	private ImageView photoView;

	/**
	 * Filled by Utility.openCamera when the camera option is chosen, and read back in
	 * onActivityResult to locate the captured file.
	 */
	private Uri captureUri;

	private String[] choosePhotoOpt;

	/**
	 * isPhoto records whether photoView shows a user-chosen picture, and promptPhoto uses it to
	 * pick the option list; isFacebook is set only in onCreate, when the intent carries extras.
	 */
	private boolean isPhoto, isFacebook;

	private ProgressDialog progressDialog;

	/**
	 * selectedImagePath follows the photo through capture or pick, copy and crop; onClick copies
	 * it into the user, and isValidAll turns null into an empty string.
	 */
	private String selectedImagePath, facebook_id, fb_friends_id;

	private CountriesSpinnerAdapter cAdapter;

	/**
	 * Rebuilt from the form on every button press; later steps such as syncContact read its
	 * Facebook flag and friend IDs, so a register click must have set it before they run.
	 */
	private Users user;

	private TextView countryCodeView, tempView;

	private Spinner countrySel, stateSel;

	private AlertDialog confirmDialog;

	private EditText confirmEdit;

	/**
	 * Position 0 always holds the "-1" placeholder, so spinner positions map directly to list
	 * indexes and position 0 means nothing has been chosen.
	 */
	private List<Countries> countryList = new ArrayList<Countries>();

	/**
	 * Same layout as countryList: the state placeholder with ID "-1" is kept at index 0 whenever
	 * the list is refilled.
	 */
	private List<States> stateList = new ArrayList<States>();

	private StatesSpinnerAdapter sAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		actionBar = getActionBar();
		if (actionBar != null) {

			View view = LayoutInflater.from(this).inflate(R.layout.actionbar,
					null);
			TextView homeView = (TextView) view.findViewById(R.id.home_btn);
			homeView.setVisibility(View.VISIBLE);
			homeView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clearing the task restarts the app from SplashActivity and removes this
					// screen from the back stack.
					Intent intent = new Intent(getContext(),
							SplashActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			});
			TextView signinView = (TextView) view.findViewById(R.id.signin_btn);
			signinView.setVisibility(View.VISIBLE);
			signinView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent intent = new Intent(getContext(),
							LoginActivity.class);
					// REORDER_TO_FRONT brings an existing LoginActivity instance forward instead
					// of stacking a new one.
					intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
			});
			TextView title = (TextView) view.findViewById(R.id.title);
			title.setText(R.string.register);
			ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.WRAP_CONTENT);
			actionBar.setCustomView(view, layout);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.hide();
		}
		ScrollView layout = (ScrollView) findViewById(R.id.bg_logo_scroll_container);
		layout.setEnabled(false);

		View cancel = findViewById(R.id.cancel_btn);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		loginEdit = (EditText) findViewById(R.id.username);
		passwordEdit = (EditText) findViewById(R.id.passwordEdit);

		fullNameEdit = (EditText) findViewById(R.id.nameEdit);
		phoneEdit = (EditText) findViewById(R.id.phoneEdit);
		emailEdit = (EditText) findViewById(R.id.emailEdit);
		photoView = (ImageView) findViewById(R.id.profile_pic);

		// With any extras present, the login becomes the Facebook ID and the password a random
		// UUID, and both fields are locked so the user cannot change them.
		Bundle bundle = getIntent().getExtras();
		// facebook bundle
		if (bundle != null) {
			isFacebook = true;
			fullNameEdit.setText(bundle.getString("name"));
			facebook_id = bundle.getString("fbid");
			emailEdit.setText(bundle.getString("email"));
			fb_friends_id = bundle.getString("fb_friends_id");
			loginEdit.setText(facebook_id);
			// A UUID string is 36 characters long with hyphens, so it passes the space and length
			// checks; isValidAll skips the character pattern for Facebook users.
			passwordEdit.setText(UUID.randomUUID().toString());
			loginEdit.setEnabled(false);
			passwordEdit.setEnabled(false);
		}
		photoView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				promptPhoto();
			}
		});

		findViewById(R.id.cancel_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		registerButton = findViewById(R.id.registerButton);
		registerButton.setOnClickListener(this);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Loading");

		countryCodeView = (TextView) findViewById(R.id.country_code_view);
		countrySel = (Spinner) findViewById(R.id.select_country);

		countrySel
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// The placeholder's countryCode is "-1", so the code view shows "-1" until
						// a real country is picked; its ID "-1" makes getStateListByCountry reset
						// states locally without a request.
						countryCodeView.setText(countryList.get(position).countryCode);
						getStateListByCountry(countryList.get(position).ID);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

		// The placeholder is added before any server data, so it stays at index 0 when
		// onTaskCompleted appends the countries.
		Countries holder = new Countries();
		holder.countryCode = "-1";
		holder.countryName = getString(R.string.select_country);
		holder.ID = "-1";

		countryList.add(holder);

		cAdapter = new CountriesSpinnerAdapter(getContext(),
				R.layout.spinner_item_view, countryList);
		countrySel.setAdapter(cAdapter);

		// setup state spinner
		States holder1 = new States();
		holder1.ID = "-1";
		holder1.stateName = getString(R.string.select_state_city);

		stateList.add(0, holder1);

		stateSel = (Spinner) findViewById(R.id.select_state);

		sAdapter = new StatesSpinnerAdapter(getContext(),
				R.layout.spinner_item_view, stateList);
		stateSel.setAdapter(sAdapter);
		// Country loading starts last, after both adapters exist, because the reply calls
		// notifyDataSetChanged on cAdapter.
		getCountryList();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_LOAD_COUNTRY && resultCode == RESULT_OK) {
			// crop the photo taken with the camera
			getContext().getContentResolver().notifyChange(captureUri, null);
			// The captured file's path is kept so the crop step and a later registration use the
			// same file.
			selectedImagePath = captureUri.getPath();
			Utility.startCropImage(getContext(), selectedImagePath);
		} else if (requestCode == REQUEST_LOAD_STATE && resultCode == RESULT_OK) {
			// copy the image picked from the gallery, then crop it
			selectedImagePath = data.getExtras().getString("path");
			// copyFile's result replaces the picked path; an empty result is treated as a failed
			// copy and shown as an error instead of cropping.
			selectedImagePath = Utility.copyFile(getContext(),
					selectedImagePath);

			if (!selectedImagePath.isEmpty())
				Utility.startCropImage(getContext(), selectedImagePath);
			else
				showErrMsg(getString(R.string.unable_to_create_crop_image));

		} else if (2001 == requestCode
				&& resultCode == RESULT_OK) {
			// Only this branch sets isPhoto and shows the image, decoding the file at the returned
			// "image-path"; a missing path leaves the previous picture in place.
			selectedImagePath = data.getStringExtra("image-path");
			if (selectedImagePath != null) {
				isPhoto = true;
				Bitmap bmp = BitmapFactory.decodeFile(selectedImagePath);
				photoView.setImageBitmap(bmp);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onClick(View v) {
		// Every click rebuilds the user from the current fields before validation, so isValidAll
		// checks exactly what will be sent. The selected spinner positions index straight into the
		// backing lists, with position 0 being the placeholder.
		user = new Users();
		user.username = loginEdit.getText().toString();
		user.password = passwordEdit.getText().toString();
		user.phone = phoneEdit.getText().toString();
		user.email = emailEdit.getText().toString();
		user.imagePath = selectedImagePath;
		user.fullName = fullNameEdit.getText().toString();
		user.countries = countryList.get(countrySel.getSelectedItemPosition());
		user.state = stateList.get(stateSel.getSelectedItemPosition());
		user._FBID = facebook_id;
		user.fb_friends_id = fb_friends_id;
		user.isFacebookUser = isFacebook;

		// Validation runs before the view ID is checked, and only the register button leads to a
		// request.
		if (isValidAll()) {
			switch (v.getId()) {
			case R.id.registerButton:
				onRegisterUser();
				break;
			default:
				break;
			}
		}
	}

	private void onRegisterUser() {
		// onRegistered and onFailure below implement OnRegisterListener and carry the flow on once
		// the task reports back.
		RegisterTask registerTask = new RegisterTask(getContext(),
				"https://api.messenger.example/apis/API2/api_register.php", user,
				getContext());
		registerTask.execute();
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, shown as a dialog for the
	 * spinners or as an error on the focused field. True is returned only when every check and the
	 * name check pass. Example: username "abc" fails the length check, and "1abcdefg" has eight
	 * characters but fails the pattern because it must start with a letter.
	 */
	private boolean isValidAll() {
		boolean isValid = false;

		if (countrySel.getSelectedItemPosition() == 0) {
			showErrMsg("Please select country");
		} else if (stateSel.getSelectedItemPosition() == 0) {
			showErrMsg("Please select state");
		} else if (user.username.equals("")) {
			loginEdit.requestFocus();
			loginEdit.setError(getString(R.string.please_enter_username));
		} else if (user.username.contains(" ")) {
			loginEdit.requestFocus();
			loginEdit
					.setError(getString(R.string.invalid_username_remove_space));
		} else if (user.username.length() < 8) {
			loginEdit.requestFocus();
			loginEdit
					.setError(getString(R.string.invalid_username_too_short));
		} else {
			// The pattern requires a leading letter, followed by letters, digits, '.', '_', '|' or
			// '-'. The same pattern is applied to the password, and Facebook users skip it for
			// both.
			Pattern pattern = Pattern
					.compile("^[a-zA-Z][a-zA-Z0-9._|-]*$");
			if (pattern.matcher(user.username).matches()
					|| user.isFacebookUser) {
				if (user.password.contains(" ")) {
					passwordEdit.requestFocus();
					passwordEdit
							.setError(getString(R.string.invalid_password_remove_space));
				} else if (user.password.equals("")) {
					passwordEdit.requestFocus();
					passwordEdit.setError(getString(R.string.please_enter_password));
				} else if (user.password.length() < 8) {
					passwordEdit.requestFocus();
					passwordEdit
							.setError(getString(R.string.invalid_password_too_short));
				} else if (pattern.matcher(user.password).matches()
						|| user.isFacebookUser) {
					if (user.fullName.equals("")) {
						fullNameEdit.requestFocus();
						fullNameEdit
								.setError(getString(R.string.please_enter_your_name));
					} else if (user.email.equals("")) {
						emailEdit.requestFocus();
						emailEdit
								.setError(getString(R.string.please_enter_email_address));
					} else if (!Utility.isValidEmail(user.email)) {
						emailEdit.requestFocus();
						emailEdit
								.setError(getString(R.string.invalid_email_address));
					} else if (user.phone.equals("")) {
						phoneEdit.requestFocus();
						phoneEdit
								.setError(getString(R.string.please_enter_phone_number));
					} else if (user.phone.length() < 6) {
						phoneEdit.requestFocus();
						phoneEdit
								.setError(getString(R.string.invalid_phone_number_too_short));
					} else {
						// A null path is sent as an empty string, so registering without a photo
						// never carries a null imagePath.
						if (selectedImagePath == null) {
							user.imagePath = "";
						}
						if (Is_Valid_Person_Name(fullNameEdit))
							isValid = true;
					}
				} else {
					passwordEdit.requestFocus();
					passwordEdit
							.setError(getString(R.string.invalid_password_alpha_numeric_only));
				}
			} else {
				loginEdit.requestFocus();
				loginEdit
						.setError(getString(R.string.invalid_username_special_characters));
			}
		}

		return isValid;
	}

	/**
	 * Accepts only ASCII letters and spaces: "Anne Lee" passes, while "Anne-Lee" or "O'Neil"
	 * fails. Empty and invalid input show the same message.
	 */
	public boolean Is_Valid_Person_Name(EditText edt) {
		boolean result = false;
		if (edt.getText().toString().length() <= 0) {
			edt.requestFocus();
			edt.setError(getString(R.string.invalid_name_only_accept_alphabets));

		} else if (!edt.getText().toString().matches("[a-zA-Z ]+")) {
			edt.requestFocus();
			edt.setError(getString(R.string.invalid_name_only_accept_alphabets));
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * The dialog cannot be cancelled, so the only way on is OK, which starts the contact sync; it
	 * is reached after the confirmation code is accepted.
	 */
	protected void showSuccessfullMsg() {
		TextView message = new TextView(getContext());
		message.setText(R.string.register_process_success_thank_you_msg);
		message.setGravity(Gravity.CENTER);

		LinearLayout layout = new LinearLayout(getContext());
		layout.addView(message, new ActionBar.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		AlertDialog dialog = new AlertDialog.Builder(getContext())
				.setView(layout)
				.setCancelable(false)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								syncContact();
							}
						}).create();

		dialog.show();
	}

	/**
	 * Reads device contacts off the main thread; an empty string from doInBackground means
	 * success, and any other text is the error message.
	 */
	protected void syncContact() {
		new AsyncTask<Void, Void, String>() {
			String contacts = "";

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// progressDialog is set to null after each sync, so a fresh one is created when it
				// is needed again.
				if (progressDialog == null) {
					progressDialog = ProgressDialog.show(getContext(), "",
							getString(R.string.please_wait));
				} else if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
			}

			@Override
			protected String doInBackground(Void... params) {
				String errorMessage = "";
				try {
					contacts = Utility.readContacts(getContext());
				} catch (JSONException e) {
					e.printStackTrace();
					errorMessage = getString(R.string.json_parsing_error);
				}
				return errorMessage;

			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				Log.i("Loginactivity", "result is null");
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = null;
				// On success, contacts go to the server as a comma-separated list with the stored
				// user ID, or 0 if none is stored. A read failure skips the upload and goes
				// straight to the main screen.
				if (result.isEmpty()) {
					Map<String, String> dataMap = new HashMap<String, String>();
					dataMap.put("url",
							"https://api.messenger.example/apis/API2/api_add_device_contact_as_friend.php");
					dataMap.put("User_ID",
							pref.getInt("user_id", 0) + "");
					dataMap.put("Contacts", contacts);
					dataMap.put("DataFormat", "CommaSeprated");
					dataMap.put("isNewRegistered", "true");
					// Facebook friend IDs are added only for Facebook sign-ups, read from the user
					// built in onClick.
					if (user.isFacebookUser) {
						dataMap.put("Facebookids", user.fb_friends_id);
					}
					new RequestApiController(RegisterUserActivity.this,
							dataMap, true, REQUEST_SYNC_CONTACTS, "POST",
							RegisterUserActivity.this);
				} else
					loadMainScreen();
			}
		}.execute();
	}

	protected void loadMainScreen() {
		new InitUserActivityAsync(getContext());
		// Clearing the task makes the chat list the root, so pressing back does not return to
		// registration.
		Intent intent = new Intent(getContext(), ChatListActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	protected void promptPhoto() {
		// Which option list is shown depends on isPhoto; the click handler treats index 0 as
		// camera, 1 as gallery and 2 as removing the current photo.
		if (isPhoto)
			choosePhotoOpt = getResources().getStringArray(
					R.array.CHOOSE_IMAGE_OPTION);
		else
			choosePhotoOpt = getResources().getStringArray(
					R.array.CHOOSE_IMAGE_ONLY);
		AlertDialog dialog = new AlertDialog.Builder(getContext())
				.setItems(choosePhotoOpt,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Clearing the path first means any choice drops the previous
								// photo path until a new result arrives in onActivityResult.
								selectedImagePath = null;
								switch (which) {
								case 0:
									captureUri = Utility.openCamera(getContext());
									break;
								case 1:
									Utility.openGallery(getContext());
									break;
								case 2:
									isPhoto = false;
									photoView
											.setImageResource(R.drawable.default_profile_pic);
									break;
								}
							}
						}).create();

		dialog.show();
	}

	/**
	 * Returns the activity itself, so inner classes get this class's type rather than the
	 * anonymous listener's.
	 */
	private RegisterUserActivity getContext() {
		return this;
	}

	@Override
	public void onRegistered() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		showConfirmDialog();
	}

	@Override
	public void onFailure(String message) {
		showErrMsg(message);
	}

	private void showErrMsg(String message) {
		new AlertDialog.Builder(getContext()).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).create().show();

	}

	private void getCountryList() {
		Map<String, String> dataMap = new HashMap<String, String>();
		dataMap.put("url", "http://api.messenger.example/apis/API2/api_list_country.php");
		new RequestApiController(this, dataMap, true, REQUEST_LOAD_COUNTRY,
				"POST", this);
	}

	/**
	 * ID "-1" is the placeholder country, so states are reset to only their own placeholder
	 * without a server call. Any other ID requests that country's states, which are answered under
	 * REQUEST_LOAD_STATE.
	 */
	protected void getStateListByCountry(String id) {
		if (id.equals("-1")) {
			States holder = new States();
			holder.ID = "-1";
			holder.stateName = getString(R.string.select_state_city);

			stateList.clear();
			stateList.add(0, holder);
			sAdapter.notifyDataSetChanged();

		} else {
			Map<String, String> dataMap = new HashMap<String, String>();
			dataMap.put("url",
					"http://api.messenger.example/apis/API2/api_list_states_by_country.php");
			dataMap.put("Country_ID", id);
			new RequestApiController(this, dataMap, true,
					REQUEST_LOAD_STATE, "POST", this);

		}
	}

	private void showConfirmDialog() {
		// The dialog is built once and reused; later calls only clear the text and any error
		// before showing it again.
		if (confirmDialog == null) {
			View view = LayoutInflater.from(getContext()).inflate(
					R.layout.confirm_verify_layout, null);
			confirmEdit = (EditText) view
					.findViewById(R.id.verification_edittext);
			tempView = (TextView) view.findViewById(R.id.temp_view);
			view.findViewById(R.id.confirmButton).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Whitespace is trimmed, so a code made only of spaces counts as
							// empty.
							String confirmString = confirmEdit.getEditableText()
									.toString().trim();
							if (confirmString.isEmpty()) {
								confirmEdit.requestFocus();
								confirmEdit
										.setError(getString(R.string.please_enter_verification_code));
							} else {
								Map<String, String> dataMap = new HashMap<String, String>();
								dataMap.put("url",
										"http://api.messenger.example/apis/API2/api_confirm_registration.php");
								dataMap.put("User_ID", pref.getInt("user_id", 0)
										+ "");
								dataMap.put("Confirm_Code", confirmString);
								new RequestApiController(
										RegisterUserActivity.this, dataMap,
										true, REQUEST_CONFIRM_CODE, "POST",
										RegisterUserActivity.this);
							}
						}
					});

			view.findViewById(R.id.resendConfrimButton).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The resend call uses GET with the user ID in the query string, while
							// the other calls send their fields by POST.
							String url = "http://api.messenger.example/apis/API2/api_resend_confirm_code.php?User_ID="
									+ pref.getInt("user_id", 0);
							Map<String, String> dataMap = new HashMap<String, String>();
							dataMap.put("url", url);
							new RequestApiController(RegisterUserActivity.this,
									dataMap, true,
									REQUEST_RESENDING_CONFIRM_CODE, "GET",
									RegisterUserActivity.this);
						}
					});
			confirmDialog = new AlertDialog.Builder(getContext())
					.setView(view).setCancelable(false).create();

		}
		confirmEdit.setText("");
		confirmEdit.setError(null);
		confirmDialog.show();
	}

	@Override
	public void onTaskCompleted(String response, boolean requestLoading,
			int requestCode) {
		try {
			SharedPreferences.Editor edit = pref.edit();
			if (REQUEST_LOAD_COUNTRY == requestCode) {
				JSONArray jArr = new JSONArray(response);
				for (int i = 0; i < jArr.length(); i++) {
					// New countries are appended after the placeholder, which keeps it at position
					// 0.
					countryList.add(BuzzUtils.jsonToCountry(jArr
							.getJSONObject(i)));
				}
				if (countryList.size() > 0) {
					cAdapter.notifyDataSetChanged();
				}

			} else if (REQUEST_LOAD_STATE == requestCode) {

				JSONArray jArr = new JSONArray(response);
				// The list is cleared first so states from a previous country do not remain, then
				// the placeholder is put back at index 0. Size is therefore at least one, and the
				// adapter is always notified.
				stateList.clear();
				for (int i = 0; i < jArr.length(); i++) {
					stateList.add(BuzzUtils.jsonToState(jArr.getJSONObject(i)));
				}
				States holder = new States();
				holder.ID = "-1";
				holder.stateName = getString(R.string.select_state_city);
				stateList.add(0, holder);
				if (stateList.size() > 0) {
					sAdapter.notifyDataSetChanged();
				}
			} else {
				JSONObject json = new JSONObject(response);
				if (json.getString("status").equalsIgnoreCase("ok")) {
					switch (requestCode) {
					case REQUEST_RESENDING_CONFIRM_CODE:
						// The new code from the server is stored under "confirm_code", and the
						// return skips showResponseMessage.
						edit.putString(
								"confirm_code",
								json.getString("Confirm_Code"));
						edit.commit();
						showToast("New code sent");
						return;
					case REQUEST_CONFIRM_CODE:

						// isVerified is written before the success dialog appears, and that
						// dialog's OK starts the contact sync.
						confirmDialog.dismiss();
						edit.putBoolean("isVerified", true);
						edit.commit();
						showSuccessfullMsg();
						return;
					case REQUEST_SYNC_CONTACTS:
						loadMainScreen();
						return;
					}

				}
				showResponseMessage(json);
			}

		} catch (Exception e) {
			e.printStackTrace();
			showToast(e.getMessage());
		}

	}

	@Override
	public void onError(Object object, boolean requestLoading, int requestCode) {

	}
}
