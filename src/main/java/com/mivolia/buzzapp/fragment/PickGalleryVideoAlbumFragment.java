/*
 * Lists the device's video folders as a grid of albums, each with a thumbnail, a name and a video
 * count. A CursorLoader reads the bucket name and bucket id of every external video, sorted so
 * that rows of one bucket sit together. onLoadFinished folds those runs into PickGallaryAlbum
 * entries, adds an "All videos" entry and posts to a main-looper Handler. The Handler's callback
 * queries each album's newest video id and refreshes the adapter. The adapter shares the
 * fragment's albumlist, caches thumbnails and passes a tapped album to the host
 * PickGalleryActivity.
 */
package com.mivolia.buzzapp.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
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
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivolia.buzzapp.PickGalleryActivity;
import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.models.PickGallaryAlbum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PickGalleryVideoAlbumFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private GridView gridView;
	private ProgressBar progressBar;
	/**
	 * Row count of the last loaded cursor. The Handler callback does nothing while it is 0, so an
	 * empty result never triggers thumbnail queries.
	 */
	private int count = 0;
	private AlbumListAdapter adapter;
	private Handler handler;
	/**
	 * Shared by reference with AlbumListAdapter, so clearing or adding here changes what the grid
	 * shows once notifyDataSetChanged runs.
	 */
	private ArrayList<PickGallaryAlbum> albumlist = new ArrayList<PickGallaryAlbum>();
	private CursorLoader cursorLoader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view	= inflater.inflate(R.layout.pick_gallery_gridview, null);
		progressBar = (ProgressBar) view.findViewById(R.id.progress);
		gridView = (GridView) view.findViewById(R.id.gridview);
		
		// Restores the albums written by onSaveInstanceState. The adapter is built after this
		// reassignment so that it wraps the restored list rather than the initial empty one.
		if(savedInstanceState != null) {
			albumlist	= savedInstanceState.getParcelableArrayList("albumlist");
		}
		
		adapter = new AlbumListAdapter(getActivity(), 0, albumlist);
		gridView.setAdapter(adapter);
		
		// Messages are handled on the main looper, so getBucketImages and notifyDataSetChanged run
		// on the UI thread after onLoadFinished posts.
		handler = new Handler(getActivity().getMainLooper(), new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				
				if(adapter != null) {
					if(count > 0) {
						getBucketImages();
						adapter.notifyDataSetChanged();
					}
					
				}
				
				return false;
			}
		});
		
		// Loader id 1 is reused across view recreation, and its cursor arrives in onLoadFinished.
		getLoaderManager().initLoader(1, null,  this);
		// Landscape gets 4 columns and any other orientation gets 2; onConfigurationChanged
		// repeats this rule.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			gridView.setNumColumns(4);
		} else {
			gridView.setNumColumns(2);
		}
		return view;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			gridView.setNumColumns(4);
		} else {
			gridView.setNumColumns(2);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("albumlist", albumlist);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// Created once per fragment instance and handed back on later calls.
		if(cursorLoader == null) {
			String[] projection = {
					MediaStore.Video.Media.BUCKET_DISPLAY_NAME, 
					MediaStore.Video.Media.BUCKET_ID
			};
			
			// Sorting by bucket name, then bucket id, keeps all rows of one bucket adjacent, which
			// the grouping loop in onLoadFinished depends on.
			cursorLoader = new CursorLoader(getActivity(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Video.Media.BUCKET_DISPLAY_NAME + "," + MediaStore.Video.Media.BUCKET_ID);
		}
		
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor imagecursor) {
		if(imagecursor != null) {
			if(imagecursor.isClosed() == false) {
				// the albums are built afresh, in place of those restored or loaded before
				albumlist.clear();
				count = imagecursor.getCount();
				
				// Bucket id of the run being counted; a row whose id differs starts a new album.
				long previousid = 0;
				
				int bucketColumn 	= imagecursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
				int bucketcolumnid	= imagecursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID);
				int counter = 0;
				while (imagecursor.moveToNext()) {
					long bucketid	= imagecursor.getInt(bucketcolumnid);
					// Example: rows with bucket ids 5, 5, 7 create album 5 and count it to 2. On 7
					// the loop writes 2 into album 5 and starts album 7 at 1, and that final 1 is
					// written after the loop.
					if(previousid != bucketid) {
						
						if(albumlist.size() > 0) {
							albumlist.get(albumlist.size() - 1).counter	= counter;
						}
						
						PickGallaryAlbum album	= new PickGallaryAlbum();
						album.bucketid			= bucketid;
						album.bucketname	= imagecursor.getString(bucketColumn);
						album.counter++;
						album.mediaType		= "video";
						albumlist.add(album);
						
						previousid	= bucketid;
						counter		= 1;
					} else {
						counter++;
					}
				}
				
				if(albumlist.size() > 0) {
					// the last bucket gets its count before the "All videos" entry is inserted
					albumlist.get(albumlist.size() - 1).counter	= counter;
					
					PickGallaryAlbum album	= new PickGallaryAlbum();
					album.bucketid 			= -1;
					album.bucketname 		= "All videos";
					album.mediaType 		= "video";
					// Inserted at index 1, so it appears second, after the first bucket. Its
					// bucket id of -1 tells getBucketImages to fill in its total and thumbnail.
					albumlist.add(1, album);
				}
				
				imagecursor.close();
				
				// Thumbnail lookups are deferred until this message is processed on the main
				// looper.
				handler.sendMessage(new Message());
			}
			
			// Hidden whenever a cursor arrives, even an already closed one.
			progressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	
	/**
	 * For each album, looks up the newest video (highest _ID) as its thumbnail source. The loop
	 * breaks after the first row, and an empty cursor leaves mediaID unchanged.
	 */
	protected void getBucketImages() {
		String selection	= MediaStore.Video.Media.BUCKET_ID + " = ?";
		for (PickGallaryAlbum album : albumlist) {
			
			// The All videos entry queries every video unfiltered, and its counter becomes the
			// total row count.
			if(album.bucketid == -1) {
				Uri images	= MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				Cursor c	= getActivity().getContentResolver().query(images, null, null, null, MediaStore.Video.Media._ID+" DESC");
				while (c.moveToNext()) {
					album.mediaID	= c.getLong(c.getColumnIndex(MediaStore.Video.Media._ID));
					album.counter = c.getCount();
					break;
				}
				c.close();
			} else {
				// Per-bucket albums keep the counter computed in onLoadFinished and only take the
				// newest mediaID.
				String[] selectionArgs	= new String[]{album.bucketid+""};
				Uri images	= MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				Cursor c	= getActivity().getContentResolver().query(images, null, selection, selectionArgs, MediaStore.Video.Media._ID+" DESC");
				while (c.moveToNext()) {
					album.mediaID = c.getLong(c.getColumnIndex(MediaStore.Video.Media._ID));
					break;
				}
				c.close();
			}
			
			
		}
		
	}

	public class AlbumListAdapter extends ArrayAdapter<PickGallaryAlbum> {
		public List<PickGallaryAlbum> 	albumlist 	= new ArrayList<PickGallaryAlbum>();
		/**
		 * Cast from the Context passed to the constructor, so the adapter must be built with an
		 * Activity.
		 */
		public final Activity 			context;
		public LayoutInflater			inflater;
		/**
		 * Thumbnail cache keyed by the media id as a string; it lives as long as the adapter.
		 */
		private Map<String, Bitmap> 	drawableMap;
		
		public AlbumListAdapter(Context context, int resource, List<PickGallaryAlbum> objects) {
			super(context, resource, objects);
			
			this.context	= (Activity) context;
			this.albumlist 	= objects;
			inflater 		= LayoutInflater.from(context);
			drawableMap 	= new HashMap<String, Bitmap>();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			ViewHolder  holder;
			if (convertView == null) {
				vi		= inflater.inflate(R.layout.pick_gallery_album_item, null);
				holder	= new ViewHolder();
				
				holder.imageView		= (ImageView) vi.findViewById(R.id.gcImageViewService);
				holder.textViewServiceTitle		= (TextView) vi.findViewById(R.id.gcTextViewServiceTitle);
				holder.counterView		= (TextView) vi.findViewById(R.id.gcTextCounter);
				
				// Set only when a row view is first inflated. The album is found through the
				// position tag rewritten on every bind, so a recycled view opens the album it
				// currently shows.
				holder.imageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						PickGallaryAlbum a = albumlist.get((Integer)v.getTag());
						
						// Any other host activity ignores the tap.
						if(context instanceof PickGalleryActivity) {
							((PickGalleryActivity)context).showImages(a);	
						}
					}
				});
				vi.setTag(holder);
			} else {
				holder = (ViewHolder) vi.getTag();
			}
			
			PickGallaryAlbum album	= albumlist.get(position);
			
			Bitmap bmp	= fetchBitmap(parent.getContext().getContentResolver(), album.mediaID);
			
			
			// Only a non-null thumbnail is set on the image view.
			if(bmp != null) {
				holder.imageView.setImageBitmap(bmp);	
			}
			 
			holder.textViewServiceTitle.setText(album.bucketname);
			holder.counterView.setText(album.counter+"");
			holder.imageView.setTag(position);
			
			return vi;
		}
		
		private class ViewHolder {
			private ImageView imageView;
			private TextView  textViewServiceTitle;
			private TextView  counterView;
		}
		
		/**
		 * A cache hit returns the stored bitmap. Otherwise it loads the MINI_KIND thumbnail,
		 * stores a mutable ARGB_8888 copy and returns that copy. A null thumbnail is not cached,
		 * so it is requested again on the next bind.
		 */
		private Bitmap fetchBitmap(ContentResolver cr, long mediaID) {
			Bitmap bmp;
			if(drawableMap.containsKey(mediaID+"")) {
				bmp = drawableMap.get(mediaID+"");
			} else {
				bmp = MediaStore.Video.Thumbnails.getThumbnail(cr, mediaID, MediaStore.Video.Thumbnails.MINI_KIND, null );
				
				if(bmp != null) {
					bmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
					drawableMap.put(""+mediaID, bmp);	
				}
			}
			return bmp;
		}
	}
	
}
