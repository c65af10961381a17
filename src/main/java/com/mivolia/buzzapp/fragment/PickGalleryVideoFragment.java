/*
 * Shows the videos of one album in a sticky-header grid and returns the one the user taps to the
 * calling activity. getInstance stores the album in the arguments. onCreateLoader reads it to
 * choose between all videos (bucket id -1) and a single bucket. onLoadFinished copies each cursor
 * row into a PickGalleryMediaItem in the list the adapter wraps, then posts to a main-looper
 * Handler that refreshes the grid.
 */
package com.mivolia.buzzapp.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.models.PickGallaryAlbum;
import com.mivolia.buzzapp.models.PickGalleryMediaItem;
import com.mivolia.buzzapp.stickygridheaders.PickImageStickyHeaderAdapter;
import com.mivolia.buzzapp.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.List;

public class PickGalleryVideoFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private GridView gridView;
	private ProgressBar progressBar;
	private int count = 0;
	private Handler handler;
	private PickImageStickyHeaderAdapter<PickGalleryMediaItem> adapter;
	private CursorLoader cursorLoader;
	private List<PickGalleryMediaItem> list = new ArrayList<PickGalleryMediaItem>();
	private PickGallaryAlbum album;
	/**
	 * Items returned to the caller. A tap appends one and finishes at once, so the result carries
	 * the tapped video.
	 */
	private ArrayList<PickGalleryMediaItem> sellist	= new ArrayList<>();
	/**
	 * Storing the album in the arguments, not a field, lets it survive fragment recreation;
	 * onCreateLoader reads it back under the "album" key.
	 */
	public static PickGalleryVideoFragment getInstance(PickGallaryAlbum album) {
		PickGalleryVideoFragment fragment	= new PickGalleryVideoFragment();
		
		Bundle extra	= new Bundle();
		extra.putParcelable("album", album);
		fragment.setArguments(extra);
		
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view	= inflater.inflate(R.layout.pick_gallery_gridview2, null);
		progressBar = (ProgressBar) view.findViewById(R.id.progress);
		// The layout's view is a StickyGridHeadersGridView, held through the GridView type.
		gridView = (StickyGridHeadersGridView) view.findViewById(R.id.gridview);
		
		adapter = new PickImageStickyHeaderAdapter<PickGalleryMediaItem>(getActivity().getApplicationContext(), list,
				R.layout.header, R.layout.pick_gallery_item);
		
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes list directly. The result goes out under the
				// "buzzmedialist" extra with RESULT_OK, and the host activity is closed.
				sellist.add(list.get(position));
				Intent data	= new Intent();
				data.putParcelableArrayListExtra("buzzmedialist", sellist);
				getActivity().setResult(Activity.RESULT_OK, data);
				getActivity().finish();
			}
		});
		handler = new Handler(getActivity().getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// Refreshes only when the last load had rows.
				if(adapter != null) {
					if(count > 0) {
						adapter.notifyDataSetChanged();
					}
				}
				return false;
			}
		});
		
		getLoaderManager().initLoader(1, getArguments(),  this);
		// 5 columns in landscape and 3 otherwise, the same rule as in onConfigurationChanged.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			gridView.setNumColumns(5);
		} else {
			gridView.setNumColumns(3);
		}
		return view;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			gridView.setNumColumns(5);
		} else {
			gridView.setNumColumns(3);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		// The progress bar shows from loader creation until onLoadFinished receives a cursor.
		progressBar.setVisibility(View.VISIBLE);
		
		album	= getArguments().getParcelable("album");
		
		if(cursorLoader == null) {
			
			String whereClause	= null;
			// Bucket id -1, the All videos entry, leaves the selection null so every external
			// video is loaded.
			if(album.bucketid != -1) {
				whereClause	= MediaStore.Video.Media.BUCKET_ID + "=" + album.bucketid;
			}
			
			// A null projection returns all columns, which onLoadFinished needs for date, title,
			// path, size and duration; rows come newest _ID first.
			cursorLoader = new CursorLoader(getActivity(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, whereClause, null, MediaStore.Video.Media._ID+" DESC");
		}
		
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor imagecursor) {
		if(imagecursor != null) {
			if(imagecursor.isClosed() == false) {
				// Refilled in place because the adapter holds this same list object.
				list.clear();
				count = imagecursor.getCount();
				
				while (imagecursor.moveToNext()) {
					PickGalleryMediaItem media = new PickGalleryMediaItem();
					media._ID	= imagecursor.getLong(imagecursor.getColumnIndex(MediaStore.Video.Media._ID));
					media.date	= imagecursor.getLong(imagecursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN));
					// Every item from this loader is marked as not an image.
					media.isImage	= false;
					media.bucketID	= imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID));
					media.bucketName	= imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
					media.title	= imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Video.Media.TITLE));
					media.path	= imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Video.Media.DATA));
					media.size	= imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Video.Media.SIZE));
					media.duration	= imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Video.Media.DURATION));
					list.add(media);
				}
				
				handler.sendMessage(new Message());
			}
			imagecursor.close();
			// A message is posted both here and before closing; the Handler ignores both while
			// count is 0.
			handler.sendMessage(new Message());
			progressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	
}
