/*
 * Tells the server that a chat media item was downloaded, using a GET with the chat message id and
 * storage location, and reports the media path back through the callback. doInBackground calls
 * HttpCalls.onGetExecute and parses request.contents with parseJson. parseJson stores Media_File
 * and Storage_Location in fields that onPostExecute then passes on. An empty result string signals
 * success, and any other string is a message for onUpdateStatusFail.
 */
package com.mivolia.buzzapp.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.listeners.OnUpdateDownloadStatusListener;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDownloadStatus extends AsyncTask<Void, Void, String> {

	private Context context;

	private String serverChatID;
	private OnUpdateDownloadStatusListener callback;
	private String storageType;
	private String path;
	private Object object;
	private static final String TAG = UpdateDownloadStatus.class.getSimpleName();
	public UpdateDownloadStatus(Context context,String serverChatID, String storageType, OnUpdateDownloadStatusListener callback, Object object) {
		this.context=context;
		this.serverChatID = serverChatID;
		this.storageType =storageType ;
		this.callback = callback;
		this.object = object;
	}

	
	@Override
	protected String doInBackground(Void... arg0) {
		// The id and storage type are concatenated into the query without URL encoding.
		String URL ="http://api.example/apis/API2/api_download_chat_media.php?Chat_Msg_ID="+serverChatID+"&Storage_Location="+storageType;
		HttpCalls request=new HttpCalls();
		String res;
		// Each checked failure becomes a localized message string that reaches onUpdateStatusFail;
		// runtime exceptions are not caught here.
		try {
			request.onGetExecute(URL);
			res=parseJson(request.contents);
		} catch (JSONException e) {
			e.printStackTrace();
			res=context.getString(R.string.json_parsing_error);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			res=context.getString(R.string.clientprotocol_error);
		} catch (IOException e) {
			e.printStackTrace();
			res=context.getString(R.string.io_error);
		}
		return res;
	}
	@Override
	protected void onPostExecute(String result) {

			super.onPostExecute(result);

			// an empty result means the server answered "ok"
			if(result != null && result.isEmpty()){
				// Here path and storageType hold the values parseJson read from the reply, not the
				// storage type given to the constructor.
				callback.onUpdateStatusSuccess(serverChatID,path,storageType,object);
			}
			else if(result == null){
				callback.onUpdateStatusFail("Something happen wrong");
			}
			else{
				callback.onUpdateStatusFail(result);
			}	
		
	}
	/**
	 * here we parse the response which is in json format
	 * 
	 * @param contents
	 *            is the response from parser class in string format
	 * @return it returns the status that the call has been done successfully or not
	 * @throws JSONException
	 */
	private String parseJson(String contents) throws JSONException {
		
		Log.e(TAG, "resp "+contents);
		JSONObject obj=null;
		obj=new JSONObject(contents);
		
		// A missing "status" key throws JSONException, which becomes json_parsing_error. A
		// non-"ok" status without a message yields "Invalid response".
		if((obj.getString("status")).equalsIgnoreCase("ok")){
				path=obj.getString("Media_File");
				// This overwrites the storage type passed to the constructor with the server's
				// value.
				storageType=obj.getString("Storage_Location");
				return "";
		}
		else {
			
			if(obj.has("message")){
				return obj.getString("message");
			}
		}
		return "Invalid response";
	}
}
