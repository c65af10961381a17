package com.mivolia.buzzapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mivolia.buzzapp.adapters.SlideMenuAdapter;
import com.mivolia.buzzapp.models.SlidePanel;
import com.mivolia.buzzapp.util.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu screen started by BuzzUtils.openNavigation for result 1111. A tapped row comes back as
 * "item_index", which the caller hands to Utility.openScreen.
 */
public class NavigationActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_navigation);
		setTitle(R.string.navigation_title);

		String[] titles = getResources().getStringArray(R.array.SLIDE_MENU_OPTION);
		List<SlidePanel> list = new ArrayList<SlidePanel>();
		for (String title : titles) {
			SlidePanel sp = new SlidePanel();
			sp.title = title;
			list.add(sp);
		}
		list.get(Utility.MENU_CHATS).hasCounter = true;
		list.get(Utility.MENU_CHATS).counter = BuzzApp.dbSource.getUnreadAllMsgCounter(userId);
		list.get(Utility.MENU_GROUPS).hasCounter = true;
		list.get(Utility.MENU_GROUPS).counter = BuzzApp.dbSource.getUnreadAllGroupMessageCount(userId);

		ListView listView = (ListView) findViewById(R.id.menu_list);
		listView.setAdapter(new SlideMenuAdapter(this, R.layout.slide_menu_item, list));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent data = new Intent();
				data.putExtra("item_index", position);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
