/*
 * Lists a group's users with add or remove buttons and changes membership through server calls.
 * getView picks which button shows from the admin id and each user's joinStatus. A click stores
 * the button and its tagged Users in clickedView and user, disables the button and sends a GET
 * through RequestApiController with this adapter as listener. onTaskCompleted then reads the JSON
 * reply, updates the user and the activity's member list and redraws, or hands the reply to the
 * activity. setGroupAdminID must be called before rows are drawn and setGroupID before any button
 * is clicked.
 */
package com.mivolia.buzzapp.adapters;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivolia.buzzapp.ManageGroupMemberActivity;
import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.BuzzAppImageLoader;
import com.mivolia.buzzapp.util.RequestApiController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GroupManageMemberListAdapter extends ArrayAdapter<Users> implements RequestApiController.AsyncTaskCompleteListener{
	
	private List<Users>	list=new ArrayList<Users>();
	private LayoutInflater inflater;
	private int resource;
	private BuzzAppImageLoader iLoader;
	private ManageGroupMemberActivity activity;
	private String adminID, groupID;
	/**
	 * Read once from the user_id preference, 0 when absent, and sent as Removed_By on removals.
	 */
	public int userId;
	private Users user;
	/**
	 * Hold the button and user of the latest request; the reply handlers read them, so they
	 * describe whichever button was clicked last.
	 */
	private View clickedView;
	/**
	 * Passed with each request and returned as requestID, which picks the branch in
	 * onTaskCompleted.
	 */
	private static final int REQUEST_ADD_MEMBER=1001,REQUEST_REMOVE_MEMBER=1002;

	public GroupManageMemberListAdapter(ManageGroupMemberActivity activity, int resource,
			List<Users> objects) {
		super(activity, resource,objects);
		this.activity=activity;
		this.inflater = LayoutInflater.from(activity);
		this.resource=resource;
		this.list=objects;
		this.iLoader = new BuzzAppImageLoader(activity);
	    this.iLoader.isSample=true;
	    
	    SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(activity);
		 userId=pref.getInt("user_id", 0);
	}
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if(convertView==null){
			convertView	= inflater.inflate(resource,null);	
			holder= new Holder();
			holder.nameView=(TextView) convertView.findViewById(R.id.name);	
			
			holder.addMemBtn=convertView.findViewById(R.id.add_member);
			holder.addMemBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onAddingMember(v);
				}
			});
			
			
			holder.removeMemBtn=convertView.findViewById(R.id.remove_member);
			holder.removeMemBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Removal is refused with a message while the activity counts a single member.
					if(activity.countMember()==1)
					{
						showMessage(activity.getString(R.string.at_least_one_member_required_for_groupchat));
					}
					else
						onRemovingMember(v);
				}
			});
			
			convertView.setTag(holder);
		}
		else{
			 holder=(Holder) convertView.getTag();	
		}
		
		 Users user=	list.get(position);	
		 String name=user.fullName;
		 if(name.equals(""))
			 name=user.username;
		 
		 		holder.nameView.setText(name);
		 		
		 		 // The admin's row hides both buttons; the id is compared as text, e.g. adminID
		 		 // "42" matches _ID 42.
		 		 if(adminID.equals(""+user._ID))
		 		 {
		 			 holder.addMemBtn.setVisibility(View.INVISIBLE);
		 			 holder.removeMemBtn.setVisibility(View.INVISIBLE);
		 		 }
		 		 else{
		 			 
		 			 // A joinStatus of "joined" in any case offers removal; any other value offers
		 			 // adding.
		 			 if(user.joinStatus.equalsIgnoreCase("joined"))
		 			 {
		 				 holder.addMemBtn.setVisibility(View.GONE);
		 				 holder.removeMemBtn.setVisibility(View.VISIBLE);
		 			 }
		 			 else
		 			 {
		 				 holder.addMemBtn.setVisibility(View.VISIBLE);
		 				 holder.removeMemBtn.setVisibility(View.GONE);
		 			 }
		 		 }
		 	
		 		 
		 		// Both tags are reset on every bind so recycled buttons act on the user now in
		 		// this row.
		 		holder.addMemBtn.setTag(user);
		 		holder.removeMemBtn.setTag(user);
     return convertView;
	}
	
	protected void onAddingMember(View v) {
		clickedView=v;
		user=(Users) v.getTag();
		// The button stays disabled until onTaskCompleted or onError enables it again.
		v.setEnabled(false);
	String url="http://api.example/apis/API2/api_add_group_member.php"+
			"?Group_ID="+groupID+"&User_ID="+user._ID;

			Map<String, String> map=new HashMap<String, String>();
			map.put("url", url);
			// The reply comes back to onTaskCompleted or onError with REQUEST_ADD_MEMBER as
			// requestID.
			new RequestApiController(activity, 
					map, true, REQUEST_ADD_MEMBER, "GET", 
					GroupManageMemberListAdapter.this); 
	}

	private void onRemovingMember(final View v) {	
	clickedView=v;
	user=(Users) v.getTag();
	v.setEnabled(false);
	String url="http://api.example/apis/API2/api_remove_group_member.php"+
			"?Group_ID="+groupID+"&User_ID="+user._ID+"&Removed_By="+userId+"&Remove_Listing=1";

			Map<String, String> map=new HashMap<String, String>();
			map.put("url", url);
			// The reply comes back with REQUEST_REMOVE_MEMBER as requestID.
			new RequestApiController(activity, 
					map, true, REQUEST_REMOVE_MEMBER, "GET", 
					GroupManageMemberListAdapter.this);
	}

	protected void showMessage(String string) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(string)
		.setPositiveButton(android.R.string.ok, null).create().show();
		
	}

	public void setGroupAdminID(String adminID) {
		this.adminID= adminID;
	}

	public void setGroupID(String groupID) {
		this.groupID= groupID;
	}

	@Override
	public void onTaskCompleted(String html, boolean status, int requestID) {
		// Enabled first so every path, including a failed JSON parse, leaves the button usable.
		clickedView.setEnabled(true);
		try {
	    	 JSONObject jObject = new JSONObject(html);
	    	 // Both known request ids return after handling an "ok" reply, so only other replies
	    	 // or ids reach showResponseMessage.
	    	 if(jObject.getString("status").equalsIgnoreCase("ok")){
	    		
	    		 switch (requestID) {
				case REQUEST_ADD_MEMBER:
					
					// The new join status and time come from the reply, so the redraw switches
					// this row's button.
					user.joinStatus=jObject.getString("Joining_Status");
		    		user.groupJoinDate=jObject.getString("Join_Date_Time");
		    		
		    		clickedView.setEnabled(true);
		    		activity.addMember(user);
		    		
		    		notifyDataSetChanged();
		    		
		    		showMessage("Member added successfully");
					return;


				case REQUEST_REMOVE_MEMBER:
					
					
					user.joinStatus=jObject.getString("Joining_Status");
		    		user.groupLeftDate=jObject.getString("Left_Date_Time");
		    		
		    		clickedView.setEnabled(true);
		    		activity.removeMember(user);
		    		
		    		notifyDataSetChanged();
		    		showMessage("Member removed successfully");
					
		    		return;
	    		 }
	    		 
	    	 }
	    	 activity.showResponseMessage(jObject);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	activity.showToast(e.getMessage());
	    }
		
	}

	@Override
	public void onError(Object error, boolean status, int requestID) {
		clickedView.setEnabled(true);
	}
	
	private class Holder{
		
		private TextView nameView;
		private View addMemBtn;
		private View removeMemBtn;
}
}
