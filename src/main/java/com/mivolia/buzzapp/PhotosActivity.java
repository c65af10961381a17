/*
 * Shows one album's photos in a grid, loaded from a web API on a background task, and for the
 * user's own albums lets them add or delete photos or set a cover through option and context
 * menus. The shared list backs the adapter and changes only in task callbacks, result handlers and
 * the upload callback. A long press sets selIndex, which tells the cover and delete tasks which
 * photo to act on. Adding goes through a picker dialog, either to an upload preview or to
 * AddNewPhotoActivity, and new photos arrive through onReloadPhoto. On back, the photo count and a
 * cover thumbnail path are returned to the caller.
 */
package com.mivolia.buzzapp;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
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
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivolia.buzzapp.adapters.PhotosAdapter;
import com.mivolia.buzzapp.customviews.BuzzAppAdView;
import com.mivolia.buzzapp.listeners.OnPhotoUploadListener;
import com.mivolia.buzzapp.models.Albums;
import com.mivolia.buzzapp.models.Photo;
import com.mivolia.buzzapp.util.AlertDialogManager;
import com.mivolia.buzzapp.util.BuzzUtils;
import com.mivolia.buzzapp.util.CompatibilityUtil;
import com.mivolia.buzzapp.util.ConnectionDetector;
import com.mivolia.buzzapp.util.HttpCalls;
import com.mivolia.buzzapp.util.UploadPhoto;
import com.mivolia.buzzapp.util.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class PhotosActivity extends BaseActivity implements OnPhotoUploadListener{

	private Albums album;
	
	private PhotosAdapter adapter;
	/**
	 * Backs the grid adapter and is handed whole to the preview screen; changes to it are followed
	 * by notifyDataSetChanged so the grid stays in step.
	 */
	private ArrayList<Photo> list = new ArrayList<Photo>();
	private ConnectionDetector cd;
	private AlertDialogManager noConnDialog;
	private ProgressDialog progressDialog;
	/**
	 * Position of the last long-pressed grid item; the context menu, the cover task and the delete
	 * task all read it, so it must still match the list when they run.
	 */
	private int selIndex;
	/**
	 * Thumbnail path of the latest cover, as reported by a cover change, a delete or a first
	 * upload; onBackPressed returns it only after a delete has succeeded.
	 */
	private String newCoverPhoto = "";
	private boolean isDeleted;
	private TextView emptyView;
	private boolean isFriendsAlbum;
	private ActionBar actionbar;
	private String[] choosePhotoOpt;
	private static final int REQUEST_ADD_NEW_PHOTO = 1111;
	private SharedPreferences pref;
	private boolean isTablet;
	/**
	 * True from onCreate until the first pause or the first finished load; while it is true,
	 * onResume skips resuming ads so the load's completion can start them.
	 */
	private boolean isCreate;
	private BuzzAppAdView adsView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.isCreate = true;
		setContentView(R.layout.activity_photos);

		isTablet = CompatibilityUtil.isTablet(getContext());

		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		// The intent must carry the album under "album"; a missing "isFriendsAlbum" reads as
		// false, which enables editing.
		album = (Albums) getIntent().getExtras().getSerializable("album");
		isFriendsAlbum = getIntent().getExtras().getBoolean("isFriendsAlbum");

		actionbar = getActionBar();
		if ( actionbar !=null ) {
			LayoutInflater inflator = LayoutInflater.from(this);
			View v = inflator.inflate(R.layout.actionbar, null);
			v.findViewById(R.id.slide_menu_btn).setVisibility(View.GONE);
			TextView titleView = (TextView) v.findViewById(R.id.title);
			titleView.setText(album.title);

			View createAlbumBtn = v.findViewById(R.id.create_btn);
			if ( !isFriendsAlbum )
				createAlbumBtn.setVisibility(View.VISIBLE);
			ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			actionbar.setCustomView(v, lp);
			// The custom view is inflated and attached, but custom display is turned off here, so
			// the standard title set below is what appears.
			actionbar.setDisplayShowCustomEnabled(false);
			actionbar.setDisplayUseLogoEnabled(false);
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setDisplayShowHomeEnabled(true);
			actionbar.setTitle(album.title);
		}

		findViewById(R.id.progress).setVisibility(View.GONE);
		GridView gridView = (GridView) findViewById(R.id.gridview);
		emptyView = (TextView) findViewById(R.id.empty_msg_view);
		adapter = new PhotosAdapter(getContext(), R.layout.photo_item, list);
		gridView.setAdapter(adapter);
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				Intent intent = new Intent(getContext(), FullPreviewActivity.class);
				intent.putExtra("current", index);
				// The preview screen receives the full list plus the tapped position under
				// "current".
				intent.putParcelableArrayListExtra("photos", list);
				startActivity(intent);
			}
		});
		
		// Only the user's own albums get a context menu; the long-press listener just records the
		// position and returns false so the press still reaches the context menu.
		if ( !isFriendsAlbum ) {
			gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, int index, long id) {
					selIndex = index;
					return false;
				}
			});

			registerForContextMenu(gridView);
		}

		cd = new ConnectionDetector(getContext());
		noConnDialog = new AlertDialogManager();
		if  ( cd.isConnectingToInternet()) {
			onLoadingList();
		} else {
			showNoConnection();
		}
		
		// The ad view is created after the load starts, and the load's completion, which touches
		// adsView, runs in a later main-thread message after onCreate has returned.
		adsView = new BuzzAppAdView(getContext());
		LinearLayout adsContainer =  (LinearLayout) findViewById(R.id.bottom_ads_container);
		adsContainer.addView(adsView);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if ( !isCreate ) {
			adsView.resumeAds();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		this.isCreate = false;
		// Clearing isCreate leaves later ad resuming to onResume, including when the first load
		// finishes after this pause.
		adsView.pauseAds();
	}
	
	@Override
	public void onBackPressed() {
		Intent data = new Intent();
		// Example: three photos with the second flagged cover return length 3 and that photo's
		// thumbnail; once any delete succeeds, newCoverPhoto replaces it, and with no cover and no
		// delete the path is empty.
		data.putExtra("length", list.size());
		String path = "";
		if (list.size() > 0 ) {
			for(Photo photo : list) {
				if (photo.isCover) {
					path = photo.imageThumbPath;
				}
			}
		}
		if ( isDeleted ) {
			path = newCoverPhoto;
		}
		data.putExtra("cover_path", path);
		setResult(Activity.RESULT_OK, data);
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if ( !isFriendsAlbum ) {
			getMenuInflater().inflate(R.menu.menu_common_add, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handle = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			handle=true;
			break;
		case R.id.menu_add: 
			promptPhoto();
			handle = true;
			break;
		default:
			handle = super.onOptionsItemSelected(item);
		}
		return handle;
	}
	
	private String selectedImagePath;
	private Uri captureUri;
	
	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 1001 notifies observers of captureUri and previews selectedImagePath, which
		// promptPhoto set to that URI's path; 1002 takes the path from the "path" extra;
		// REQUEST_ADD_NEW_PHOTO hands the "pathList" JSON array text to onReloadPhoto.
		if (requestCode  == 1001 && resultCode == RESULT_OK) {
			getContentResolver().notifyChange(captureUri, null);
			showInDialog();
		} else if (requestCode == 1002 && resultCode == Activity.RESULT_OK) {
			selectedImagePath = data.getExtras().getString("path");
			showInDialog();
		} else if ( requestCode == REQUEST_ADD_NEW_PHOTO && resultCode == RESULT_OK ) {
			onReloadPhoto(data.getStringExtra("pathList"));
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflator = new MenuInflater(getContext());
		inflator.inflate(R.menu.menu_albums, menu);
		// Entries are addressed by position in menu_albums: the first is hidden when the pressed
		// photo is already the cover, and the second is always hidden.
		if ( list.get(selIndex).isCover)
			menu.getItem(0).setVisible(false);
		menu.getItem(1).setVisible(false);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handle = false;
		switch (item.getItemId()) {
		case R.id.menu_make_cover: 
			// Both actions check connectivity before asking for confirmation; the request itself
			// runs only after the user confirms.
			if (cd.isConnectingToInternet()) {
				promptMakeCover();
			} else {
				showNoConnection();
			}
			handle = true; 
			break;
		case R.id.menu_delete:
			if (cd.isConnectingToInternet()) {
				confirmDelete();
			} else {
				showNoConnection();
			} handle = true; break;
		default:
			handle = super.onContextItemSelected(item);
		}
		return handle;
	}
	
	private ImageView uPreview;
	private AlertDialog uploadPhotoDialog;
	private void showInDialog() {
		// Decoded with a scaled sampling option, then copied into a mutable ARGB_8888 bitmap for
		// the preview.
		Bitmap bmp = (BitmapFactory.decodeFile(selectedImagePath, Utility.getScaledOption(selectedImagePath))).copy(Bitmap.Config.ARGB_8888, true);
		
		// The dialog and its buttons are built once and reused; later calls only swap the preview
		// bitmap before showing it again.
		if ( uploadPhotoDialog == null ) {
			View view = LayoutInflater.from(getContext()).inflate(R.layout.upload_photo_dialog, null);
			uPreview = (ImageView) view.findViewById(R.id.imageView);
			TextView uploadPhoto = (TextView) view.findViewById(R.id.upload_photo_btn);
			uploadPhoto.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					uploadPhotoDialog.dismiss();
					
					onUploadingPhoto();
				}
			});
			
			view.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					uploadPhotoDialog.dismiss();
					
				}
			});
			uploadPhotoDialog = new AlertDialog.Builder(getContext()).setView(view).create();
		}
		uPreview.setImageBitmap(bmp);
		uploadPhotoDialog.show();
	}
	
	protected void onUploadingPhoto() {
		Photo p = new Photo();
		p.imagePath = selectedImagePath;
		// The last argument is this activity, which implements OnPhotoUploadListener, whose
		// onUploadedPhoto and onFailed are defined below.
		UploadPhoto up = new UploadPhoto(getContext(), album.ID, p, getContext());
		up.execute();
	}

	protected void promptPhoto() {
		choosePhotoOpt = getResources().getStringArray(R.array.CHOOSE_IMAGE_ONLY);
		new AlertDialog.Builder(getContext()).setItems(choosePhotoOpt, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cleared on every choice. Option 0 sets it to the path of the URI from
				// Utility.openCamera for the later preview, while option 1 hands off to
				// AddNewPhotoActivity and returns through REQUEST_ADD_NEW_PHOTO.
				selectedImagePath = null;
				switch (which) {
				case 0:
					captureUri = Utility.openCamera(getContext());
					selectedImagePath = captureUri.getPath();
					break;
				case 1:
					Intent intent = new Intent(getContext(), AddNewPhotoActivity.class);
					intent.putExtra("album_id", album.ID);
					intent.putExtra("album", album);
					startActivityForResult(intent, REQUEST_ADD_NEW_PHOTO);
					break;

				default:
					break;
				}
			}
		}).create().show();
	}
	
	private void showNoConnection() {
		noConnDialog.showAlertDialog(getContext(), getString(R.string.no_connection_title), getString(R.string.no_connection_msg), false);
	}

	/**
	 * Returns the activity itself, so anonymous listeners and tasks can pass it where a context is
	 * needed.
	 */
	private PhotosActivity getContext() {
		return PhotosActivity.this;
	}
	
	/**
	 * Reloads the whole album. The list is cleared and a progress dialog shown on the main thread,
	 * the request and parsing run in the background into the private _list, and only onPostExecute
	 * copies the results into the shared list.
	 */
	private void onLoadingList() {
		AsyncTask<Void, Void, String> loading = new AsyncTask<Void, Void, String>() {

			List<Photo> _list = new ArrayList<Photo>();
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				_list = new ArrayList<Photo>();
				list.clear();
				adapter.notifyDataSetChanged();
				progressDialog = ProgressDialog.show(getContext(), "", getString(R.string.please_wait));
			}
			
	        @Override
	        protected String doInBackground(Void... voids) {
	        	
	        	String url = "http://photos-api.example/apis/API2/api_list_album_photos.php?User_ID="+pref.getInt("user_id", 0)+"&Album_ID="+album.ID;
	        	HttpCalls request = new HttpCalls();
	        	// Stays empty on success; each caught failure replaces it with a localized error
	        	// text that onPostExecute shows as a toast.
	        	String result = "";
	        	try {
					request.onGetExecute(url);
					
					result = extractJson(request.contents);
					
				} catch (JSONException e) {
					e.printStackTrace();
					result = getString(R.string.json_parsing_error);
				} catch (ClientProtocolException e) {
					result = getString(R.string.clientprotocol_error);
					e.printStackTrace();
				} catch (IOException e) {
					result = getString(R.string.io_error);
					e.printStackTrace();
				}
	        	return result;
	         }

			// Returns an empty message for both an ok and a non-ok status, so a non-ok reply looks
			// the same as an album with no photos.
			private String extractJson(String contents) throws JSONException {
				String message = "";
				JSONObject json = new JSONObject(contents);
				if (json.getString("status").equalsIgnoreCase("ok")) {
					JSONObject jsonChildNode;
					JSONArray jarr = json.getJSONArray("Photo");
					for(int i = 0; i < jarr.length(); i++) {
						
						jsonChildNode = jarr.getJSONObject(i);
						Photo p = BuzzUtils.jsonToPhoto(jsonChildNode);
						_list.add(p);
					}
					message = "";
				} else {
					message = "";
				}
				return message;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (progressDialog != null)
					progressDialog.dismiss();
				progressDialog = null;
				
				// Example: two parsed photos are appended and the empty message hidden; zero
				// photos with an empty result show the no-photo text through updateView, while a
				// non-empty result is toasted.
				if (_list.size() > 0 ) {
					emptyView.setVisibility(View.GONE);
					for(Photo p : _list) {
						list.add(p);
					}
					adapter.notifyDataSetChanged();
				} else {
					if (result != null) {
						if ( result.equals("") ) {
							updateView();
						} else {
							Toast.makeText(getContext(), result, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(getContext(), R.string.something_goes_wrong, Toast.LENGTH_LONG).show();
					}
				}
				// Only the first load after onCreate starts the ads, and only if the activity has
				// not been paused in the meantime.
				if ( isCreate) {
					adsView.resumeAds();
					isCreate= false;
				}
			}	        
	     };
	     loading.execute();
	}

	@Override
	public void onUploadedPhoto(String message, String thumbPath) {
		Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
		onReloadPhoto(thumbPath);
	}

	@Override
	public void onFailed(String message) {
		showErrorMessage(message);
	}
	
	private void showErrorMessage(String message) {
		// Modal alert with a fixed title and one OK button, used for upload, cover and delete
		// failures.
		new AlertDialog.Builder(getContext()).setTitle("Error").setMessage(message).setPositiveButton(R.string.ok, null).create().show();
	}

	
	private void promptMakeCover() {
		new AlertDialog.Builder(getContext()).setTitle(R.string.set_as)
		.setMessage(R.string.set_as_album_cover)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onMakingAlbumCover();
				
			}
		} ).setNegativeButton(R.string.cancel, null).create().show();
	}
	
	private void confirmDelete() {
		new AlertDialog.Builder(getContext()).setTitle(R.string.delete)
			.setMessage(R.string.confirm_photo_delete)
			.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onDeletingPhoto();
					
				}
			} ).setNegativeButton(R.string.cancel, null).create().show();
	}

	protected void onMakingAlbumCover() {
		AsyncTask<Void, Void, String> loading = new AsyncTask<Void, Void, String>() {
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = ProgressDialog.show(getContext(), "", getString(R.string.please_wait));
			}
			
	        @Override
	        protected String doInBackground(Void... voids) {
	        	// Reads the selected photo from the shared list on the background thread, using
	        	// selIndex as it stands when the task runs.
	        	String url = "http://photos-api.example/apis/API2/api_set_album_cover_photo.php?Photo_ID="+list.get(selIndex).ID;
	        	HttpCalls request = new HttpCalls();
	        	String result = "";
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

			// An empty string means success; otherwise the server's message is used when present,
			// or else a generic invalid-response text.
			private String extractJson(String contents) throws JSONException {
				String message = "";
				JSONObject json = new JSONObject(contents);
				if (json.getString("status").equalsIgnoreCase("ok")) {
					message = "";
				} else {
					if (!json.getString("status").equalsIgnoreCase("ok") && json.has("message")) {
						message = json.getString("message");
					} else {
						message = getString(R.string.invalid_response_from_server);
					}
				}
				return message;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (progressDialog != null)
					progressDialog.dismiss();
				progressDialog = null;
				// On success exactly one photo ends up flagged as cover, and its thumbnail becomes
				// the path returned on back after a delete.
				if ( result.isEmpty() ) {
					for (Photo p : list)
						p.isCover = false;
					list.get(selIndex).isCover = true;
					newCoverPhoto = list.get(selIndex).imageThumbPath;
					adapter.notifyDataSetChanged();
					showMessage(getString(R.string.album_cover_updated));
				} else {
					showErrorMessage(result);
				}
			}

	     };
	     loading.execute();
	}
	
	protected void showMessage(String message) {
		noConnDialog.showAlertDialog(getContext(), "", message, false);
	}

	protected void onDeletingPhoto() {
		AsyncTask<Void, Void, String> loading = new AsyncTask<Void, Void, String>() {
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = ProgressDialog.show(getContext(), "", getString(R.string.please_wait));
			}
			
	        @Override
	        protected String doInBackground(Void... voids) {
	        	
	        	String url = "http://photos-api.example/apis/API2/api_delete_album_photo.php?Photo_ID="+list.get(selIndex).ID;
	        	HttpCalls request = new HttpCalls();
	        	String result = "";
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

			private String extractJson(String contents) throws JSONException {
				String message = "";
				JSONObject json = new JSONObject(contents);
				if (json.getString("status").equalsIgnoreCase("ok")) {
					// An ok reply must carry NewCoverPhotoUrl, which becomes the cover path
					// returned on back.
					isDeleted = true;
					newCoverPhoto = json.getString("NewCoverPhotoUrl");
					message = "";
				} else {
					if (!json.getString("status").equalsIgnoreCase("ok") && json.has("message")) {
						message = json.getString("message");
					} else {
						message = getString(R.string.invalid_response_from_server);
					}
				}
				return message;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (progressDialog != null)
					progressDialog.dismiss();
				progressDialog = null;
				if (result.isEmpty()) {
					// Removes the photo at the recorded position, then updateView shows the
					// no-photo text if it was the last one.
					list.remove(selIndex);
					adapter.notifyDataSetChanged();
					Toast.makeText(getContext(), getString(R.string.photo_deleted), Toast.LENGTH_SHORT).show();
					updateView();
				} else {
					showErrorMessage(result);
				}
			}

	     };
	     loading.execute();
	}

	/**
	 * An empty list shows the no-photo text; a non-empty list hides that text if it is showing and
	 * otherwise leaves the view as it is.
	 */
	protected void updateView() {
		if ( list.size() == 0 ) {
			emptyView.setVisibility(View.VISIBLE);
			emptyView.setText(R.string.no_photo_found);
		} else if ( emptyView.getVisibility() == View.VISIBLE &&  list.size() > 0) {
			emptyView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Appends photos parsed from JSON array text; a parse failure is only logged, which keeps any
	 * photos added before it and skips the adapter refresh.
	 */
	private void onReloadPhoto(String pathList) {
		try {
			JSONArray jarr = new JSONArray(pathList);
			for (int i = 0; i < jarr.length(); i++) {
				list.add(BuzzUtils.jsonToPhoto(jarr.getJSONObject(i)));
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// a single photo in the album becomes its cover
		if (list.size() == 1 ) {
			list.get(0).isCover = true;
			// Example: the first upload into an empty album leaves one photo, which is flagged
			// here as cover so that onBackPressed returns its thumbnail.
			newCoverPhoto = list.get(0).imageThumbPath;
		}
		updateView();
	}
}
