/*
 * Signs in as a user, walks the menu from the chat list to the group screen and back to chats,
 * then takes the exit entry. It checks that the exit intent clears the task and that the exit
 * screen is finishing as soon as it is set up.
 */
package com.mivolia.buzzapp;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.mivolia.buzzapp.util.Utility;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NavigationActivityTest extends AppTest {

	@Test
	public void menuOpensEachSectionAndExitClosesTheApp() {
		signInAs(11);
		Activity chats = Robolectric.setupActivity(ChatListActivity.class);
		Intent groups = openFromMenu(chats, Utility.MENU_GROUPS, GroupRecentChatActivity.class);
		Activity groupScreen = Robolectric.buildActivity(GroupRecentChatActivity.class, groups).setup().get();
		openFromMenu(groupScreen, Utility.MENU_CHATS, ChatListActivity.class);

		Intent exit = openFromMenu(groupScreen, Utility.MENU_EXIT, ExitActivity.class);
		assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertTrue(Robolectric.buildActivity(ExitActivity.class, exit).setup().get().isFinishing());
	}
}
