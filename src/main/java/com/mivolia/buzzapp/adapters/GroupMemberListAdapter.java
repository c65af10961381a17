/*
 * Shows a group's members with picture, name, availability and join status, marking the current
 * user and the group admin. setMyID must be called before the first getView, because every bind
 * compares each user against myID. adminID starts empty, so no row shows the admin label until
 * setGroupAdminID supplies an id.
 */
package com.mivolia.buzzapp.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.BuzzAppImageLoader;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberListAdapter extends ArrayAdapter<Users> {
	
	private List<Users>	list=new ArrayList<Users>();
	private LayoutInflater inflater;
	private int resource;
	private BuzzAppImageLoader iLoader;
	private String adminID="",myID;
	

	public GroupMemberListAdapter(Context context, int resource,
			List<Users> objects) {
		super(context, resource,objects);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.resource=resource;
		this.list=objects;
		this.iLoader = new BuzzAppImageLoader(context);
	    this.iLoader.isSample=true;
	}
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if(convertView==null){
			convertView	= inflater.inflate(resource,null);	
			holder= new Holder();
			holder.imageView=(ImageView) convertView.findViewById(R.id.profile_pic);
			holder.nameView=(TextView) convertView.findViewById(R.id.name);	
			holder.joinStatusView=(TextView) convertView.findViewById(R.id.join_status);	
			holder.availableView=(TextView)convertView.findViewById(R.id.available_status);
			holder.adminLblView=(TextView) convertView.findViewById(R.id.group_admin_view);
			convertView.setTag(holder);
		}
		 
		 Users user=	list.get(position);	
		 holder=(Holder) convertView.getTag();	
		 String name=user.fullName;
		 // The current user is shown as "You" on light grey and others on white; both colours are
		 // set because rows are reused.
		 if(myID.equals(""+user._ID))
		 {
		   name="You";
		   convertView.setBackgroundColor(Color.LTGRAY);
		 }
		 else
		 {
			 name=user.fullName;
			 convertView.setBackgroundColor(Color.WHITE);
		 }
		 
		 // Only other users can reach this fallback, since "You" is never empty.
		 if(name.equals(""))
			 name=user.username;
		 
		 		holder.nameView.setText(name);
		 		holder.availableView.setText(user.availStatus);
		 		holder.joinStatusView.setText(user.joinStatus);
		 		// An empty imagePath shows the default profile drawable instead of starting a
		 		// load.
		 		if (user.imagePath.equals(""))
					holder.imageView
							.setImageResource(R.drawable.default_profile_pic);

				else {
					iLoader.DisplayImage(user.imagePath, holder.imageView);
				}
		 		
		 		 // The admin label shows only on the row whose id text equals adminID.
		 		 if(adminID.equals(""+user._ID))
		 		 {
		 			 holder.adminLblView.setVisibility(View.VISIBLE);
		 		 }
		 		 else{
		 			 
		 			holder.adminLblView.setVisibility(View.GONE);
		 		 }
     return convertView;
	}

	public void setGroupAdminID(String adminID) {
		this.adminID= adminID;
	}
	
	public void setMyID(String myID) {
		this.myID= myID;
	}
	
	private class Holder{
		
		private TextView nameView;
		private ImageView imageView;
		private TextView adminLblView;
		private TextView availableView;
		private TextView joinStatusView;
}
}
