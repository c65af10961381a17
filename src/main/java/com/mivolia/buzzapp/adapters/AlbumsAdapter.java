/*
 * Binds albums to cells that show a cover thumbnail, a photo count, the title, a private or public
 * icon and, when showing a friend's albums, the friend's name. Covers load through one shared
 * image loader; an empty cover path shows the album_thumb drawable directly instead. The
 * isFriendsAlbum flag set through setIsFriendsAlbum applies to every row from its next bind.
 */
package com.mivolia.buzzapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.models.Albums;
import com.mivolia.buzzapp.util.BuzzAppImageLoader;

import java.util.List;

public class AlbumsAdapter extends ArrayAdapter<Albums> {
	private List<Albums> list;
	private LayoutInflater inflater;
	private int resource;
	private BuzzAppImageLoader iLoader;
	private boolean isFriendsAlbum;
	public AlbumsAdapter(Context context, int resource, List<Albums> objects) {
		super(context, resource, objects);
		this.list = objects;
		this.resource = resource;
		this.inflater = LayoutInflater.from(context);
		
		iLoader = new BuzzAppImageLoader(context);
		iLoader.isSample = true;
		iLoader.stub_id = R.drawable.album_thumb;
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(resource, null);
			Holder holder = new Holder();
			holder.counterView = (TextView) convertView.findViewById(R.id.photo_counter_view);
			holder.coverView = (ImageView) convertView.findViewById(R.id.coverView);
			holder.titleView = (TextView) convertView.findViewById(R.id.album_title_view);
			holder.friendNameView = (TextView) convertView.findViewById(R.id.friends_name_view);
			holder.albumAccessView = (ImageView) convertView.findViewById(R.id.album_access_view);
			convertView.setTag(holder);
		}
		Holder holder = (Holder) convertView.getTag();
		Albums album = list.get(position);
		// With no cover path the placeholder is set directly and the loader is not called.
		if (album.coverThumbPath.isEmpty()) {
			holder.coverView.setImageResource(R.drawable.album_thumb);
		} else {
			iLoader.DisplayImage(album.coverThumbPath, holder.coverView);
		}
		// Count wording: 0 gives "( No Photo)", 1 gives "( 1 Photo)", 7 gives "( 7 Photos)".
		if(album.counter == 0) {
			holder.counterView.setText("( No Photo)");
		} else if(album.counter == 1) {
			holder.counterView.setText("( "+album.counter+" Photo)");
		} else {
			holder.counterView.setText("( "+album.counter + " Photos)");
		}
		holder.titleView.setText(album.title);
		// The friend's name is shown only in friends mode; otherwise it is hidden so recycled rows
		// do not keep a name.
		if(isFriendsAlbum) {
			holder.friendNameView.setText(album.friendName);
			holder.friendNameView.setVisibility(View.VISIBLE);
		} else {
			holder.friendNameView.setVisibility(View.GONE);
		}
		if(album.isPrivate) {
			holder.albumAccessView.setImageResource(R.drawable.album_private_icon);
		} else {
			holder.albumAccessView.setImageResource(R.drawable.album_public_icon); 
		}
		return convertView;
	}
	
	/**
	 * The adapter is not refreshed here, so rows already on screen change only when they are bound
	 * again.
	 */
	public void setIsFriendsAlbum(boolean isFriendsAlbum) {
		this.isFriendsAlbum = isFriendsAlbum;
	}
	private class Holder {
		TextView counterView, titleView; 
		ImageView coverView, albumAccessView;
		TextView friendNameView;
		 
	} 

}
