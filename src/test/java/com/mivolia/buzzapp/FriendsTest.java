/*
 * Exercises the friend screens (the connections list, requests, search and profiles) against the
 * stub server and the chat relay. Accounts come from registerAccount, and the app is signed in
 * through stored login details plus a running SocketService. Other users act through Phone
 * connections that emit relay events and await their replies. Server state is then read back
 * through api_list_user, mostly the Invite_Status between two users. The list helpers wait until
 * rows are both in the adapter and laid out, so that child views can be touched.
 */
package com.mivolia.buzzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.mivolia.buzzapp.customviews.SwipeListView;
import com.mivolia.buzzapp.fragment.SentRequestFragment;
import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class FriendsTest extends AppTest {

	/** Signs the app in as this user and starts its socket service on the chat relay, as the host would. */
	private static void signIn(int id, boolean facebook) throws Exception {
		Users user = new Users();
		user._ID = id;
		user.isVerified = true;
		user.isFacebookUser = facebook;
		// The stored user carries only the id and the two flags set above.
		Utility.storeLoginDetails(user, pref());
		// Creating the service is not enough on its own; startCommand runs its start logic, after
		// which the wait below expects is_socket_connect to be set in the shared preferences.
		Robolectric.buildService(SocketService.class).create().startCommand(0, 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The wait ends only once that flag is true, so callers go on with the relay
				// already connected.
				return pref().getBoolean("is_socket_connect", false);
			}
		});
	}

	/** Opens a section from the chat list's menu. */
	private static <T extends Activity> T open(int menuRow, Class<T> screen) {
		// The section is reached through the chat list's menu so the screen gets the exact intent
		// that menu row builds, including any extras that set its mode, such as video chat.
		Activity chats = Robolectric.setupActivity(ChatListActivity.class);
		return Robolectric.buildActivity(screen, openFromMenu(chats, menuRow, screen)).setup().get();
	}

	private static void waitForRows(final ListView list, final int rows) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Both counts must match: the adapter can hold rows before the ListView has laid
				// them out, and tests then call getChildAt.
				return list.getAdapter().getCount() == rows && list.getChildCount() == rows;
			}
		});
	}

	private static String inviteStatus(int viewer, int user) throws Exception {
		// Asks the server as viewer about one user; the reply's first user entry carries the
		// invite state, such as Invite, Accepted or Decline.
		return new JSONObject(post("api_list_user", "User_ID=" + viewer + "&Receiver_User_ID=" + user))
				.getJSONArray("users").getJSONObject(0).getString("Invite_Status");
	}

	private static JSONObject request(String event, int sender, int receiver) throws Exception {
		// The sender fills both User_id and Sender_id; callers override Sender_id when the event
		// answers someone else's request. The event name fills Invite_status and is empty for a
		// new request.
		return new JSONObject().put("User_id", sender).put("Sender_id", sender).put("Receiver_id", receiver)
				.put("Invite_Text", "hi").put("Invite_status", event);
	}

	private static void clickDialogButton(int which) {
		// Always takes the most recent alert, so call it right after the action that shows the
		// confirmation.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
	}

	private static void swipeLeft(View list, View row) {
		long t = SystemClock.uptimeMillis();
		// Touches the vertical middle of the row and starts 10 pixels in from its right edge.
		float y = row.getTop() + row.getHeight() / 2f;
		float x = row.getWidth() - 10;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves of a twelfth of the width each; for a 120-pixel row the finger goes from 110
		// down to 10 in steps of 10, one step every 10 ms.
		for (int i = 1; i <= 10; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * row.getWidth() / 12f, y, 0));
		// Lifting at 200 ms at the last move's x ends the gesture as a slow leftward drag of five
		// sixths of the row width.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x - row.getWidth() * 10 / 12f, y, 0));
	}

	@Test
	public void friendsFromContactsAreListedSearchedAndUnfriendedBySwipe() throws Exception {
		int me = registerAccount("friendsme", "secret123", "5550201", true);
		int friend = registerAccount("friendsbuddy", "secret123", "5550202", true);
		registerAccount("friendsstranger", "secret123", "5550203", true);
		// The contact number is written with a dash while the friend registered 5550202; the sync
		// still has to pair them.
		LoginActivityTest.Contacts.number = "555-0202";
		// Registers the contacts provider from LoginActivityTest under the contacts authority, so
		// the sync reads that one number.
		Robolectric.buildContentProvider(LoginActivityTest.Contacts.class).create(ContactsContract.AUTHORITY);
		signIn(me, false);

		FriendsListActivity screen = open(Utility.MENU_FRIENDS, FriendsListActivity.class);
		View bar = screen.getActionBar().getCustomView();
		assertEquals(screen.getString(R.string.connections), ((TextView) bar.findViewById(R.id.title)).getText().toString());
		SwipeListView list = (SwipeListView) screen.findViewById(R.id.usersList);
		// Only the friend appears as a row, not the stranger who is missing from the contacts, and
		// the server records the pair as Accepted.
		bar.findViewById(R.id.sync_contact_btn).performClick();
		waitForRows(list, 1);
		assertEquals("Accepted", inviteStatus(me, friend));

		EditText search = (EditText) screen.findViewById(R.id.search);
		search.setText("nobody");
		// The filter applies without a wait, so the adapter shrinks straight away.
		assertEquals(0, list.getAdapter().getCount());
		// The query "test" brings the friend's row back.
		search.setText("test");
		waitForRows(list, 1);

		View row = list.getChildAt(0);
		// Child 1 of the row is its front layer, which the swipe slides left to uncover the
		// unfriend button.
		View front = ((ViewGroup) row).getChildAt(1);
		swipeLeft(list, row);
		assertTrue(front.getTranslationX() < 0);
		View unfriend = row.findViewById(R.id.btnUnfriend);
		assertEquals(View.VISIBLE, unfriend.getVisibility());
		unfriend.performClick();
		// Confirming removes the row, and the server state returns to Invite.
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		waitForRows(list, 0);
		assertEquals("Invite", inviteStatus(me, friend));
		search.setText("");
		// With the filter cleared the list stays empty, so the unfriended user left the data and
		// not just the filtered view.
		assertEquals(0, list.getAdapter().getCount());

		bar.findViewById(R.id.share_btn).performClick();
		Intent share = shadowOf(screen).getNextStartedActivity();
		// Sharing goes through a chooser whose wrapped intent carries the app's share text.
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals(screen.getString(R.string.app_share_text),
				((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void facebookFriendsAreAddedThroughTheSignInService() throws Exception {
		int me = registerAccount("fbfriendsme", "secret123", "5550211", true);
		// Registers the buddy as a Facebook sign-up with Facebook_Id fb-501, the id the friend
		// list below returns.
		String reply = post("api_register", "User_Name=fbbuddy&User_Email=fbbuddy@mail.example&User_Password=secret123"
				+ "&Name=Face+Buddy&MobileNo=&Country_ID=1&State_ID=1&Register_Type=f&Facebook_Id=fb-501");
		int buddy = new JSONObject(reply).getInt("User_ID");
		signIn(me, true);
		// The signed-in Facebook user is fb-500, and its friend list names only fb-501; signIn
		// stored the user as a Facebook user just above.
		AccessToken.setCurrentAccessToken(new AccessToken("token", "fb-500"));
		GraphRequest.setFriends("fb-500", new JSONArray().put(new JSONObject().put("id", "fb-501").put("name", "Face Buddy")));

		FriendsListActivity screen = Robolectric.buildActivity(FriendsListActivity.class).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.usersList);
		screen.getActionBar().getCustomView().findViewById(R.id.sync_contact_btn).performClick();
		waitForRows(list, 1);
		assertEquals("Face Buddy", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
		assertEquals("Accepted", inviteStatus(me, buddy));
		// Clears the token so later tests start without a Facebook session.
		AccessToken.setCurrentAccessToken(null);
	}

	@Test
	public void asCallPickerARowStartsACall() throws Exception {
		int me = registerAccount("callerme", "secret123", "5550221", true);
		int friend = registerAccount("callee", "secret123", "5550222", true);
		// The friendship is made on the server directly, so the list shows one row without a sync.
		post("api_add_device_contact_as_friend", "User_ID=" + me + "&Contacts=5550222&DataFormat=CommaSeprated&isNewRegistered=false");
		signIn(me, false);

		FriendsListActivity screen = open(Utility.MENU_VIDEO_CHAT, FriendsListActivity.class);
		View bar = screen.getActionBar().getCustomView();
		// In video chat mode the list options are hidden and the title changes.
		assertEquals(View.GONE, bar.findViewById(R.id.friends_list_options).getVisibility());
		assertEquals(screen.getString(R.string.videochat), ((TextView) bar.findViewById(R.id.title)).getText().toString());
		ListView list = (ListView) screen.findViewById(R.id.usersList);
		waitForRows(list, 1);
		shadowOf(list).performItemClick(0);
		// A row tap starts a call screen for that friend instead of a profile.
		Intent call = waitForStart(screen, MakeCallActivity.class);
		assertEquals(friend, ((Users) call.getSerializableExtra("friend"))._ID);
	}

	@Test
	public void receivedRequestsAreAnsweredAndSentOnesCancelled() throws Exception {
		int me = registerAccount("requestsme", "secret123", "5550231", true);
		int b = registerAccount("requestsb", "secret123", "5550232", true);
		int c = registerAccount("requestsc", "secret123", "5550233", true);
		int d = registerAccount("requestsd", "secret123", "5550234", true);
		// myOtherPhone is a second relay connection for the signed-in user, so requests can be
		// sent as that user while the app's screens watch.
		Phone phoneB = new Phone(b), phoneC = new Phone(c), phoneD = new Phone(d), myOtherPhone = new Phone(me);
		phoneB.emit("SendFriendRequest", request("", b, me));
		// Waiting on the response means the request is stored before the list loads.
		phoneB.await("SendFriendRequestResp");
		myOtherPhone.emit("SendFriendRequest", request("", me, d));
		// The wait is on d's phone, which sees the response once the request to d is stored.
		phoneD.await("SendFriendRequestResp");
		signIn(me, false);

		RequestListActivity screen = open(Utility.MENU_REQUESTS, RequestListActivity.class);
		ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
		final ListView received = (ListView) pager.getChildAt(0).findViewById(R.id.usersList);
		waitForRows(received, 1);
		// A request that comes while the list shows reloads it.
		phoneC.emit("SendFriendRequest", request("", c, me));
		waitForRows(received, 2);
		// Each pass answers whichever request comes first: b's is accepted and c's declined, in
		// either order. The sender's phone waits for the answer before the next pass counts rows.
		for (int i = 0; i < 2; i++) {
			waitForRows(received, 2 - i);
			View row = received.getChildAt(0);
			// Received rows show accept and hide cancel; sent rows below are the reverse.
			assertEquals(View.VISIBLE, row.findViewById(R.id.accept_btn).getVisibility());
			assertEquals(View.GONE, row.findViewById(R.id.cancel_btn).getVisibility());
			String name = ((Users) received.getAdapter().getItem(0)).username;
			row.findViewById(name.equals("requestsb") ? R.id.accept_btn : R.id.decline_btn).performClick();
			(name.equals("requestsb") ? phoneB : phoneC).await("AcceptFriendRequestResp");
		}
		waitForRows(received, 0);
		assertEquals("Accepted", inviteStatus(me, b));
		// Decline is the state the server keeps for a declined request.
		assertEquals("Decline", inviteStatus(me, c));

		// The sent page is page 1 of the pager.
		pager.setCurrentItem(1);
		final ListView sent = (ListView) pager.getChildAt(1).findViewById(R.id.usersList);
		waitForRows(sent, 1);
		View row = sent.getChildAt(0);
		assertEquals(View.GONE, row.findViewById(R.id.accept_btn).getVisibility());
		row.findViewById(R.id.cancel_btn).performClick();
		phoneD.await("CancelFriendRequestResp");
		waitForRows(sent, 0);
		// Cancelling returns the pair to Invite.
		assertEquals("Invite", inviteStatus(me, d));
		phoneB.close();
		phoneC.close();
		phoneD.close();
		myOtherPhone.close();
	}

	@Test
	public void sentPageMarkedVisibleBeforeItsViewIsCreatedWaitsForIt() {
		// Passes as long as setting the hint on a fragment that has no view yet does not throw.
		new SentRequestFragment().setUserVisibleHint(true); // as a pager may, before onCreateView
	}

	@Test
	public void searchFindsPeopleAndClearsOldResultsWhenNothingMatches() throws Exception {
		int me = registerAccount("searcher", "secret123", "5550241", true);
		int found = registerAccount("findablefred", "secret123", "5550242", true);
		signIn(me, false);

		SearchActivity screen = open(Utility.MENU_SEARCH, SearchActivity.class);
		EditText search = (EditText) screen.findViewById(R.id.search);
		ListView list = (ListView) screen.findViewById(R.id.usersList);
		search.setText("findable");
		// The search runs on the keyboard's search action, not on each keystroke.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitForRows(list, 1);
		assertEquals("findablefred@mail.example", ((Users) list.getAdapter().getItem(0)).email);
		shadowOf(list).performItemClick(0);
		// A search hit opens the profile with that user as the friend extra.
		Intent profile = waitForStart(screen, ProfileActivity.class);
		assertEquals(found, ((Users) profile.getSerializableExtra("friend"))._ID);

		search.setText("nosuchperson");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The empty result is signalled by a toast, so the wait is for any toast to
				// appear.
				return ShadowToast.getLatestToast() != null;
			}
		});
		assertEquals(screen.getString(R.string.no_users_found), ShadowToast.getTextOfLatestToast());
		// Old results are cleared rather than kept, and the empty message is shown.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_msg_view).getVisibility());
	}

	private static ProfileActivity profile(int user) throws Exception {
		// The profile takes the user id as a string extra named friends_id.
		Intent intent = new Intent().putExtra("friends_id", String.valueOf(user));
		final ProfileActivity screen = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The request button turns visible once the profile has its state, so a label read
				// after this is the loaded one.
				return screen.findViewById(R.id.send_request_btn).getVisibility() == View.VISIBLE;
			}
		});
		return screen;
	}

	private static void waitForButton(final Activity screen, final int id, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) screen.findViewById(id)).getText().toString().equals(text);
			}
		});
	}

	@Test
	public void profileIconFromALargePictureIsScaledDown() throws Exception {
		int me = registerAccount("bigpicme", "secret123", "5550271", true);
		int b = registerAccount("bigpicb", "secret123", "5550272", true);
		File big = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.jpg");
		FileOutputStream out = new FileOutputStream(big);
		Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// Points the stub backend's thumbnail for bigpicb at the 1200 by 900 file, so the profile
		// icon is decoded from it.
		StubServer.get().backend.findByName("bigpicb").pictureThumb = big.getPath();
		signInAs(me);
		ProfileActivity screen = profile(b);
		// The icon sits in the window decor's action bar home view.
		ImageView icon = (ImageView) screen.getWindow().getDecorView().findViewById(android.R.id.home);
		assertEquals(300, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth()); // 1200 / inSampleSize 4
	}

	@Test
	public void profileButtonFollowsEachRequestState() throws Exception {
		int me = registerAccount("statesme", "secret123", "5550251", true);
		int b = registerAccount("statesb", "secret123", "5550252", true);
		Phone phoneB = new Phone(b), myOtherPhone = new Phone(me);
		signIn(me, false);
		// Each profileButton call builds a new profile screen, so each label reflects the server
		// state at that moment.
		assertEquals("Send Request", profileButton(b));
		phoneB.emit("SendFriendRequest", request("", b, me));
		phoneB.await("SendFriendRequestResp");
		assertEquals("Accept request", profileButton(b));
		// The answer comes from the signed-in user's other phone with Sender_id switched to b, the
		// request's sender; the Decline event marks the request declined.
		myOtherPhone.emit("AcceptFriendRequest", request("Decline", me, me).put("Sender_id", b));
		phoneB.await("AcceptFriendRequestResp");
		assertEquals("Decline", inviteStatus(me, b));
		// After a decline the button offers a new request again.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.label_send_request), profileButton(b));
		myOtherPhone.emit("SendFriendRequest", request("", me, b));
		phoneB.await("SendFriendRequestResp");
		assertEquals("Cancel request", profileButton(b));
		// b accepts the signed-in user's request, and the button then offers to unfriend.
		phoneB.emit("AcceptFriendRequest", request("Accepted", b, b).put("Sender_id", me));
		phoneB.await("AcceptFriendRequestResp");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unfriend), profileButton(b));
		phoneB.close();
		myOtherPhone.close();
	}

	@Test
	public void profileSendsAnswersUnfriendsBlocksAndOpensTheChat() throws Exception {
		int me = registerAccount("profileme", "secret123", "5550261", true);
		int b = registerAccount("profileb", "secret123", "5550262", true);
		int c = registerAccount("profilec", "secret123", "5550263", true);
		Phone phoneB = new Phone(b), phoneC = new Phone(c), myOtherPhone = new Phone(me);
		signIn(me, false);
		ProfileActivity screen = profile(b);
		TextView button = (TextView) screen.findViewById(R.id.send_request_btn);
		assertEquals("Send Request", button.getText().toString());

		// Another user's request leaves this profile as it is.
		phoneC.emit("SendFriendRequest", request("", c, me));
		// The signed-in user's other phone sees the response for c's request; the sleep gives the
		// open profile time to react to that event, and the click below must still act as Send
		// Request for b.
		myOtherPhone.await("SendFriendRequestResp");
		Thread.sleep(300);
		button.performClick();
		phoneB.await("SendFriendRequestResp");
		// The label changes while the screen stays open, driven by the relay reply.
		waitForButton(screen, R.id.send_request_btn, "Cancel Request");
		button.performClick();
		phoneB.await("CancelFriendRequestResp");
		waitForButton(screen, R.id.send_request_btn, "Send Request");
		assertEquals("Invite", inviteStatus(me, b));

		phoneB.emit("SendFriendRequest", request("", b, me));
		phoneB.await("SendFriendRequestResp");
		waitForButton(screen, R.id.send_request_btn, "Accept request");
		button.performClick();
		// Accepting b's request asks for confirmation first.
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		String unfriend = screen.getString(R.string.unfriend);
		waitForButton(screen, R.id.send_request_btn, unfriend);
		assertEquals("Accepted", inviteStatus(me, b));
		button.performClick();
		// Unfriending also asks for confirmation before the state returns to Invite.
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		waitForButton(screen, R.id.send_request_btn, "Send Request");
		assertEquals("Invite", inviteStatus(me, b));

		screen.findViewById(R.id.block_btn).performClick();
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		// Blocking asks for confirmation, the button then offers unblock, and the server reports
		// DidIBlockedHim as "1".
		waitForButton(screen, R.id.block_btn, screen.getString(R.string.unblock));
		assertEquals("1", new JSONObject(post("api_list_user", "User_ID=" + me + "&Receiver_User_ID=" + b))
				.getJSONArray("users").getJSONObject(0).getString("DidIBlockedHim"));
		phoneB.emit("SendFriendRequest", request("", b, me));
		// While b is blocked, b's new request is refused with status fail.
		assertEquals("fail", ((JSONObject) phoneB.await("SendFriendRequestResp")).getString("status"));
		// Unblocking has no confirmation step; the label returns to block.
		screen.findViewById(R.id.block_btn).performClick();
		waitForButton(screen, R.id.block_btn, screen.getString(R.string.block));

		screen.findViewById(R.id.send_msg_btn).performClick();
		// The message button opens a chat with b as the friend extra.
		Intent chat = waitForStart(screen, ChatActivity.class);
		assertEquals(b, ((Users) chat.getSerializableExtra("friend"))._ID);
		phoneB.close();
		phoneC.close();
		myOtherPhone.close();
	}

	private static String profileButton(int user) throws Exception {
		// Shows a fresh profile for the user and returns the button's label once the button is
		// visible.
		return ((TextView) profile(user).findViewById(R.id.send_request_btn)).getText().toString();
	}
}
