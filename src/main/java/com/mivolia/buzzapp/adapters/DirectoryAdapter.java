/*
 * Binds directory entries to list rows inflated from one layout resource. Each row's child views
 * are cached in a Holder kept as the row's tag, so recycled rows skip the findViewById lookups.
 * Each bind fills the title, poster and date text, hands the entry's image to a shared image
 * loader, and tags the user button with the entry's user. When that button is clicked, it reads
 * the tag and opens the chat screen with that user as the "friend" extra.
 */
package com.mivolia.buzzapp.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivolia.buzzapp.ChatActivity;
import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.models.Directories;
import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.BuzzAppImageLoader;

import java.util.ArrayList;
import java.util.List;

public class DirectoryAdapter extends ArrayAdapter<Directories> {
	
	private List<Directories> list = new ArrayList<Directories>();
	private BuzzAppImageLoader iLoader;
	private LayoutInflater	inflater;
	private int resource;

	/**
	 * Rows are read from the list passed here, by position.
	 */
	public DirectoryAdapter(Context context, int resource, List<Directories> objects) {
		super(context, resource, objects);
		this.resource = resource;
		this.list = objects;
		this.inflater = LayoutInflater.from(context);
		
		// One loader serves every row of this adapter; it is given the no-image thumbnail as its
		// stub_id.
		iLoader = new BuzzAppImageLoader(getContext());
		iLoader.isSample = true;
		iLoader.stub_id = R.drawable.dir_noimage_thumb;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if(convertView == null) {
			convertView = inflater.inflate(resource, null);
			holder = new Holder();
			
			holder.imageView = (ImageView) convertView.findViewById(R.id.dir_imageView);
			holder.titleView = (TextView) convertView.findViewById(R.id.title);
			holder.packView = (TextView) convertView.findViewById(R.id.pack_view);
			// The pack view is hidden once when the row is inflated, yet its text is still
			// refreshed on every bind.
			holder.packView.setVisibility(View.GONE);
			holder.postByView = (TextView) convertView.findViewById(R.id.posted_by_view);
			holder.postedOnView = (TextView) convertView.findViewById(R.id.posted_on_view);
			
			holder.buzzUserView = convertView.findViewById(R.id.buzz_user);
			// The listener is attached only to newly inflated rows. It reads the user from the
			// button's tag, which is reset on every bind, so a recycled row always opens chat with
			// its current entry's user.
			holder.buzzUserView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Users user = (Users)v.getTag();
					Intent intent = new Intent(getContext(), ChatActivity.class);
					intent.putExtra("friend", user);
					getContext().startActivity(intent);
				}
			});
			
			convertView.setTag(holder);
		}
		else {
			holder = (Holder) convertView.getTag();
		}
		
		Directories dir = list.get(position);
		holder.titleView.setText(dir.title);
		holder.packView.setText("Subscription: "+dir.subPack.name);
		holder.postByView.setText("Posted by: "+dir.name);
		holder.postedOnView.setText("Posted on: "+dir.date);
		
		// Every entry goes through the loader with its single image value; there is no separate
		// fallback branch here.
		iLoader.DisplayImage(dir.images, holder.imageView);
		
		// A row whose entry is not a user gets a disabled button, but the tag is still set so a
		// previous row's user never lingers.
		if(dir.isUser) {
			holder.buzzUserView.setEnabled(true);
		}
		else {
			holder.buzzUserView.setEnabled(false);
		}
		holder.buzzUserView.setTag(dir.user);
		
		return convertView;
	}
	
	/**
	 * The view cache is stored as the tag of each inflated row and reused while that row is
	 * recycled.
	 */
	private class Holder {
		private ImageView imageView;
		private TextView  titleView;
		private TextView  packView;
		private TextView  postByView;
		private TextView  postedOnView;
		private View buzzUserView;
	}

}
