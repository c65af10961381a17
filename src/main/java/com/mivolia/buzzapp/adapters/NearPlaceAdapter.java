/*
 * Binds place results to rows with an icon thumbnail, a name title and a vicinity subtitle,
 * loading icons through BuzzAppImageLoader and reusing row views through a Holder stored in each
 * view's tag.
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
import com.mivolia.buzzapp.models.PlaceDetails;
import com.mivolia.buzzapp.util.BuzzAppImageLoader;

import java.util.ArrayList;
import java.util.List;

public class NearPlaceAdapter extends ArrayAdapter<PlaceDetails> {

	private List<PlaceDetails> list=new ArrayList<PlaceDetails>();
	private LayoutInflater inflater;
	private int resource;
	private BuzzAppImageLoader iLoader;
	
	public NearPlaceAdapter(Context context, int resource,
			List<PlaceDetails> objects) {
		super(context, resource,objects);
		this.list=objects;
		this.resource=resource;
		inflater=LayoutInflater.from(context);
		 this.iLoader = new BuzzAppImageLoader(getContext());
	     this.iLoader.isSample=true;
	     // Gives the loader album_thumb as its stub_id, in addition to turning on isSample as the
	     // other adapters here do.
	     this.iLoader.stub_id=R.drawable.album_thumb;

	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;

		if (convertView == null) {
			convertView = inflater.inflate(resource, null);
			holder = new Holder();
			holder.txtTitle=(TextView) convertView.findViewById(R.id.textView);
			holder.txtSubtitle = (TextView) convertView.findViewById(R.id.textView2);
			holder.imgThumb=(ImageView)convertView.findViewById(R.id.thumb);
		 
			convertView.setTag(holder);
		} else
			holder = (Holder) convertView.getTag();

		// Every bind passes the row's icon to the loader, so a reused ImageView is pointed at the
		// new row's image.
		iLoader.DisplayImage(list.get(position).icon,holder.imgThumb);
		holder.txtTitle.setText(list.get(position).name);
		holder.txtSubtitle.setText(list.get(position).vicinity);
		
		 return convertView;
	}
	 private class Holder{
				private TextView txtTitle;
				private ImageView imgThumb;
				private TextView txtSubtitle;	
		    }
}
