/*
 * Fills rows or grid cells with photo thumbnails, one ImageView per Photo, loading them through
 * BuzzAppImageLoader and reusing views through a Holder stored in each view's tag.
 */
package com.mivolia.buzzapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.models.Photo;
import com.mivolia.buzzapp.util.BuzzAppImageLoader;

import java.util.List;

public class PhotosAdapter extends ArrayAdapter<Photo> {
	
	private  BuzzAppImageLoader iLoader;
	private List<Photo> list;
	private LayoutInflater inflater;
	private int resource;

	public PhotosAdapter(Context context, int resource,
			List<Photo> objects) {
		super(context, resource,objects);
		this.list=objects;
		this.resource=resource;
		this.inflater=LayoutInflater.from(context);
		
		 this.iLoader = new BuzzAppImageLoader(context);
	     this.iLoader.isSample=true;
	     // Gives the loader album_thumb as its stub_id.
	     this.iLoader.stub_id=R.drawable.album_thumb;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder  holder;
		if(convertView==null){
			convertView	= inflater.inflate(resource,null);	
			holder= new Holder();
			holder.imageView=(ImageView) convertView.findViewById(R.id.imageView);
			convertView.setTag(holder);
		}
		
		else
			holder=(Holder) convertView.getTag();
		
		Photo p=list.get(position);
		// An empty imageThumbPath shows the ic_launcher drawable without starting a load; any
		// other path goes to the loader.
		if(p.imageThumbPath.isEmpty())
			holder.imageView.setImageResource(R.drawable.ic_launcher);
		else
			iLoader.DisplayImage(p.imageThumbPath,holder.imageView);
		return convertView;
	}
    private class Holder{
       	ImageView imageView;
    }
}
