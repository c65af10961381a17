package com.mivolia.buzzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.BuzzUtils;
import com.mivolia.buzzapp.util.Utility;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** K1 audio and K2 video calls; the friend's phone is a Phone on the chat relay and a UDP socket. */
public class CallsTest extends AppTest {

	private static final short VOICE = 1234;
	private int me;
	private Users friend;
	private Phone phone;
	private DatagramSocket udp;

	@Before
	public void signInWithAFriend() throws Exception {
		BuzzApp.dbSource = null;
		long n = System.nanoTime() % 100000000L;
		me = registerAccount("caller" + n, "secret1", "71" + n, true);
		String friendPhone = "72" + n;
		int friendId = registerAccount("friend" + n, "secret1", friendPhone, true);
		post("api_add_device_contact_as_friend", "User_ID=" + me + "&Contacts=" + friendPhone + "&Facebookids=");
		friend = BuzzUtils.jsonToUser(new JSONObject(post("api_list_user", "User_ID=" + me + "&Receiver_User_ID=" + friendId))
				.getJSONArray("users").getJSONObject(0));
		Users user = new Users();
		user._ID = me;
		user.isVerified = true;
		Utility.storeLoginDetails(user, pref());
		// as the host would, create the services the chat list starts
		Robolectric.buildService(MediaService.class).create();
		Robolectric.buildService(SocketService.class, new Intent(RuntimeEnvironment.getApplication(), SocketService.class))
				.create().startCommand(0, 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pref().getBoolean("is_socket_connect", false);
			}
		});
		phone = new Phone(friendId);
		udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		udp.setSoTimeout(5000);
		// the device plays any sound the app gives it, and its microphone hears a steady tone
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo();
			}
		});
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
				for (int i = offset; i < offset + size; i++)
					buf[i] = VOICE;
				return size;
			}
		});
	}

	@After
	public void hangUp() {
		phone.close();
		udp.close();
	}

	/** What the friend's phone hears next under this event: the one status object. */
	private JSONObject heard(String event) throws Exception {
		return ((JSONArray) phone.await(event)).getJSONObject(0);
	}

	/** The friend's phone sends a call status with its own audio address. */
	private void answer(String event, int to, String status) throws Exception {
		phone.emit(event, new JSONObject().put("Receiver_id", to).put("Sender_id", phone.userId).put("User_id", phone.userId)
				.put("Ip", "2130706433").put("Port", String.valueOf(udp.getLocalPort())).put("Status", status));
	}

	private static void waitForText(final TextView view, final int text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return view.getText().toString().equals(view.getContext().getString(text));
			}
		});
	}

	/** The app's voice reaches the friend's socket: PCM of the microphone, little-endian. */
	private void assertVoiceArrives() throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
		udp.receive(p);
		assertTrue(p.getLength() > 2);
		assertEquals(VOICE, (short) ((p.getData()[0] & 0xff) | (p.getData()[1] << 8)));
	}

	@Test
	public void audioCallFromTheChat() throws Exception {
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("friend", friend)).setup().get();
		shadowOf(chat).clickMenuItem(R.id.menu_video_chat);
		Intent next = shadowOf(chat).getNextStartedActivity();
		assertEquals(MakeCallActivity.class.getName(), next.getComponent().getClassName());
		MakeCallActivity call = Robolectric.buildActivity(MakeCallActivity.class, next).setup().get();
		TextView button = (TextView) call.findViewById(R.id.video_call);
		button.performClick();

		JSONObject start = heard("AudioCallingReceiver");
		assertEquals("Start", start.getString("Status"));
		assertEquals(String.valueOf(me), start.getString("Sender_id"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("Calling", heard("AudioCallingReceiver").getString("Status"));

		answer("AudioCalling", me, "Accept");
		waitForText(button, R.string.end);
		udp.connect(InetAddress.getByName("127.0.0.1"), Integer.parseInt(start.getString("Port")));
		assertVoiceArrives();

		button.performClick();
		assertEquals("End", heard("AudioCallingReceiver").getString("Status"));
		assertTrue(call.isFinishing());
	}
}
