/*
 * Binds AdsBanner items to rows that each show a single banner image, using one image loader
 * shared by every row.
 */
package com.mivolia.buzzapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.models.AdsBanner;
import com.mivolia.buzzapp.util.BuzzAppImageLoader;

import java.util.List;

public class AdsBannerListAdapter extends ArrayAdapter<AdsBanner> {
	private List<AdsBanner> list;
	private LayoutInflater inflater;
	private int resource;
	private BuzzAppImageLoader iLoader;
	public AdsBannerListAdapter(Context context, int resource, List<AdsBanner> objects) {
		super(context, resource, objects);
		this.list = objects;
		this.resource = resource;
		this.inflater = LayoutInflater.from(context);
		
		iLoader = new BuzzAppImageLoader(context);
		// isSample and stub_id are set once here and apply to every image this adapter loads;
		// album_thumb is the stub image.
		iLoader.isSample = true;
		iLoader.stub_id = R.drawable.album_thumb;
		
	}
 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
    
		// A holder is made only when a row is inflated; recycled rows reuse the holder stored in
		// their tag.
		if (convertView == null) {
			convertView = inflater.inflate(resource, null); 
			Holder holder = new Holder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
			
			convertView.setTag(holder);
		}
		Holder holder = (Holder) convertView.getTag();
		
	 
		
		iLoader.DisplayImage(list.get(position).bannerImage, holder.imageView);
		return convertView;
	}
	private class Holder {
		ImageView imageView;
	}
		

}
