/*
 * Shows the images of one album in a sticky-header grid and returns the user's choice to the
 * calling activity as a parcelable list under "buzzmedialist". getInstance stores the album in the
 * fragment arguments, and onCreateView reads it back. A CursorLoader queries external images,
 * filtered to the album's bucket unless its id is -1, with the newest id first. onLoadFinished
 * turns the rows into PickGalleryMediaItem entries in list, which the adapter wraps, and then has
 * the main-looper handler refresh the grid. A tap returns that single item; when the album allows
 * more than one pick, modal multi-choice collects up to maxSelection items in sellist, and "Ok"
 * returns them.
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
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.models.PickGallaryAlbum;
import com.mivolia.buzzapp.models.PickGalleryMediaItem;
import com.mivolia.buzzapp.stickygridheaders.PickImageStickyHeaderAdapter;
import com.mivolia.buzzapp.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.List;

public class PickGalleryImageFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private GridView gridView;
	/**
	 * row count of the last load; the handler refreshes only while it is above zero.
	 */
	private int count=0;
	private ProgressBar progressBar;
	/**
	 * the adapter wraps this list object, so it is cleared and refilled in place.
	 */
	private List<PickGalleryMediaItem> list=new ArrayList<>();
	private CursorLoader cursorLoader;
	private Handler handler;
	private PickImageStickyHeaderAdapter<PickGalleryMediaItem> adapter;
	/**
	 * the items to return; multi-choice fills it, and a tap resets it to a single item.
	 */
	private ArrayList<PickGalleryMediaItem> sellist=new ArrayList<>();
	private PickGallaryAlbum album;
	
	//UI lifecycle methods starts here
	
	public static PickGalleryImageFragment getInstance(PickGallaryAlbum album)
	{
		PickGalleryImageFragment fragment=new PickGalleryImageFragment();
		Bundle extra=new Bundle();
		extra.putParcelable("album", album);
		fragment.setArguments(extra);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// the fragment must be made through getInstance, so that the arguments hold the album.
		album=getArguments().getParcelable("album");
		View view=inflater.inflate(R.layout.pick_gallery_gridview2,null);
		progressBar = (ProgressBar)view.findViewById(R.id.progress);
		gridView=(StickyGridHeadersGridView)view.findViewById(R.id.gridview);
		// with maxSelection of 1 or less, only the tap path below can return a result.
		if(album.maxSelection>1){
			gridView.setChoiceMode(StickyGridHeadersGridView.CHOICE_MODE_MULTIPLE_MODAL);
			gridView.setMultiChoiceModeListener(new MultiChoiceModeListener());
		}
		adapter=new PickImageStickyHeaderAdapter<>(getActivity().getApplicationContext(), list, R.layout.header, R.layout.pick_gallery_item);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// A single tap returns at once with just this item, not the picks of a cancelled selection.
				sellist.clear();
				sellist.add(list.get(position));
				Intent data=new Intent();
				data.putParcelableArrayListExtra("buzzmedialist", sellist);
				getActivity().setResult(Activity.RESULT_OK, data);
				getActivity().finish();
			}
		});
		handler=new Handler(getActivity().getMainLooper(),new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if(adapter!=null&&count>0)
					adapter.notifyDataSetChanged();
				return false;
			}
		});
		// the arguments are handed to the loader callbacks, but onCreateLoader reads the album
		// from the field instead.
		getLoaderManager().initLoader(1, getArguments(),this);
		if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
		{
			// five columns in landscape and three in portrait, matching onConfigurationChanged.
			gridView.setNumColumns(5);
		}else{
			gridView.setNumColumns(3);
		}
		return view;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE)
		{
			gridView.setNumColumns(5);
		}else{
			gridView.setNumColumns(3);
		}
	}
	
	//UI lifecycle methods ends here
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// the spinner is shown each time a loader is requested, and it is hidden again in
		// onLoadFinished.
		progressBar.setVisibility(View.VISIBLE);
		if(cursorLoader==null){
			// bucket id -1 stands for all images
			String where=null;
			if(album.bucketid!=-1)
				where=MediaStore.Images.Media.BUCKET_ID+"="+album.bucketid;
			cursorLoader=new CursorLoader(getActivity(), 
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
					null,where,null,MediaStore.Images.Media._ID+" DESC");
		}
		return cursorLoader;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor imagecursor) {
		if(imagecursor!=null)
		{
			if(!imagecursor.isClosed()){
				list.clear();
				count=imagecursor.getCount();
				while(imagecursor.moveToNext())
				{
					PickGalleryMediaItem media=new PickGalleryMediaItem();
					// columns are looked up by name on each row; size is read as a string.
					media._ID=imagecursor.getLong(imagecursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
					media.date=imagecursor.getLong(imagecursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN));
					media.isImage=true;
					media.bucketID=imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID));
					media.bucketName=imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
					media.title=imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.ImageColumns.TITLE));
					media.path=imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
					media.size=imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE));
					list.add(media);
				}
				handler.sendMessage(new Message());
			}
			// the cursor is closed and the refresh posted whether or not it arrived open.
			imagecursor.close();
			handler.sendMessage(new Message());
			progressBar.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {}
	
	public class MultiChoiceModeListener implements AbsListView.MultiChoiceModeListener
	{

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// each new action mode starts with an empty selection.
			sellist.clear();
			menu.add("Ok");
			menu.add("Cancel");
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
			// actions are matched by the titles added in onCreateActionMode, so both places must
			// use the same strings.
			if(menuItem.getTitle().equals("Ok"))
			{
				Intent data=new Intent();
				data.putParcelableArrayListExtra("buzzmedialist", sellist);
				getActivity().setResult(Activity.RESULT_OK, data);
				getActivity().finish();
			}else if(menuItem.getTitle().equals("Cancel"))
			{
				actionMode.finish();
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {}

		@Override
		public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
			// Once the limit is reached, a further check shows a short toast and is taken back;
			// sellist is left as is.
			if(checked&&sellist.size()==album.maxSelection){
				// for example, with maxSelection 3 and three items checked, checking a fourth
				// shows this toast and unchecks it.
				Toast.makeText(getActivity(), "Cannot use more than "+album.maxSelection+" images",Toast.LENGTH_SHORT).show();
				gridView.setItemChecked(position, false);
			}else{
				// the item is fetched with the row id cast to int, and the same object is removed
				// again on uncheck.
				if(checked) sellist.add(adapter.getItem((int) id));
				else sellist.remove(adapter.getItem((int) id));
				int selectCount = sellist.size();
				// the title reads "1 item selected" for one item and "N items selected" for any
				// other count, including zero.
				switch (selectCount) {
				case 1:
					mode.setTitle(selectCount + " item selected");
					break;
				default:
					mode.setTitle(selectCount + " items selected");
					break;
				}
			}
		}
		
	}
}
