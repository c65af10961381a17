/*
 * Shows the signed-in user's own profile and lets them change the photo, name, status and
 * password. Each text edit runs through a dialog that is built once and reused. Accepted input is
 * kept in a field (name, status or newPwd) and sent as a POST map through RequestApiController,
 * tagged with a request code. onTaskCompleted matches that code and, when the reply's status is
 * "ok", copies the kept field into the view, the user object and SharedPreferences. A new photo
 * passes through camera or gallery, then cropping, and onActivityResult uploads the cropped file
 * with UpdateProfilePic.
 */
package com.mivolia.buzzapp;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivolia.buzzapp.listeners.OnUpdateProfilePicture;
import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.BuzzAppImageLoader;
import com.mivolia.buzzapp.util.RequestApiController;
import com.mivolia.buzzapp.util.UpdateProfilePic;
import com.mivolia.buzzapp.util.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UpdateProfileActivity extends BaseActivity implements RequestApiController.AsyncTaskCompleteListener {

	private ImageView photoView, defaultProfileView;
	private TextView fullNameView, statusView, countryView, stateView;
	/**
	 * Each dialog stays null until its prompt method first runs, and is then reused on later
	 * calls.
	 */
	private AlertDialog promptEditName, promptChangePwd, statusDialog;
	/**
	 * name, status and newPwd hold the last value sent to the server; onTaskCompleted reads them
	 * back, because the reply itself is never parsed for the new value.
	 */
	private String name, status, selectedImagePath, newPwd;
	private EditText nameEdit, statusEdit, curPwdEdit, newPwdEdit, confirmPwdEdit;
	/**
	 * These codes tag both activity results and RequestApiController calls, and onTaskCompleted
	 * switches on them.
	 */
	private static final int STATUS_REQUEST        = 1006, REQUEST_UPDATE_NAME = 1002,
	                         REQUEST_UPDATE_STATUS = 1003, REQUEST_REMOVE_PHOTO       = 1004,
	                         REQUEST_UPDATE_PASSWORD = 1005;
	private ActionBar actionBar;
	/**
	 * Replaced in onCreate by the user stored in preferences, so this instance only covers the
	 * time before that.
	 */
	private Users user	= new Users();
	private BuzzAppImageLoader iLoader;
	private String[] choosePhotoOpt;
	private Uri captureUri;
	/**
	 * Set to true once a cropped image is shown, and to false when removal is chosen; promptPhoto
	 * also recomputes it from the ImageView.
	 */
	private boolean isPhoto;
	
	/**
	 * Starting these at empty strings means they are never null before the first edit.
	 */
	public UpdateProfileActivity() {
		name = "";
		status = "";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_profile);
		// pref is not declared in this class, so it comes from BaseActivity; everything else on
		// the screen is read from the user built here.
		user = Utility.getUserFromPref(pref);
		
		actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(getString(R.string.profile));
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}
		
		ScrollView bgLogoContainer = (ScrollView) findViewById(R.id.bg_logo_scroll_container);
		bgLogoContainer.setEnabled(false);
		
		// The thumbnail is preferred and the full image is the fallback. For example, thumb "" and
		// image "a.jpg" loads "a.jpg"; when both are empty the placeholder is shown instead.
		String url = user.imageThumbPath;
		if (user.imageThumbPath.isEmpty()) {
			url = user.imagePath;
		}
		
		photoView = (ImageView) findViewById(R.id.profile_pic);
		defaultProfileView = (ImageView) findViewById(R.id.default_profile_pic);
		
		iLoader = new BuzzAppImageLoader(getContext());
		iLoader.isSample = true;
		if (url.isEmpty()) {
			defaultProfileView.setVisibility(View.VISIBLE);
			photoView.setVisibility(View.GONE);
		} else {
			photoView.setVisibility(View.VISIBLE);
			defaultProfileView.setVisibility(View.GONE);
			iLoader.DisplayImage(url, photoView);
		}
		
		findViewById(R.id.edit_profile_pic).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				promptPhoto();
			}
		});
		
		fullNameView = (TextView) findViewById(R.id.name_view);
		fullNameView.setText(user.fullName);
		
		findViewById(R.id.edit_name).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				promptEditName();
			}
		});
		
		statusView = (TextView) findViewById(R.id.available);
		statusView.setText(user.status);
		
		findViewById(R.id.edit_status).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), StatusActivity.class);
				startActivityForResult(intent, STATUS_REQUEST);
			}
		});
		
		findViewById(R.id.change_password_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Accounts flagged as Facebook users get no password dialog; the tap is ignored.
				if (!user.isFacebookUser) {
					promptChangePassword();
				}
			}
		});
		
		TextView usernameView = (TextView) findViewById(R.id.username);
		usernameView.setText(user.username);
		
		TextView emailView = (TextView) findViewById(R.id.email);
		emailView.setText(user.email);
		
		TextView phoneView = (TextView) findViewById(R.id.phone);
		phoneView.setText(user.phone);
		
		// Assumes countries and state are non-null on the stored user, otherwise this throws
		// during onCreate.
		String country = user.countries.countryName;
		String state = user.state.stateName;
		
		countryView = (TextView) findViewById(R.id.country);
		stateView = (TextView) findViewById(R.id.state);
		
		countryView.setText(getString(R.string.country) + ": " + country);
		stateView.setText(getString(R.string.state) + ": " + state);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Always returns true, so every menu item counts as handled whether or not it is Home.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
            	onBackPressed();
                break;
        }
		
		return true;
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		
		if (requestCode == 1001 && resultCode == RESULT_OK) {//openCamera
			// captureUri was set in promptPhoto before the camera was opened; its file path is
			// what gets passed on to cropping.
			getContentResolver().notifyChange(captureUri, null);
	        selectedImagePath = captureUri.getPath();
	        Utility.startCropImage(getContext(), selectedImagePath);
		} else if (requestCode == REQUEST_UPDATE_NAME && resultCode == RESULT_OK) {//openGallery
			selectedImagePath = Utility.copyFile(getContext(), data.getExtras().getString("path"));
			Utility.startCropImage(getContext(), selectedImagePath);
		} else if (2001 == requestCode && resultCode == RESULT_OK) {//cropImage
			selectedImagePath = data.getStringExtra("image-path");
			// The crop result may carry no path, and in that case nothing changes on screen.
			if (selectedImagePath != null) {
				isPhoto = true;
				// The cropped bitmap is shown at once, before the upload finishes; a failed upload
				// shows an error but leaves this preview in place.
				Bitmap bitmap = BitmapFactory.decodeFile(selectedImagePath);
				defaultProfileView.setVisibility(View.GONE);
				photoView.setVisibility(View.VISIBLE);
				defaultProfileView.setVisibility(View.GONE);
				photoView.setImageBitmap(bitmap);
				
				UpdateProfilePic request = new UpdateProfilePic(getContext(), selectedImagePath, new OnUpdateProfilePicture() {
					
					@Override
					public void onSuccess(String msg) {
						Toast.makeText(getContext(), R.string.profile_photo_updated,
								Toast.LENGTH_SHORT).show();
					}
					
					@Override
					public void onFailure(String msg) {
						showErrorMsg(msg);
					}
				});
				request.execute();
			}
		} else if(STATUS_REQUEST == requestCode) {
			String status = pref.getString("status", "Available");
			statusView.setText(status);
		}
	}
	
	protected void promptChangePassword() {
		// The view and listeners are wired only on the first call; later calls skip straight to
		// resetting the fields.
		if (promptChangePwd == null) {
			View view = getLayoutInflater().inflate(R.layout.change_password, null);
			
			curPwdEdit = (EditText) view.findViewById(R.id.current_pwd);
			newPwdEdit = (EditText) view.findViewById(R.id.new_pwd);
			confirmPwdEdit = (EditText) view.findViewById(R.id.confirm_pwd);
			// A null positive listener here, with the real listener attached in onShow, keeps the
			// dialog open when validation fails, because the default button handler would
			// otherwise dismiss it.
			promptChangePwd = new AlertDialog.Builder(getContext())
								.setTitle(R.string.change_password)
								.setView(view)
								.setPositiveButton(R.string.update, null)
								.setNegativeButton(R.string.cancel, null)
								.create();
			
			promptChangePwd.setOnShowListener(new DialogInterface.OnShowListener() {
				
				@Override
				public void onShow(DialogInterface dialog) {
					Button button = promptChangePwd.getButton(AlertDialog.BUTTON_POSITIVE);
					
					button.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// newPwd is captured before validation, but it is only sent when
							// validation passes.
							newPwd = newPwdEdit.getText().toString().trim();
							if(validation()) {
								promptChangePwd.dismiss();
								onUpdatePassword();
							}
						}
						
						// Checks run in order and the first failure wins. For example, "abc defgh"
						// fails the space check before the length check, and "abcdefg" (7 chars)
						// is too short. The current password is compared locally against
						// user.password.
						private boolean validation() {
							boolean valid = false;
							
							String oldPass = curPwdEdit.getText().toString().trim();
							String newPass = newPwdEdit.getText().toString().trim();
							String conf = confirmPwdEdit.getText().toString().trim();
							
							if (oldPass.equals("")) {
								curPwdEdit.requestFocus();
								curPwdEdit.setError(getString(R.string.please_enter_current_password));
							} else if (newPass.equals("")) {
								newPwdEdit.requestFocus();
								newPwdEdit.setError(getString(R.string.please_enter_new_password));
							} else if (newPass.contains(" ")) {
								newPwdEdit.requestFocus();
								newPwdEdit.setError(getString(R.string.invalid_password_remove_space));
							}  else if (newPass.length() < 8) {
								newPwdEdit.requestFocus();
								newPwdEdit.setError(getString(R.string.invalid_password_too_short));
							} else if (conf.equals("")) {
								confirmPwdEdit.requestFocus();
								confirmPwdEdit.setError(getString(R.string.please_enter_confirm_password));
							} else if (!oldPass.equals(user.password)) {
								curPwdEdit.requestFocus();
								curPwdEdit.setError(getString(R.string.current_password_is_wrong));
							} else if (!newPass.equals(conf)) {
								newPwdEdit.requestFocus();
								newPwdEdit.setError(getString(R.string.new_confirm_password_no_match));
							} else {
								valid = true;
							}
							
							return valid;
						}
					});
				}
			});
		}
		
		// The dialog is reused, so earlier text and error markers are cleared before each showing.
		curPwdEdit.setText("");
		newPwdEdit.setText("");
		confirmPwdEdit.setText("");
		curPwdEdit.setError(null);
		newPwdEdit.setError(null);
		confirmPwdEdit.setError(null);
		curPwdEdit.requestFocus();

		promptChangePwd.show();
	}
	
	protected void promptEditName() {
		if(promptEditName == null) {
			View view = getLayoutInflater().inflate(R.layout.edit_name_layout, null);
			nameEdit = (EditText) view.findViewById(R.id.nameEdit);
			
			promptEditName = new AlertDialog.Builder(getContext())
									.setTitle(R.string.edit_name)
									.setView(view)
									.setPositiveButton(R.string.update, null)
									.setNegativeButton(R.string.cancel, null)
									.create();
			promptEditName.setOnShowListener(new DialogInterface.OnShowListener() {
		        
				@Override
		        public void onShow(DialogInterface dialog) {

		            Button button = promptEditName.getButton(AlertDialog.BUTTON_POSITIVE);
		            button.setOnClickListener(new View.OnClickListener() {
		            	
						@Override
						public void onClick(View v) {
							name = nameEdit.getText().toString().trim();
							
							// Empty input gets its own message here, so Is_Valid_Person_Name only
							// sees non-empty text from this dialog.
							if (name.equals("")) {
								nameEdit.requestFocus();
								nameEdit.setError(getString(R.string.please_enter_your_name));
							} else if (Is_Valid_Person_Name(nameEdit)) {
								Utility.hideKeyboard(getContext(), nameEdit);
								promptEditName.dismiss();
								onUpdating();
							}
						}
					});
		        }
		    });
		}
		
		// Prefills the dialog with the name currently shown and puts the cursor at the end.
		nameEdit.setText(fullNameView.getText());
		nameEdit.setSelection(fullNameView.getText().toString().length());
		promptEditName.show();
	}
	
	/**
	 * Accepts only ASCII letters and spaces: "Anne Lee" passes, while "Anne-Marie" or a name with
	 * an accent fails. On failure it sets the error and focus itself.
	 */
	public boolean Is_Valid_Person_Name(EditText edt) {
		boolean valid = false;
		
        if (edt.getText().toString().length() <= 0) {
        	edt.requestFocus();
            edt.setError(getString(R.string.invalid_name_only_accept_alphabets));
        } else if (!edt.getText().toString().matches("[a-zA-Z ]+")) {
        	edt.requestFocus();
            edt.setError(getString(R.string.invalid_name_only_accept_alphabets));
        } else {
        	valid = true;
        }
        return valid;
    }
	
	/**
	 * Reuses the name layout, so the status text is typed into its nameEdit field, with a
	 * different hint.
	 */
	protected void promptUpdateStatus() {
		if(statusDialog == null) {
			View view = getLayoutInflater().inflate(R.layout.edit_name_layout, null);
			statusEdit = (EditText) view.findViewById(R.id.nameEdit);
			statusEdit.setHint(R.string.update_your_status);
			
			statusDialog = new AlertDialog.Builder(getContext())
									.setTitle(R.string.update_status)
									.setView(view)
									.setPositiveButton(R.string.update, null)
									.setNegativeButton(R.string.cancel, null)
									.create();
			statusDialog.setOnShowListener(new DialogInterface.OnShowListener() {
		        
				@Override
		        public void onShow(DialogInterface dialog) {

		            Button button = statusDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		            button.setOnClickListener(new View.OnClickListener() {
		            	
						@Override
						public void onClick(View v) {
							status = statusEdit.getText().toString().trim();
							
							if (status.equals("")) {
								statusEdit.requestFocus();
								statusEdit.setError(getString(R.string.status_cannot_empty));
							} else {
								Utility.hideKeyboard(getContext(), statusEdit);
								statusDialog.dismiss();
								onupdateStatus();
							}
						}
					});
		        }
		    });
		}
		
		String status = statusView.getText().toString();
		statusEdit.setText(status);
		statusEdit.setSelection(status.length());
		statusDialog.show();
	}
	
	protected void showErrorMsg(String result) {
		new AlertDialog.Builder(getContext())
							.setMessage(result)
							.setPositiveButton(R.string.ok, null)
							.create().show();
	}
	
	protected void promptPhoto() {

		// Whether a photo exists is decided by the ImageView holding a drawable; that choice picks
		// the string array of options.
		isPhoto = photoView.getDrawable() != null;
		
		if (isPhoto) {
			choosePhotoOpt = getResources().getStringArray(R.array.CHOOSE_IMAGE_OPTION);
		} else {
			choosePhotoOpt = getResources().getStringArray(R.array.CHOOSE_IMAGE_ONLY);
		}

		new AlertDialog.Builder(getContext()).setItems(choosePhotoOpt,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Clicked positions map as 0 to the camera, 1 to the gallery and 2
								// to removal; the gallery path and removal leave selectedImagePath
								// null.
								selectedImagePath = null;
								switch (which) {
								case 0:

									// captureUri is kept in a field so onActivityResult can find
									// the captured file.
									captureUri = Utility.openCamera(getContext());//openCamera
									selectedImagePath = captureUri.getPath();
									break;
								case 1:
									Utility.openGallery(getContext());
									break;
								case 2:
									isPhoto = false;
									onRemovePhoto();
									break;
								default:
									break;
								}
							}
						}).create().show();
	}
	
	/**
	 * Same visibility rule as onCreate: an empty url shows the placeholder, anything else loads
	 * the image.
	 */
	protected void updatePhotoView(String url) {
		
		if (url.isEmpty()) {
			defaultProfileView.setVisibility(View.VISIBLE);
			photoView.setVisibility(View.GONE);
		} else {
			photoView.setVisibility(View.VISIBLE);
			defaultProfileView.setVisibility(View.GONE);
			iLoader.DisplayImage(url, photoView);
		}
	}
	
	/**
	 * Returns the activity itself, so anonymous listeners can pass it where a Context is needed.
	 */
	private UpdateProfileActivity getContext() {
		return this;
	}
	
	private void onUpdating() {
		// The "url" entry travels in the same map as the form fields. The user id comes from
		// preferences and defaults to 0 when it is missing.
		Map<String,String> map = new HashMap<String, String>();
		map.put("url", "http://api.example/apis/API2/api_update_profile.php");
		map.put("User_ID", String.valueOf(pref.getInt("user_id", 0)));
		map.put("Name",name);
		new RequestApiController(this, map, true, REQUEST_UPDATE_NAME, "POST",  this);
	}
	
	private void onupdateStatus() {
		Map<String,String> map = new HashMap<String, String>();
		map.put("url", "http://api.example/apis/API2/api_update_status.php");
		map.put("User_ID", String.valueOf(pref.getInt("user_id", 0)));
		map.put("Status",status);
		new RequestApiController(this, map, true, REQUEST_UPDATE_STATUS, "POST",  this);
	}
	
	protected void onRemovePhoto() {
		Map<String,String> map = new HashMap<String, String>();
		map.put("url", "http://api.example/apis/API2/api_update_picture.php");
		map.put("User_ID", String.valueOf(pref.getInt("user_id", 0)));
		// An empty Photo value is what this request sends to remove the picture.
		map.put("Photo", "");
		new RequestApiController(this, map, true, REQUEST_REMOVE_PHOTO, "POST",  this);
	}
	
	private void onUpdatePassword() {
		
		Map<String,String> map = new HashMap<String, String>();
		map.put("url", "https://api.example/apis/API2/api_update_profile.php");
		map.put("User_ID", String.valueOf(pref.getInt("user_id", 0)));
		map.put("User_Password", newPwd);
		new RequestApiController(this, map, true, REQUEST_UPDATE_PASSWORD, "POST",  this);
	}

	@Override
	public void onTaskCompleted(String response, boolean requestLoading, int requestCode) {
		// Any exception, such as malformed JSON or a missing "status" key, ends in a toast of its
		// message.
		try {
			SharedPreferences.Editor editor = pref.edit();
			JSONObject json = new JSONObject(response);
			// Replies that are not "ok", and codes with no case below, fall through to
			// showResponseMessage.
			if (json.getString("status").equalsIgnoreCase("ok")) {
				switch (requestCode) {
				case REQUEST_UPDATE_NAME:
					
					fullNameView.setText(name);
					user.fullName = name;
					editor.putString("name", name);
					editor.commit();
					
					// A name update changes the view and the stored name without a toast; the
					// password case below does the same.
					return;
				case REQUEST_UPDATE_STATUS:
					statusView.setText(status);
					editor.putString("status", status);
					editor.commit();
					user.status = status;
					showToast(R.string.status_updated_successfully);
					return;
				case REQUEST_REMOVE_PHOTO:
					
					editor.putString("imagepath", "");
			        editor.putString("imagepath_thumb", "");
			        editor.commit();
			        user.imagePath = "";
			        user.imageThumbPath = "";
			        showToast(R.string.photo_removed_successfully);
			        // user.imagePath was just cleared, so this call always shows the placeholder.
			        updatePhotoView(user.imagePath);
					return;
				case REQUEST_UPDATE_PASSWORD:
					user.password = newPwd;
					editor.putString("password", newPwd);
					editor.commit();
					return;
				default:
					break;
				}
			}
			showResponseMessage(json);
		} catch (Exception e) {
			e.printStackTrace();
			showToast(e.getMessage());
		}
	}
	
	@Override
	public void onError(Object object, boolean requestLoading, int requestCode) {

	}
}
