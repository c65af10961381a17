/*
 * Handles incoming call broadcasts that carry a sender id, a video flag, an Ip and a Port. A
 * sender already in the local database is handled at once. Otherwise AddUserTask posts a lookup in
 * the background, stores the first user returned, and continues on the main thread with that
 * user's new local id. startActivity then does one of three things: it signals busy through any
 * live call screen while BuzzApp.isBusy is set, opens the receive screen when Status is "start",
 * or closes it when Status is "Missed".
 */
package com.mivolia.buzzapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.mivolia.buzzapp.database.DBSource;
import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.BuzzUtils;
import com.mivolia.buzzapp.util.RequestApiController;

import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallReceiver extends BroadcastReceiver {
	private SharedPreferences pref;
	private int userId;
	@Override
	public void onReceive(final Context context, Intent intent) {
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Read again on every broadcast; it is sent as User_ID in the lookup request.
		userId = pref.getInt("user_id", 0);
		
		String senderID = intent.getStringExtra("Sender_id");
		boolean isVideoCalling = intent.getBooleanExtra("isVideoCalling", false);
		final String Ip= intent.getStringExtra("Ip");
		final String Port= intent.getStringExtra("Port");
        if (BuzzApp.dbSource == null) {
 			BuzzApp.dbSource = DBSource.open(context);
 		}
        // An unknown sender needs network and database work, so it goes to an AsyncTask instead of
        // the broadcast thread.
        if(!BuzzApp.dbSource.hasUser(senderID)){
        	try {
    			new AddUserTask(context, intent, senderID, isVideoCalling, Ip, Port).execute();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        } else {
        	startActivity(context, intent, senderID, isVideoCalling, Ip, Port);
        }
	}
	private void startActivity(Context context, Intent intent, String senderID, boolean isVideoCalling, String Ip, String Port) {
		if (isVideoCalling) {
			// Both the outgoing and the incoming screen are asked to send busy; either instance
			// may be null.
			if (BuzzApp.isBusy) {
				MakeVideoCallActivity mca = MakeVideoCallActivity.getInstance();
				if(mca!=null){
					mca.sendBusy(senderID+"");
				}
				ReceiveVideoCallActivity rca = ReceiveVideoCallActivity.getInstance();
				if(rca!=null){
					rca.sendBusy(senderID+"");
				}
			} else {
				// A Status other than "start" or "Missed" does nothing here.
				if(BuzzApp.dbSource.hasUser(senderID)&&intent.getStringExtra("Status").equalsIgnoreCase("start")){
					Users u = BuzzApp.dbSource.getUserByID(senderID);
					Intent i = new Intent(context, ReceiveVideoCallActivity.class);
					// NEW_TASK is needed because the activity is started from a receiver's
					// context, not from an activity.
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("friend", u);
					context.startActivity(i);
				} else if (intent.getStringExtra("Status").equalsIgnoreCase("Missed")) {
					ReceiveVideoCallActivity	rca = ReceiveVideoCallActivity.getInstance();
					if(rca!=null){
						rca.closeScreen();
					}
				}
			}
		} else {
			if (BuzzApp.isBusy) {
				MakeCallActivity mca = MakeCallActivity.getInstance();
				if(mca!=null){
					mca.sendBusy(senderID+"");
				}
				ReceiveCallActivity rca = ReceiveCallActivity.getInstance();
				if(rca!=null){
					rca.sendBusy(senderID+"");
				}
			} else {
				if(BuzzApp.dbSource.hasUser(senderID)&&intent.getStringExtra("Status").equalsIgnoreCase("start")){
					Users u = BuzzApp.dbSource.getUserByID(senderID);
					Intent i = new Intent(context, ReceiveCallActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("friend", u);
					// Only voice calls pass Ip and Port on to the receive screen.
					i.putExtra("Ip", Ip);
					i.putExtra("Port", Port);
					context.startActivity(i);
				} else if (intent.getStringExtra("Status").equalsIgnoreCase("Missed")) {
					ReceiveCallActivity	rca = ReceiveCallActivity.getInstance();
					if(rca!=null){
						rca.closeScreen();
					}
				}
			}
		}
	}
	/**
	 * Inner class, so the lookup reads the receiver's userId field. The result is kept in user for
	 * onPostExecute.
	 */
	private class AddUserTask extends AsyncTask<Void, Void, Void> {
		Users user;
		Context context;
		Intent intent;
		String senderId;
		boolean isVideoCalling;
		String Ip, Port;
		AddUserTask(Context context, Intent intent, String senderId, boolean isVideoCalling, String Ip, String Port){
			this.context = context;
			this.intent = intent;
			this.senderId = senderId;
			this.isVideoCalling = isVideoCalling;
			this.Ip = Ip;
			this.Port = Port;
		}
		@Override
		protected Void doInBackground(Void... params) {
			// Exceptions are only logged, so user stays null and the call is dropped.
			try {
				onAddNewUser();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// user is null when the request fails, the status is not "ok", or the list is empty.
			if (user != null) {
				startActivity(context, intent, user._ID+"", isVideoCalling, Ip, Port);
			}
		}
		private void onAddNewUser() throws Exception {
			Map<String, String> map = new HashMap<String, String>();
			map.put("url", "http://buzzapp.example/apis/API2/api_list_user.php");
			map.put("User_ID", userId+"");
			map.put("Receiver_User_ID", senderId);
			URL url = new URL(map.get("url"));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			String postParameters = RequestApiController.createQueryStringForParameters(map);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST"); 
			// The fixed length comes from the encoded parameter bytes and must match what the
			// PrintWriter writes.
			conn.setFixedLengthStreamingMode(postParameters.getBytes().length);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			PrintWriter out = new PrintWriter(conn.getOutputStream());
			out.print(postParameters);
			out.close();
			int response = conn.getResponseCode();
			if(response!=HttpURLConnection.HTTP_OK){
				// The error body is read and thrown away; user stays null.
				RequestApiController.getContent(conn.getErrorStream());
			}else{
				String s=RequestApiController.getContent(conn.getInputStream());
				JSONObject resjson = new JSONObject(s);
				if (resjson.getString("status").equalsIgnoreCase("ok")) {
					JSONArray jar = resjson.getJSONArray("users");
					if (jar.length() > 0) {
						// Only the first returned user is used. The stored copy's id becomes the
						// id passed to startActivity.
						user = BuzzUtils.jsonToUser(jar.getJSONObject(0));
						user._ID = (int) BuzzApp.dbSource.addUser(user);
					}
				}
			}
		}
	}
}
