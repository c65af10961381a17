/*
 * Binds group chats to rows that show the group name and an unread-message counter, reusing row
 * views through a Holder stored in each view's tag.
 */
package com.mivolia.buzzapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.models.GroupDetails;

import java.util.ArrayList;
import java.util.List;

public class GroupChatListAdapter extends ArrayAdapter<GroupDetails> {

	private List<GroupDetails> list=new ArrayList<GroupDetails>();
	private LayoutInflater inflater;
	private int resource;
	
	 

	public GroupChatListAdapter(Context context, int resource,List<GroupDetails> objects) {
		super(context,resource,objects);
		 inflater = LayoutInflater.from(context);
		this.resource=resource;
		this.list=objects;
	   
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if(convertView==null){
			convertView	= inflater.inflate(resource,null);	
			holder= new Holder();
		       holder.nameView=(TextView) convertView.findViewById(R.id.textView);
		      holder.counterView= (TextView) convertView.findViewById(R.id.conversations_row_message_count);
			convertView.setTag(holder);
		}
		else{
			 holder=(Holder) convertView.getTag();	
		}
		
		 GroupDetails gc=list.get(position);
		 holder.nameView.setText(gc.name); 
		 // The counter shows only for a positive count, e.g. 3 shows "3"; zero or less hides it
		 // with INVISIBLE, which still keeps its space in the layout.
		 if(gc.TotalUnreadMSGOfGroup>0){
			 holder.counterView.setVisibility(View.VISIBLE);
			 holder.counterView.setText(""+gc.TotalUnreadMSGOfGroup); 
		 }
		 else
			 holder.counterView.setVisibility(View.INVISIBLE); 
		 
         return convertView;
	}
	
	private class Holder{		 	 
		TextView nameView;
		TextView counterView;
	}
}
