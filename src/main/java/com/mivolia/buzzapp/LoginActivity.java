package com.mivolia.buzzapp;

import android.app.ActionBar;
import android.app.ActionBar.LayoutParams;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.BuzzUtils;
import com.mivolia.buzzapp.util.RequestApiController;
import com.mivolia.buzzapp.util.RequestApiController.AsyncTaskCompleteListener;
import com.mivolia.buzzapp.util.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements
		OnClickListener,AsyncTaskCompleteListener {

	private static final int REQUEST_CONFIRM_CODE = 1004;
	private static final int REQUEST_RESENDING_CONFIRM_CODE = 1003;
	private static final int REQUEST_FORGOT_PASSWORD = 1002;
	private static final int REQUEST_LOGIN = 1001;
	private static final int REQUEST_SYNC_CONTACTS = 1005;
	private View loginButton;
	private TextView tempView;
	private EditText loginEdit, passwordEdit, confirmEdit, forgotEdit;
	private Users user = new Users();
	private String login, password;
	private Resources res;
	private Button forgotBtn, cancelBtn;
	private TextView home, signin, titleView;
	private ActionBar actionBar;
	private ProgressDialog progressDialog;
	private AlertDialog confirmDialog, forgotDialog;
	private JSONObject loginJson;
	private boolean isConfirmed;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setting default screen to activity_login.xml
		setContentView(R.layout.activity_login);

		res = getResources();

		actionBar = getActionBar();
		if (actionBar != null) {
			View actionView = LayoutInflater.from(LoginActivity.this).inflate(
					R.layout.actionbar, null);

			home = (TextView) actionView.findViewById(R.id.home_btn);
			home.setVisibility(View.VISIBLE);
			home.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(), SplashActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			});

			signin = (TextView) actionView.findViewById(R.id.signup_btn);
			signin.setVisibility(View.VISIBLE);
			signin.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getContext(), RegisterUserActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
			});
			if (pref.getBoolean("isSleep", false)) {
				signin.setVisibility(View.GONE);
				home.setVisibility(View.GONE);
			}
			titleView = (TextView) actionView.findViewById(R.id.title);

			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			actionBar.setCustomView(actionView, lp);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.hide();
		}

		((ScrollView) findViewById(R.id.bg_logo_scroll_container))
				.setEnabled(false);

		// binding variables to view.
		loginEdit = (EditText) findViewById(R.id.username);
		passwordEdit = (EditText) findViewById(R.id.passwordEdit);

		loginButton = findViewById(R.id.loginButton);
		loginButton.setOnClickListener(getContext());

		progressDialog = new ProgressDialog(getContext());
		progressDialog.setMessage("Loading");

		cancelBtn = (Button) findViewById(R.id.cancel_btn);
		cancelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		if (pref.getBoolean("isSleep", false))
			findViewById(R.id.cancel_btn).setVisibility(View.GONE);

		forgotBtn = (Button) findViewById(R.id.forgot_password_btn);
		forgotBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onPromptForgotEmail();
			}
		});

		// restoring if comes from fb login.
		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			String content = extra.getString("json_response");
			String fb_id = extra.getString("fbid");
			String fb_friends_id = extra.getString("fb_friends_id");
			try {
				loginJson = new JSONObject(content);
				user = BuzzUtils.jsonToUser(loginJson);
				isConfirmed = loginJson.getString("IsConfirm").equals("1");
				user._ID = loginJson.getInt("User_ID");
				user.isVerified = isConfirmed;
				user.confirmCode = loginJson.getString("Confirm_Code");
				user._FBID = fb_id;
				login = user.username;
				password = user.password;
				user.fb_friends_id = fb_friends_id;
				user.isFacebookUser = true;
				Utility.storeLoginDetails(user, pref);
				if(isConfirmed){
					syncContact();
				}
				else {
					if(progressDialog != null){
						progressDialog.dismiss();
					}
					progressDialog = null;
					showConfirmDialog();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				showErrMsg(e.getMessage());
			}
		} else if(pref.getBoolean("isSleep", false) && pref.getInt("user_id", 0) > 0){
			loginEdit.setEnabled(false);
			loginEdit.setText(pref.getString("username", ""));
		} else {
			loginEdit.setEnabled(true);
			passwordEdit.setEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		}
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Utility.setLanguage(res, pref);
		setViewResource();
	}

	private void setViewResource() {
		home.setText(getString(R.string.home));
		signin.setText(getString(R.string.signup));
		titleView.setText(R.string.login);
		loginEdit.setHint(R.string.username);
		passwordEdit.setHint(R.string.password);
		cancelBtn.setText(R.string.cancel);
		forgotBtn.setText(R.string.forgot_password);
	}

	@Override
	public void onClick(View view) {

		login = loginEdit.getText().toString();
		password = passwordEdit.getText().toString();


		if (login.equals("")) {
			loginEdit.requestFocus();
			loginEdit.setError(getString(R.string.please_enter_username));
			return;
		}

		if (password.equals("")) {
			passwordEdit.requestFocus();
			passwordEdit.setError(getString(R.string.please_enter_password));
			return;
		}

		switch (view.getId()) {
		case R.id.loginButton:
			Utility.hideKeyboard(this, passwordEdit);
			Map<String, String> map = new HashMap<String, String>();
			map.put("url", "https://backend.example/apis/API2/api_login.php");
			map.put("User_Name", login);
			map.put("User_Password", password);
			new RequestApiController(LoginActivity.this, 
					map, true, REQUEST_LOGIN, "POST", this);
			break;
		}
	}
	
	protected void showMsg(String result) {
		new AlertDialog.Builder(getContext())
		.setMessage(result)
		.setPositiveButton(R.string.ok, null)
		.create().show();
	}

	private void showErrMsg(String message) {
		new AlertDialog.Builder(getContext())
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, null).create().show();
	}
	protected void syncContact() {
		new AsyncTask<Void, Void, String>(){
			String contacts = "";
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if(progressDialog == null){
					progressDialog = ProgressDialog.show(getContext(), "", getString(R.string.please_wait));
				}
				else if(!progressDialog.isShowing()){
					progressDialog.show();
				}
			}
			@Override
			protected String doInBackground(Void... params) {
				String errorMessage = "";
				try {
					contacts = Utility.readContacts(LoginActivity.this).trim();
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
				if(progressDialog != null){
					progressDialog.dismiss();
				}
				progressDialog = null;
				if (!contacts.isEmpty()) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("url",
							"https://backend.example/apis/API2/api_add_device_contact_as_friend.php");
					map.put("User_ID", pref.getInt("user_id", 0)+"");
					map.put("Contacts", contacts);
					map.put("DataFormat", "CommaSeprated");
					map.put("isNewRegistered", "false");
					if (user.isFacebookUser) {
						map.put("Facebookids", user.fb_friends_id);
					}
					new RequestApiController(LoginActivity.this,
							map, true,
							REQUEST_SYNC_CONTACTS, "POST", LoginActivity.this);
				}
				else {
					loadMainScreen();
				}
			}
		}.execute();
	}

	private void loadMainScreen() {
		new InitUserActivityAsync(getContext());
		Intent intent = new Intent(getContext(), ChatListActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private LoginActivity getContext() {
		return LoginActivity.this;
	}

	
	private void showConfirmDialog(){
		if(confirmDialog == null){
			View view = LayoutInflater.from(getContext()).inflate(R.layout.confirm_verify_layout, null);
			confirmEdit = (EditText) view.findViewById(R.id.verification_edittext);
			tempView = (TextView) view.findViewById(R.id.temp_view);
			view.findViewById(R.id.confirmButton).setOnClickListener(new OnClickListener() {	
				@Override
				public void onClick(View v) {
					String confirmString = confirmEdit.getEditableText().toString().trim();
					if (confirmString.isEmpty()) {
						confirmEdit.requestFocus();
						confirmEdit
								.setError(getString(R.string.please_enter_verification_code));
						return;
					}
					Map<String, String> map = new HashMap<String, String>();
					map.put("url",
							"http://backend.example/apis/API2/api_confirm_registration.php");
					map.put("User_ID", pref.getInt("user_id", 0)+"");
					map.put("Confirm_Code", confirmString);
					new RequestApiController(LoginActivity.this,
							map, true,
							REQUEST_CONFIRM_CODE, "POST", LoginActivity.this);
				}
			});
			view.findViewById(R.id.resendConfrimButton).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = "http://backend.example/apis/API2/api_resend_confirm_code.php?User_ID="
							+ pref.getInt("user_id", 0);
					Map<String, String> map = new HashMap<String, String>();
					map.put("url", url);
					new RequestApiController(LoginActivity.this, 
							map, true, REQUEST_RESENDING_CONFIRM_CODE, 
							"GET", LoginActivity.this);
				}
			});
			confirmDialog = new AlertDialog.Builder(getContext()).setView(view).setCancelable(false).create();
		}
		confirmEdit.setText("");
		confirmEdit.setError(null);
		confirmDialog.show();
	}
	
	protected void onPromptForgotEmail() {
		if(forgotDialog == null){
			forgotEdit = new EditText(getContext());
			forgotEdit.setSingleLine(true);
			forgotEdit.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			forgotDialog = new AlertDialog.Builder(getContext())
	            .setTitle(R.string.forgotpassword)
	            .setMessage(R.string.forgot_password_prompt_dialog_message)
	            .setView(forgotEdit)
	            .setNegativeButton(R.string.cancel, null)
	            .setPositiveButton(R.string.submit, null).create();
			forgotDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					Button button = forgotDialog.getButton(AlertDialog.BUTTON_POSITIVE);
					button.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							final String email = forgotEdit.getText().toString().trim();
							if(email.isEmpty()){
								forgotEdit.requestFocus();
								forgotEdit.setError(getString(R.string.please_enter_email_address));
							} else if(!Utility.isValidEmail(email)) {
								forgotEdit.requestFocus();
								forgotEdit.setError(getString(R.string.invalid_email_address));
							} else {
								Utility.hideKeyboard(getContext(), forgotEdit);
								forgotDialog.dismiss();
								Map<String, String> map = new HashMap<String, String>();
								map.put("url",
										"http://backend.example/apis/API2/api_forgot_password.php");
								map.put("User_Email", email);
								new RequestApiController(LoginActivity.this,
										map, true, REQUEST_FORGOT_PASSWORD, 
										"POST", LoginActivity.this);
							}
						}
					});
				}
			});
		}
		forgotEdit.setError(null);
		forgotEdit.setText("");
		forgotDialog.show();
	}

	@Override
	public void onTaskCompleted(String response, boolean requestLoading,
			int requestCode) {
		try {
			SharedPreferences.Editor edit;
			edit = pref.edit();
			JSONObject json = new JSONObject(response);
			if (json.getString("status").equalsIgnoreCase("ok")){
				switch (requestCode) {
				case REQUEST_LOGIN:
					loginJson = json.getJSONArray("users").getJSONObject(0);
					user = BuzzUtils.jsonToUser(loginJson);
					isConfirmed = loginJson.getString("IsConfirm").equals("1") ? true : false;
					user.username = login;
					user.password = password;
					user._ID = loginJson.getInt("User_ID");
					user.isVerified = isConfirmed;
					user.confirmCode = loginJson.getString("Confirm_Code");
					Utility.storeLoginDetails(user, pref);
					
					SharedPreferences.Editor editor = pref.edit();
					editor.putBoolean("restore_messages", true);
					editor.commit();
					
					if (isConfirmed) {
						syncContact();
					}
					else {
						showConfirmDialog();
					}
					break;
				case REQUEST_FORGOT_PASSWORD:
					showToast(R.string.forgot_email_send_msg);
					break;
				case REQUEST_RESENDING_CONFIRM_CODE:
					edit.putString("confirm_code", json.getString("Confirm_Code"));
					edit.commit();
					showMsg("New code sent");
					break;
				case REQUEST_CONFIRM_CODE:
					confirmDialog.dismiss();
					edit.putBoolean("isVerified", true);
					edit.commit();
					syncContact();
					break;
				case REQUEST_SYNC_CONTACTS:
					loadMainScreen();
					break;
				default:
					showResponseMessage(json);
					break;
				}
			} else {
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
