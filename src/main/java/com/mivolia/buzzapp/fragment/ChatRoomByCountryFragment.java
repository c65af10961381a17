/*
 * Lists the chat-room categories of one country and opens a chat room for the category tapped.
 * getInstance stores the Countries object in the arguments, and onCreateView reads it back, sets
 * up the list and immediately calls getList. getList hands a GET request to RequestApiController
 * with this fragment as listener. onTaskCompleted parses the response array into the adapter's
 * list and refreshes it.
 */
package com.mivolia.buzzapp.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mivolia.buzzapp.ChatRoomActivity;
import com.mivolia.buzzapp.R;
import com.mivolia.buzzapp.adapters.CategoryCountriesListAdapter;
import com.mivolia.buzzapp.models.ChatRoomCategories;
import com.mivolia.buzzapp.models.Countries;
import com.mivolia.buzzapp.util.RequestApiController;
import com.mivolia.buzzapp.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatRoomByCountryFragment extends Fragment implements RequestApiController.AsyncTaskCompleteListener {

	private Countries c;
	private CategoryCountriesListAdapter adapter;
	private List<ChatRoomCategories> list = new ArrayList<ChatRoomCategories>();

	private static final int REQUEST_LOAD_LIST = 1001;

	private SharedPreferences pref;
	
	/**
	 * Use this factory rather than the constructor, because onCreateView reads the "country"
	 * argument and getArguments() would be null without it.
	 */
	public static ChatRoomByCountryFragment getInstance(Countries c) {
		ChatRoomByCountryFragment f = new ChatRoomByCountryFragment();
		Bundle args = new Bundle();
		args.putSerializable("country", c);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		c= (Countries) getArguments().getSerializable("country");
		pref = PreferenceManager.getDefaultSharedPreferences(getActivity()); 

		View rootView = inflater.inflate(R.layout.listview, null);

		ListView listView = (ListView) rootView.findViewById(R.id.usersList);
		adapter = new CategoryCountriesListAdapter(getActivity(), R.layout.simple_list_item1, list);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), ChatRoomActivity.class);
				// The chat room receives both the country and the tapped category as extras.
				intent.putExtra("country", c);
				intent.putExtra("chat_room", list.get(position));
				startActivity(intent);
			}
		});

		getList();

		return rootView;
	}

	private void getList() {
		String url = "http://api.example/apis/API2/" + "api_list_crcategory_by_country.php?" + "User_ID="
				+ pref.getInt("user_id", 0) + "&Country_ID="+c.ID;
		Map<String, String> myMap = new HashMap<String, String>();
		myMap.put("url", url);

		// REQUEST_LOAD_LIST marks this request; the response arrives in onTaskCompleted or onError
		// with that code.
		new RequestApiController(getActivity(), myMap, true, REQUEST_LOAD_LIST,"GET", this);
	}

	@Override
	public void onTaskCompleted(String taskResponse, boolean isListEmpty, int requestCode) {
		try {
			// The response must be a bare JSON array. Each object needs CRCatUserCnt,
			// CR_Category_ID and Title, and a missing key throws JSONException.
			JSONArray jArr = new JSONArray(taskResponse);
			// Cleared only after the array has parsed, so a response that is not an array leaves
			// the previous rows in place.
			list.clear();
			for (int i = 0; i < jArr.length(); i++) {
				JSONObject json = jArr.getJSONObject(i);
				ChatRoomCategories crc = new ChatRoomCategories();
				crc.countJoinUser = json.getString("CRCatUserCnt");
				crc._ID = json.getString("CR_Category_ID");
				crc.title = json.getString("Title");
				list.add(crc);
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
			// Any parsing failure is shown to the user as a warning dialog with the exception
			// message.
			Utility.showWarningDialog(getActivity(), e.getMessage());
		}

	}

	@Override
	public void onError(Object error, boolean isListEmpty, int requestCode) {

	}

}
