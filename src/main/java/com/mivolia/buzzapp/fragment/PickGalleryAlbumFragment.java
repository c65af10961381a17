/*
 * Lists the device's image folders in a grid and passes the tapped folder to the hosting
 * PickGalleryActivity through showImages. A CursorLoader reads the bucket name and bucket id of
 * every external image. onLoadFinished groups those rows into albums with image counts, adds an
 * "All images" entry, and posts a message to a main-looper handler. The handler then looks up each
 * album's newest image id in getBucketImages and refreshes the adapter, which draws a cached mini
 * thumbnail for each album. albumlist is one list shared by the fragment, the click listener and
 * the adapter, and it is saved into and restored from the instance state.
 */
package com.mivolia.buzzapp.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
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

public class PickGalleryAlbumFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private GridView gridView;
	/**
	 * number of image rows in the last load; the handler refreshes only while this is above zero,
	 * so an empty media store leaves the grid as it was.
	 */
	private int count=0;
	private ProgressBar progressBar;
	private AlbumListAdapter adapter;
	private CursorLoader cursorLoader;
	private Handler handler;
	private ArrayList<PickGallaryAlbum> albumlist=new ArrayList<>();
	/**
	 * used by getBucketImages, with the album's bucket id as its single argument.
	 */
	private String selection = "bucket_id = ?";
	
	//UI lifecycle methods starts here
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.pick_gallery_gridview,null);
		progressBar = (ProgressBar)view.findViewById(R.id.progress);
		gridView=(GridView)view.findViewById(R.id.gridview);
		// restoring before the adapter is built makes the adapter wrap the restored list, so saved
		// albums show at once while the loader reloads them.
		if(savedInstanceState!=null)
			albumlist=savedInstanceState.getParcelableArrayList("albumlist");
		adapter = new AlbumListAdapter(getActivity(), 0, albumlist);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// the position indexes albumlist directly because the adapter wraps this same list
				// object.
				PickGallaryAlbum album=albumlist.get(position);
				((PickGalleryActivity)getActivity()).showImages(album);
			}
		});
		// onLoadFinished posts here, so the per-album queries in getBucketImages run after the
		// loader has delivered its rows and just before the grid redraws.
		handler=new Handler(getActivity().getMainLooper(),new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if(adapter!=null&&count>0)
				{
					getBucketImages();
					adapter.notifyDataSetChanged();
				}
				return false;
			}
		});
		// if loader 1 already holds data, the loader manager hands it to onLoadFinished again
		// instead of querying anew.
		getLoaderManager().initLoader(1,null,this);
		if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
		{
			gridView.setNumColumns(4);
		}else{
			gridView.setNumColumns(2);
		}
		return view;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE)
		{
			gridView.setNumColumns(4);
		}else{
			gridView.setNumColumns(2);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList("albumlist",albumlist);
	}
	
	//UI lifecycle methods ends here
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// the loader is built once and reused on later calls.
		if(cursorLoader==null){
			String[] projection = new String[] { 
					MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
					MediaStore.Images.ImageColumns.BUCKET_ID };
			cursorLoader= new CursorLoader(getActivity(),
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					projection,
					null,null,
					MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME+","+MediaStore.Images.ImageColumns.BUCKET_ID);
		}
		return cursorLoader;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor imagecursor) {
		if(imagecursor!=null)
		{
			if(!imagecursor.isClosed()){
				// the albums are built afresh, in place of those restored or loaded before
				albumlist.clear();
				// albumlist is cleared in place rather than replaced, so the adapter keeps seeing
				// the same list.
				count=imagecursor.getCount();
				long previousid=0;
				int bucketColumn = imagecursor.getColumnIndex(
						MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
				int bucketcolumnid=imagecursor.getColumnIndex(
						MediaStore.Images.ImageColumns.BUCKET_ID);
				int counter=0;
				// rows are sorted by bucket name, then bucket id, so each run of equal bucket ids forms one album
				while(imagecursor.moveToNext())
				{
					long bucketid=imagecursor.getInt(bucketcolumnid);
					// for example, bucket ids 5, 5, 9 give album 5 with counter 2 and album 9 with
					// counter 1; each album's count is written when the next bucket begins, or
					// after the loop for the last one.
					if(previousid!=bucketid)
					{
						if(albumlist.size()>0)
							albumlist.get(albumlist.size()-1).counter=counter;
						PickGallaryAlbum album=new PickGallaryAlbum();
						album.bucketid=bucketid;
						album.bucketname=imagecursor.getString(bucketColumn);
						// this provisional count is overwritten when the run of rows for this
						// bucket ends.
						album.counter++;
						album.mediaType="image";
						albumlist.add(album);
						counter=1;
						previousid=bucketid;
					}else counter++;
				}
				if(albumlist.size()>0){
					albumlist.get(albumlist.size()-1).counter=counter;
					// pseudo album covering every image
					PickGallaryAlbum album=new PickGallaryAlbum();
					album.bucketid=-1;
					album.bucketname="All images";
					album.mediaType="image";
					// index 1 puts this entry right after the first album; with albums [5, 9] the
					// list becomes [5, All images, 9]. Its count and thumbnail id are filled in
					// later by getBucketImages.
					albumlist.add(1, album);
				}
				imagecursor.close();
				// an empty Message is enough, because the handler only checks adapter and count.
				handler.sendMessage(new Message());
			}
			// the progress bar is hidden for any non-null cursor, even one that was already
			// closed.
			progressBar.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {}
	
	/**
	 * each query sorts by _ID descending, so the first row is the newest image, and its id becomes
	 * the album's thumbnail source. If a query returns no rows, the album's mediaID stays as it
	 * was.
	 */
	protected void getBucketImages() {
		for(PickGallaryAlbum album:albumlist)
		{
			if(album.bucketid==-1)
			{
				Cursor cursor=getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI
						, null, null, null, 
						MediaStore.Images.Media._ID+" DESC");
				if(cursor.moveToNext())
				{
					album.mediaID=cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
					// the "All images" entry takes its count from the total row count, because
					// onLoadFinished left it unset.
					album.counter=cursor.getCount();
				}
				cursor.close();
			}
			else{
				// the bucket id is passed as a selection argument string that fills the "?" in
				// selection.
				String[] selectionArgs = new String[] { album.bucketid+"" };
				Cursor cursor=getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI
						, null, selection, selectionArgs, 
						MediaStore.Images.Media._ID+" DESC");
				if(cursor.moveToNext())
					album.mediaID=cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
				cursor.close();
			}
		}
	}
	
	/**
	 * binds each album to a tile showing its thumbnail, name and image count.
	 */
	public class AlbumListAdapter extends ArrayAdapter<PickGallaryAlbum>
	{
		public List<PickGallaryAlbum> albumlist=new ArrayList<>();
		public Activity context;
		public LayoutInflater inflater;
		/**
		 * holds thumbnails keyed by the media id as a string; entries are only ever added, so each
		 * id is decoded once for as long as this adapter lives.
		 */
		private Map<String, Bitmap> drawableMap;
		public AlbumListAdapter(Context context, int resource,
				List<PickGallaryAlbum> objects) {
			super(context, resource, objects);
			this.context=(Activity) context;
			this.albumlist=objects;
			inflater =  LayoutInflater.from(context);
			drawableMap = new HashMap<String, Bitmap>();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi=convertView;
			ViewHolder holder;
			// a new tile is inflated only when there is no recycled view; a recycled tile reuses
			// the child views stored in its tag.
			if(convertView==null)
			{
				vi=inflater.inflate(R.layout.pick_gallery_album_item, null);
				holder=new ViewHolder();
				holder.imageView=(ImageView)vi.findViewById(R.id.gcImageViewService);
				holder.textViewServiceTitle=(TextView)vi.findViewById(R.id.gcTextViewServiceTitle);
				holder.counterView=(TextView)vi.findViewById(R.id.gcTextCounter);
				vi.setTag(holder);
			}else holder=(ViewHolder) vi.getTag();
			PickGallaryAlbum album=albumlist.get(position);
			Bitmap bmp=fetchBitmap(parent.getContext().getContentResolver(), 
					album.mediaID);
			if(bmp!=null) holder.imageView.setImageBitmap(bmp);
			holder.textViewServiceTitle.setText(album.bucketname);
			holder.counterView.setText(album.counter+"");
			holder.imageView.setTag(position);
			return vi;
		}
		
		private Bitmap fetchBitmap(ContentResolver cr, long mediaID) {
			Bitmap bmp = null;
			if(drawableMap.containsKey(mediaID+"")) bmp=drawableMap.get(mediaID+"");
			else
			{
				// fetches the small MINI_KIND thumbnail for the given image id from the media
				// store.
				bmp = MediaStore.Images.Thumbnails.getThumbnail(cr, mediaID, MediaStore.Images.Thumbnails.MINI_KIND, null);
				if(bmp!=null)
				{
					// a mutable ARGB_8888 copy is what gets cached and returned.
					bmp=bmp.copy(Bitmap.Config.ARGB_8888, true);
					drawableMap.put(""+mediaID,bmp);
				}
			}
			return bmp;
		}
		
		private class ViewHolder
		{
			private ImageView imageView;
			private TextView textViewServiceTitle;
			private TextView counterView;
		}
	}
}
