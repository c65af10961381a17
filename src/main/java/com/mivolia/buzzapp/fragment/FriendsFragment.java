/*
 * Lists the user's friends so that chat messages passed in under "ForwardList" can be forwarded to
 * one of them. onCreateView reads those messages from the arguments, wires the list and starts an
 * AsyncTask that fetches the friends. The task collects users in a temporary list and appends them
 * to the adapter's backing list on the UI thread. Tapping a friend opens ChatActivity with that
 * friend and the messages, then finishes the hosting activity.
 */
package com.mivolia.buzzapp.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivolia.buzzapp.ChatActivity;
import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.models.SingleChat;
import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.BuzzAppImageLoader;
import com.mivolia.buzzapp.util.BuzzUtils;
import com.mivolia.buzzapp.util.HttpCalls;
import com.mivolia.buzzapp.util.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsFragment extends Fragment  {

	private MyAdapter adapter;
	private ListView listView;
	private ProgressBar pBar;
	private SharedPreferences pref;
	private Resources res;
	private TextView txtEmptyView;
	private List<Users> list = new ArrayList<Users>();
	/**
	 * Messages to forward, taken unchanged from the fragment arguments and handed on to
	 * ChatActivity.
	 */
	ArrayList<SingleChat> chatlist;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_all_forword_tab, null);
		// The fragment must be created with an arguments Bundle, or getArguments() returns null
		// and this line throws. Bundle.getSerializable returns null when the "ForwardList" key is
		// absent.
		chatlist=(ArrayList<SingleChat>) getArguments().getSerializable("ForwardList");
		pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		res = getResources();
		pBar = (ProgressBar)view.findViewById(R.id.progress);
		
		txtEmptyView = (TextView)view.findViewById(R.id.empty_msg_view);
		txtEmptyView.setTextColor(Color.BLACK);
		txtEmptyView.setVisibility(View.GONE);
		
		listView = (ListView)view.findViewById(R.id.usersList);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(getActivity(), ChatActivity.class);
				// The position indexes list directly, which is the same list the adapter shows, so
				// rows and friends stay aligned.
				intent.putExtra("friend", list.get(position));
				intent.putExtra("forward", chatlist);
				startActivity(intent);
				// Finishing the host removes the picker from the back stack, so leaving the chat
				// does not return here.
				getActivity().finish();
			}
		});
		adapter = new MyAdapter(getActivity(), R.layout.userfriends_list_item, list);
		listView.setAdapter(adapter);
		// A fetch runs every time the view is created, and onPreExecute clears the previous
		// results first.
		onLoadingList();
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The saved language is reapplied on every resume, in case it changed while another screen
		// was open.
		Utility.setLanguage(res, pref);
	}
	
	private void onLoadingList(){
		new AsyncTask<Void, Void, String>(){
			List<Users> _list = new ArrayList<Users>();

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				list.clear();
				if(adapter != null)
					adapter.notifyDataSetChanged();
				_list = new ArrayList<Users>();
				pBar.setVisibility(View.VISIBLE);
			}

			@Override
			protected String doInBackground(Void... params) {
				String result = "";
				String url = "http://social.example/apis/API2/api_list_fri_req_acc.php?User_ID=" + pref.getInt("user_id", 0);
				HttpCalls request = new HttpCalls();

				try{
					request.onGetExecute(url);
					String content = request.contents;
					result = extractJson(content);
				}catch (JSONException e) {
					e.printStackTrace();
					result = getString(R.string.json_parsing_error);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					result = getString(R.string.clientprotocol_error);
				} catch (IOException e) {
					e.printStackTrace();
					result = getString(R.string.io_error);
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				pBar.setVisibility(View.GONE);
				// Friends found are appended and shown. Otherwise an empty result means the status
				// was "ok" with no users and gives the no-friends toast, and any other string is
				// an error message shown as is.
				if(_list.size() > 0){
					for(Users users : _list)
						list.add(users);
					adapter.notifyDataSetChanged();
				}else{
					if(result != null){
						if(result.equals("")){
							Toast.makeText(getActivity(), R.string.no_friends_found, Toast.LENGTH_LONG).show();
						}else{
							Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
						}
					}else{
						Toast.makeText(getActivity(), R.string.something_goes_wrong, Toast.LENGTH_LONG).show();
					}
				}
			}

			// Parses each entry of "users" with BuzzUtils.jsonToUser. When the status is not "ok",
			// it returns the server's "message" if present, else a generic invalid-response text,
			// and that text is then toasted.
			private String extractJson(String contents) throws JSONException{
				JSONObject json = new JSONObject(contents);
				if(json.getString("status").equalsIgnoreCase("ok")){
					JSONObject jobj;
					JSONArray jarr = json.getJSONArray("users");
					for(int i=0; i<jarr.length(); i++){
						jobj = jarr.getJSONObject(i);
						Users users = BuzzUtils.jsonToUser(jobj);
						_list.add(users);
					}
					return "";
				}else{
					String _msg = getString(R.string.invalid_response_from_server);
					if(json.has("message"))
						_msg = json.getString("message");
					return _msg;
				}
			}

		}.execute();
	}
	
	/**
	 * Renders each friend as a picture, a name and a status. The request and unfriend buttons,
	 * which also exist in the item layout, are always hidden here.
	 */
	private class MyAdapter extends ArrayAdapter<Users>{
		private BuzzAppImageLoader iLoader;
		private LayoutInflater inflater;
		private int resource;
		
		public MyAdapter(Context context, int resource, List<Users> objects) {
			super(context, resource, objects);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.resource = resource;
			iLoader = new BuzzAppImageLoader(context);
			iLoader.isSample = true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// A new row is inflated only when none is recycled, and its child views are cached in
			// a Holder stored as the row's tag.
			if(convertView == null){
				convertView = inflater.inflate(resource, null);
				holder = new Holder();
				holder.imageView = (ImageView)convertView.findViewById(R.id.profile_pic);
				holder.nameView = (TextView)convertView.findViewById(R.id.name);
				holder.statusView = (TextView)convertView.findViewById(R.id.status);
				holder.acceptBtn = (TextView)convertView.findViewById(R.id.accept_btn);
				holder.declineBtn = (TextView)convertView.findViewById(R.id.decline_btn);
				holder.cancelBtn = (TextView)convertView.findViewById(R.id.cancel_btn);
				holder.btnUnfriend = convertView.findViewById(R.id.btnUnfriend);
				convertView.setTag(holder);
			}else{
				holder = (Holder)convertView.getTag();
			}
			String name = list.get(position).fullName;
			// An empty full name falls back to the username; fullName must not be null or this
			// comparison throws.
			if(name.equals("")){
				name = list.get(position).username;
			}
			holder.nameView.setText(name);
			String status = list.get(position).status;
			holder.statusView.setText(status);
			// Every visibility is set on each bind, because a recycled row may come from a layout
			// state left by an earlier bind.
			holder.statusView.setVisibility(View.VISIBLE);
			holder.acceptBtn.setVisibility(View.GONE);
			holder.declineBtn.setVisibility(View.GONE);
			holder.cancelBtn.setVisibility(View.GONE);
			holder.btnUnfriend.setVisibility(View.GONE);
			// All rows share one image loader, created in the constructor.
			iLoader.DisplayImage(list.get(position).imagePath, holder.imageView);
			return convertView;
		}
		
		
		
		/**
		 * Caches a row's child views, so findViewById runs once per inflated row and not on every
		 * bind.
		 */
		private class Holder{
			private ImageView imageView;
			private TextView nameView, statusView, acceptBtn, declineBtn, cancelBtn;
			private View btnUnfriend;
		}
	}

}
