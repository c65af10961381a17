package com.mivolia.buzzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class NavigationActivityTest extends AppTest {

	/** Opens the menu from the screen's slide_menu_btn, taps a row and returns what the screen opened. */
	private static Intent choose(Activity from, int index, Class<? extends Activity> expected) {
		from.getActionBar().getCustomView().findViewById(R.id.slide_menu_btn).performClick();
		ShadowActivity.IntentForResult menu = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(NavigationActivity.class.getName(), menu.intent.getComponent().getClassName());
		assertEquals(1111, menu.requestCode);
		NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class, menu.intent).setup().get();
		shadowOf((ListView) nav.findViewById(R.id.menu_list)).performItemClick(index);
		shadowOf(from).receiveResult(menu.intent, shadowOf(nav).getResultCode(), shadowOf(nav).getResultIntent());
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void menuOpensEachSectionAndExitClosesTheApp() {
		Users user = new Users();
		user._ID = 11;
		user.isVerified = true;
		Utility.storeLoginDetails(user, pref());
		Activity chats = Robolectric.setupActivity(ChatListActivity.class);
		Intent groups = choose(chats, Utility.MENU_GROUPS, GroupRecentChatActivity.class);
		Activity groupScreen = Robolectric.buildActivity(GroupRecentChatActivity.class, groups).setup().get();
		choose(groupScreen, Utility.MENU_CHATS, ChatListActivity.class);

		Intent exit = choose(groupScreen, Utility.MENU_EXIT, ExitActivity.class);
		assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertTrue(Robolectric.buildActivity(ExitActivity.class, exit).setup().get().isFinishing());
	}
}
