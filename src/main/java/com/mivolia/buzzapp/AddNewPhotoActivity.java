/*
 * Collects images chosen from the gallery, shows them in a grid and uploads them to an album. The
 * picker opens in onCreate and from the add menu item, and its result under request 1002 is
 * appended to the shared list that PhotoGridAdapter reads. Tapping a grid cell asks whether to
 * remove it. The upload item passes the list and the album ID to UploadPhotoManager, which reports
 * back through onUploadedPhoto or onFailed. A successful upload stores pathList, which is then
 * returned to the caller with RESULT_OK.
 */
package com.mivolia.buzzapp;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivolia.buzzapp.listeners.OnPhotoUploadListener;
import com.mivolia.buzzapp.models.Albums;
import com.mivolia.buzzapp.models.PickGalleryMediaItem;
import com.mivolia.buzzapp.util.AlertDialogManager;
import com.mivolia.buzzapp.util.ConnectionDetector;
import com.mivolia.buzzapp.util.UploadPhotoManager;
import com.mivolia.buzzapp.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class AddNewPhotoActivity extends BaseActivity implements
									OnPhotoUploadListener {

	private Resources res;
	private SharedPreferences pref;
	private GridView gridView;	
	/**
	 * Selected items in grid order; the adapter reads this list directly, so each change is
	 * followed by notifyDataSetChanged.
	 */
	private List<PickGalleryMediaItem> list = new ArrayList<PickGalleryMediaItem>();	
	private PhotoGridAdapter adapter;

	private ActionBar actionBar;
	private ConnectionDetector cd;
	private AlertDialogManager noConnDialog;
	private TextView txtEmptyView;
	/**
	 * Target album, taken from the "album" extra; its ID is sent with the upload.
	 */
	private Albums album;
	/**
	 * Null until an upload succeeds; onBackPressed uses this to choose between a plain back and
	 * returning a result.
	 */
	private String pathList;
	ProgressDialog pDialog;
	private AlertDialog delDialog;

	public AddNewPhotoActivity() {}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_new_photo);
		res = getResources();
		pref = PreferenceManager.getDefaultSharedPreferences(getContext());
		// The launching intent must carry extras holding a serializable "album"; without extras
		// this call throws.
		album = (Albums)getIntent().getExtras().getSerializable("album");
		actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setTitle(R.string.add_new_photo);
		}
		gridView = (GridView) findViewById(R.id.gridview);
		adapter = new PhotoGridAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				promptDelete(position);
			}
		});
		txtEmptyView = (TextView) findViewById(R.id.empty_msg_view);
		// The hint stays visible until a pick result makes the list non-empty.
		txtEmptyView.setVisibility(View.VISIBLE);
		cd = new ConnectionDetector(getContext());
		noConnDialog = new AlertDialogManager();
		// Opens the picker right away, so the user does not have to tap the add menu item first.
		Utility.chooseMultipeImages(getContext(), 20, true);
	}	

	@Override
	protected void onResume() {
		super.onResume();
		Utility.setLanguage(res, pref);
		setViewResource();
	}

	private void setViewResource() {
		txtEmptyView.setText(R.string.please_click_to_select_photo_from_gallery);
	}	

	protected void promptDelete(final int position) {
		// Built for each tap so the dialog removes the item that was tapped
		delDialog = new AlertDialog.Builder(getContext()).setMessage(
				R.string.want_to_delete_from_selection_list)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Removes by index, using the position captured when the cell was tapped.
						list.remove(position);
						adapter.notifyDataSetChanged();
					}
				}).setNegativeButton(android.R.string.no, null).create();
		delDialog.show();		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_photo_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_add_photo: 
			Utility.chooseMultipeImages(getContext(), 20, true); 
			break;
		case R.id.menu_upload_photo: 
			onUploadingPhoto(); 
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int request, int resultCode, Intent data) {
		super.onActivityResult(request, resultCode, data);
		switch (request) {
		// Images picked from the gallery
		case 1002:
			if (resultCode == RESULT_OK) {
				ArrayList<PickGalleryMediaItem> slist = new ArrayList<PickGalleryMediaItem>();
				// Replaces the empty list built on the line above with the picked items.
				slist = data.getExtras().getParcelableArrayList("buzzmedialist");			
				// Visibility is decided from both lists before appending: picking nothing while 3
				// items are already selected still keeps the grid shown, and only zero in both
				// shows the hint.
				if (slist.size() > 0 || list.size() > 0) {
					txtEmptyView.setVisibility(View.GONE);
					gridView.setVisibility(View.VISIBLE);
				} else {
					txtEmptyView.setVisibility(View.VISIBLE);
					gridView.setVisibility(View.GONE);
				}
				
				// New picks are appended, so repeated picks accumulate and the same image can be
				// added twice.
				for (PickGalleryMediaItem wtdMedia : slist) {					
					list.add(wtdMedia);
				}
				adapter.notifyDataSetChanged();
			}
			break;			
		}
	}

	@Override
	public void onBackPressed() {
		// Without an upload, the activity finishes through the normal back path; after one, the
		// caller still gets the uploaded paths even if the success dialog was not confirmed.
		if (pathList == null) {
			super.onBackPressed();
		} else {
			Intent data = new Intent();
			data.putExtra("pathList", pathList);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	protected void onUploadingPhoto() {
		// Checks run in order: a non-empty selection, then connectivity. Only then is the progress
		// dialog shown, and onUploadedPhoto or onFailed dismisses it.
		if (list.size() > 0) {
			if (cd.isConnectingToInternet()) {
				pDialog = ProgressDialog.show(getContext(), "", getString(R.string.please_wait));
				UploadPhotoManager upManager = new UploadPhotoManager(this);
				upManager.queueFile(album.ID, list);
			} else {
				showNoConnection();
			}
		} else {
			// The connection dialog helper is reused here for the empty-selection warning.
			noConnDialog.showAlertDialog(getContext(), 
							getString(R.string.warning), 
							getString(R.string.please_select_atleast_photo), 
							false);
		}
	}
	
	private AddNewPhotoActivity getContext() {
		return this;
	}

	@Override
	public void onUploadedPhoto(String message, String pathList) {
		if (pDialog != null && pDialog.isShowing())
			pDialog.dismiss();
		Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
		// Stored before the dialog opens, so both its OK button and a back press return the same
		// paths.
		this.pathList = pathList;
		showSuccessDialog(message);
	}
	
	private void showSuccessDialog(String message) {
		new AlertDialog.Builder(getContext()).setTitle(R.string.success)
											.setMessage(message)
											.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													Intent data = new Intent();
													data.putExtra("pathList", pathList);
													setResult(RESULT_OK, data);
													finish();
												}
											}).create().show();
	}

	@Override
	public void onFailed(String message) {
		if (pDialog != null && pDialog.isShowing())
			pDialog.dismiss();
		Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();		
	}	
	
	private void showNoConnection() {
		noConnDialog.showAlertDialog(getContext(), 
				getString(R.string.no_connection_title), 
				getString(R.string.no_connection_msg), false);
	}


	private class PhotoGridAdapter extends BaseAdapter {
		LayoutInflater inflater;
		public PhotoGridAdapter() {
			inflater = LayoutInflater.from(getContext());
		}
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Grid item IDs come from each item's _ID rather than its position.
			return list.get(position)._ID;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// View-holder pattern: a holder is made only for newly inflated cells, and recycled
			// cells reuse the tagged one.
			Holder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.photo_item, null);
				holder = new Holder();
				holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
				holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				convertView.setTag(holder);
			}
			holder = (Holder) convertView.getTag();
			PickGalleryMediaItem p = list.get(position);
			// An empty thumbnail path falls back to the full image path.
			if (p.thumbnailPath.isEmpty()) {
				holder.imageView.setImageURI(Uri.parse(p.path));
			} else {
				holder.imageView.setImageURI(Uri.parse(p.thumbnailPath));
			}
			return convertView;
		}

		private class Holder {
			ImageView imageView;
		}
	}
	
}
