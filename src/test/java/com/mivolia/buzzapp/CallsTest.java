/*
 * Tests audio and video calls end to end. Before each test two confirmed accounts are registered
 * and made friends, and the app's media and socket services are created. The friend is played by a
 * Phone on the chat relay plus a local UDP socket that sends and receives audio. Robolectric
 * shadows supply the device: a media player that accepts any source, a microphone that always
 * reads VOICE, and, for video, a front camera with marking codecs. Call statuses travel as JSON
 * events; what the app emits reaches the phone as ...Receiver events, which heard and heardStatus
 * consume in order. hangUp closes the phone and socket and takes the app's service off the relay.
 */
package com.mivolia.buzzapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.widget.TextView;

import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.BuzzUtils;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Audio and video calls; the friend's phone is a Phone on the chat relay and a UDP socket. */
public class CallsTest extends AppTest {

	/**
	 * Every microphone sample is this value, so the first two bytes of any voice packet can be
	 * checked against it.
	 */
	private static final short VOICE = 1234;
	private int me;
	private Users friend;
	private Phone phone;
	private DatagramSocket udp;

	@Before
	public void signInWithAFriend() throws Exception {
		// a fresh process: no call in progress
		BuzzApp.isBusy = false;
		// A suffix of up to eight digits taken from nanoTime keeps user names and phone numbers
		// unique across tests that share one server; for example, n = 12345678 gives
		// caller12345678 with phone 7112345678 and a friend phone of 7212345678.
		long n = System.nanoTime() % 100000000L;
		me = registerAccount("caller" + n, "secret1", "71" + n, true);
		String friendPhone = "72" + n;
		int friendId = registerAccount("friend" + n, "secret1", friendPhone, true);
		post("api_add_device_contact_as_friend", "User_ID=" + me + "&Contacts=" + friendPhone + "&Facebookids=");
		// The friend is read back through the server's user listing and converted with
		// BuzzUtils.jsonToUser, so the Users passed to screens has the shape the app itself
		// builds.
		friend = BuzzUtils.jsonToUser(new JSONObject(post("api_list_user", "User_ID=" + me + "&Receiver_User_ID=" + friendId))
				.getJSONArray("users").getJSONObject(0));
		signInAs(me);
		// as the host would, create the services the chat list starts
		Robolectric.buildService(MediaService.class).create();
		// startCommand connects the socket service; waiting for is_socket_connect ensures the app
		// is on the relay before the phone starts sending it events.
		Robolectric.buildService(SocketService.class, new Intent(RuntimeEnvironment.getApplication(), SocketService.class))
				.create().startCommand(0, 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pref().getBoolean("is_socket_connect", false);
			}
		});
		phone = new Phone(friendId);
		// Port 0 on loopback lets the system pick a free port; the five-second timeout makes a
		// missing voice packet fail receive instead of blocking forever.
		udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		udp.setSoTimeout(5000);
		// the device plays any sound the app gives it, and its microphone hears a steady tone
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			// An empty MediaInfo for every source lets any sound the app sets be prepared and
			// played.
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo();
			}
		});
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Fills exactly the requested range and reports all of it read, so every read the app
			// makes returns a full buffer of VOICE.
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
		// screens of this test stay reachable through their static instances: their service leaves the relay
		if (SocketService.getInstance() != null)
			SocketService.getInstance().disconnectSocket();
	}

	/** What the friend's phone hears next under this event: the one status object. */
	private JSONObject heard(String event) throws Exception {
		// Each status event carries one argument, a JSONArray whose first object is the status.
		return ((JSONArray) phone.await(event)).getJSONObject(0);
	}

	/** The friend's phone sends a call status with its own audio address. */
	private void answer(String event, int to, String status) throws Exception {
		// Sender_id and User_id both hold the phone's user id, and Port is the UDP socket's port,
		// so the app's voice is sent there; the Ip value is passed unchanged.
		phone.emit(event, new JSONObject().put("Receiver_id", to).put("Sender_id", phone.userId).put("User_id", phone.userId)
				.put("Ip", "2130706433").put("Port", String.valueOf(udp.getLocalPort())).put("Status", status));
	}

	/** Skips what the friend's phone hears under this event until the given status comes. */
	private JSONObject heardStatus(String event, String status) throws Exception {
		JSONObject json;
		// Statuses before the wanted one are consumed and dropped; if the wanted status never
		// comes, the await inside heard fails on its timeout.
		do {
			json = heard(event);
		} while (!status.equals(json.optString("Status")));
		return json;
	}

	/** Waits for the app to open the call screen the friend's call rings, and opens it. */
	private static <T extends android.app.Activity> T ringing(Class<T> screen) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Incoming calls are started from the application rather than from an activity, so
				// the application's shadow is polled.
				next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return next[0] != null;
			}
		});
		assertEquals(screen.getName(), next[0].getComponent().getClassName());
		// The screen is built from the exact intent the app started, so all of its extras reach
		// it.
		return Robolectric.buildActivity(screen, next[0]).setup().get();
	}

	private MakeCallActivity dial() throws Exception {
		MakeCallActivity call = Robolectric.buildActivity(MakeCallActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MakeCallActivity.class).putExtra("friend", friend)).setup().get();
		// The same video_call button dials on the audio screen; tests later watch its text switch
		// between the call and end labels.
		call.findViewById(R.id.video_call).performClick();
		return call;
	}

	private static void waitForFinish(final android.app.Activity screen) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		});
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
		// A 4096-byte buffer holds any voice packet; receive blocks for up to the socket's
		// five-second timeout.
		DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
		udp.receive(p);
		assertTrue(p.getLength() > 2);
		// The first sample is rebuilt low byte first: 1234 is 0x04D2, so the packet must start
		// with 0xD2 then 0x04, and 210 | (4 << 8) gives back 1234.
		assertEquals(VOICE, (short) ((p.getData()[0] & 0xff) | (p.getData()[1] << 8)));
	}

	/** The friend's voice is taken in: frames sent to the app's port are read off its socket (Linux's own count). */
	private void assertVoiceIsPlayed(int appPort) throws Exception {
		// Twenty 2048-byte frames of zeros are sent to the app's audio port.
		for (int i = 0; i < 20; i++)
			udp.send(new DatagramPacket(new byte[2048], 2048));
		// The kernel's UDP table lists each socket's local address and port in hex; the port is
		// written as four uppercase hex digits, so port 40000 becomes 9C40.
		final String local = String.format("0100007F:%04X", appPort);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get("/proc/net/udp"))) {
					String[] f = line.trim().split("\\s+");
					// The fifth column is tx_queue:rx_queue in hex; a receive queue of zero means
					// the app has read every frame sent. A socket not yet listed keeps the poll
					// going.
					if (f[1].equals(local))
						return Integer.parseInt(f[4].split(":")[1], 16) == 0;
				}
				return false;
			}
		});
	}

	@Test
	public void audioCallFromTheChat() throws Exception {
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("friend", friend)).setup().get();
		// This menu item must start MakeCallActivity, which is then built from that intent.
		shadowOf(chat).clickMenuItem(R.id.menu_video_chat);
		Intent next = shadowOf(chat).getNextStartedActivity();
		assertEquals(MakeCallActivity.class.getName(), next.getComponent().getClassName());
		MakeCallActivity call = Robolectric.buildActivity(MakeCallActivity.class, next).setup().get();
		TextView button = (TextView) call.findViewById(R.id.video_call);
		button.performClick();

		// The first status after dialling is Start; it carries the app's own id and the audio port
		// used later to reach the app's socket.
		JSONObject start = heard("AudioCallingReceiver");
		assertEquals("Start", start.getString("Status"));
		assertEquals(String.valueOf(me), start.getString("Sender_id"));
		// With no answer yet, 600 ms of looper time must produce a follow-up Calling status.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("Calling", heard("AudioCallingReceiver").getString("Status"));
		// a third user calling while it rings hears busy
		Phone third = new Phone(registerAccount("third" + System.nanoTime() % 100000000L, "secret1", "73" + System.nanoTime() % 100000000L, true));
		third.emit("AudioCalling", new JSONObject().put("Receiver_id", me).put("Sender_id", third.userId).put("User_id", third.userId)
				.put("Ip", "2130706433").put("Port", "9").put("Status", "Start"));
		// The Busy reply is read from the third phone's own queue, separately from the friend's.
		assertEquals("Busy", ((JSONArray) third.await("AudioCallingReceiver")).getJSONObject(0).getString("Status"));
		third.close();

		// Once the friend accepts, the button must switch to the end label; connecting the UDP
		// socket to the app's port limits it to sending to and receiving from that port, so voice
		// is checked in both directions.
		answer("AudioCalling", me, "Accept");
		waitForText(button, R.string.end);
		udp.connect(InetAddress.getByName("127.0.0.1"), Integer.parseInt(start.getString("Port")));
		assertVoiceArrives();
		assertVoiceIsPlayed(Integer.parseInt(start.getString("Port")));

		// Pressing the button again ends the call: the friend hears End and the screen finishes.
		button.performClick();
		assertEquals("End", heard("AudioCallingReceiver").getString("Status"));
		assertTrue(call.isFinishing());
	}

	@Test
	public void incomingAudioCall() throws Exception {
		// A Start from the friend while no call is in progress must make the app ring on
		// ReceiveCallActivity.
		answer("AudioCalling", me, "Start");
		ReceiveCallActivity call = ringing(ReceiveCallActivity.class);
		assertEquals(friend.fullName, ((TextView) call.findViewById(R.id.opponent_name)).getText().toString());
		// the call is written into the chat with the friend
		android.database.Cursor c = BuzzApp.dbSource.getChatMessages(friend._ID, me);
		// The newest row of the chat with the friend must be the call entry.
		assertTrue(c.moveToLast());
		assertTrue(BuzzApp.dbSource.cursorToSingleChat(c).message.startsWith("Call at "));
		c.close();

		call.findViewById(R.id.video_answer).performClick();
		// The app's Accept carries its own audio port, which the UDP socket then connects to; any
		// statuses sent before it are skipped.
		JSONObject accept = heardStatus("AudioCallingReceiver", "Accept");
		udp.connect(InetAddress.getByName("127.0.0.1"), Integer.parseInt(accept.getString("Port")));
		assertVoiceArrives();
		call.findViewById(R.id.speaker).performClick();
		// The speaker button must switch the audio manager's speakerphone on.
		assertTrue(((android.media.AudioManager) call.getSystemService(android.content.Context.AUDIO_SERVICE)).isSpeakerphoneOn());

		// a third user calling meanwhile hears busy; the friend hears nothing of it
		Phone third = new Phone(registerAccount("third" + System.nanoTime() % 100000000L, "secret1", "73" + System.nanoTime() % 100000000L, true));
		third.emit("AudioCalling", new JSONObject().put("Receiver_id", me).put("Sender_id", third.userId).put("User_id", third.userId)
				.put("Ip", "2130706433").put("Port", "9").put("Status", "Start"));
		JSONArray busy = (JSONArray) third.await("AudioCallingReceiver");
		assertEquals("Busy", busy.getJSONObject(0).getString("Status"));
		// The Busy reply names the app's user as its sender.
		assertEquals(String.valueOf(me), busy.getJSONObject(0).getString("Sender_id"));
		third.close();

		answer("AudioCalling", me, "End");
		// An End from the friend must finish the answered call's screen.
		waitForFinish(call);
	}

	@Test
	public void unansweredCallIsMissedAndADeclineResetsTheCall() throws Exception {
		// Nobody answers, so after MakeCallActivity.MISSED_CALL_DELAY of looper time the app must
		// send Missed, reset the button to the call label and show the not_answering toast.
		MakeCallActivity call = dial();
		TextView button = (TextView) call.findViewById(R.id.video_call);
		heardStatus("AudioCallingReceiver", "Start");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MakeCallActivity.MISSED_CALL_DELAY));
		heardStatus("AudioCallingReceiver", "Missed");
		assertEquals(call.getString(R.string.call), button.getText().toString());
		assertEquals(call.getString(R.string.not_answering), ShadowToast.getTextOfLatestToast());

		button.performClick();
		heardStatus("AudioCallingReceiver", "Start");
		// A Decline must clear BuzzApp.isBusy and reset the button, so the same screen can dial
		// again.
		answer("AudioCalling", me, "Decline");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !BuzzApp.isBusy;
			}
		});
		waitForText(button, R.string.call);

		// dialled again and answered, the call ends when the friend hangs up
		button.performClick();
		heardStatus("AudioCallingReceiver", "Start");
		answer("AudioCalling", me, "Accept");
		waitForText(button, R.string.end);
		// An End from the friend finishes the calling screen.
		answer("AudioCalling", me, "End");
		waitForFinish(call);
	}

	@Test
	public void ringingStopsWhenTheCallerGivesUpAndADeclineIsSent() throws Exception {
		answer("AudioCalling", me, "Start");
		ReceiveCallActivity call = ringing(ReceiveCallActivity.class);
		// A Missed from the caller while it rings must close the ringing screen.
		answer("AudioCalling", me, "Missed");
		waitForFinish(call);

		answer("AudioCalling", me, "Start");
		call = ringing(ReceiveCallActivity.class);
		// Declining sends Decline to the friend and finishes the screen.
		call.findViewById(R.id.video_decline).performClick();
		heardStatus("AudioCallingReceiver", "Decline");
		assertTrue(call.isFinishing());
	}

	@Test
	public void aCallRingsOnWhilePausedAndLeavingTheScreenCancelsIt() throws Exception {
		ActivityController<MakeCallActivity> screen = Robolectric.buildActivity(MakeCallActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MakeCallActivity.class).putExtra("friend", friend)).setup();
		screen.get().findViewById(R.id.video_call).performClick();
		heardStatus("AudioCallingReceiver", "Start");
		// Pausing must not stop the ringing retries: 600 ms later another Calling status is still
		// sent.
		screen.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("Calling", heard("AudioCallingReceiver").getString("Status"));
		// back: the friend hears the call missed at once, and nothing is left to call again
		screen.stop().destroy();
		assertEquals("Missed", heard("AudioCallingReceiver").getString("Status"));
		assertFalse(screen.get().handler.hasMessages(0));
	}

	@Test
	public void leavingTheRingingScreenLetsTheDeviceGo() throws Exception {
		// Empty Ip and Port extras are enough to open the ringing screen without a live call.
		ActivityController<ReceiveCallActivity> screen = Robolectric.buildActivity(ReceiveCallActivity.class,
				new Intent().putExtra("friend", friend).putExtra("Ip", "").putExtra("Port", "")).setup();
		// Ringing holds a wake lock; leaving the screen must release it and abandon audio focus
		// with the screen's own afChangeListener.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		screen.pause().stop().destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(screen.get().afChangeListener, shadowOf((android.media.AudioManager) screen.get()
				.getSystemService(android.content.Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusListener());
	}

	/**
	 * The device's front camera, and in place of its video codec one that marks each frame with a "V"
	 * (taking no bytes when set for surface input) and a decoder that drops the mark; only real pictures decode.
	 */
	private static void videoDevice() {
		// A front camera is registered so the video screens can open one.
		android.hardware.Camera.CameraInfo front = new android.hardware.Camera.CameraInfo();
		front.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT, front);
		// Both video codecs are given input and output buffers of 1 << 20 bytes, that is
		// 1,048,576.
		ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
				new ShadowMediaCodec.CodecConfig.Codec() {
					boolean fromSurface;
					public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
						// Surface input is decided once at configure time from the color format
						// key.
						fromSurface = format.getInteger(MediaFormat.KEY_COLOR_FORMAT) == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
					}
					public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
						// Otherwise each output is the marker byte followed by the input's bytes.
						if (!fromSurface)
							out.put((byte) 'V').put(in);
					}
				}));
		ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
				new ShadowMediaCodec.CodecConfig.Codec() {
					public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
						// The decoder discards the first byte of each input, the marker, and
						// passes the rest through.
						in.get();
						out.put(in);
					}
				}));
		ShadowBitmapFactory.setAllowInvalidImageData(false);
	}

	/** The friend's camera frames, encoded JPEGs, sent as VideoData (a codec gives no picture for the first). */
	private void sendVideo() throws Exception {
		// Each payload is the marker byte followed by a 16 by 12 black JPEG, so once the decoder
		// drops the marker a real image remains.
		java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
		jpeg.write('V');
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(16, 12, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		// The same frame goes out twice, Base64-encoded into Call_video with rotation 0, so that
		// one of them can yield a picture.
		for (int i = 0; i < 2; i++)
			phone.emit("VideoData", new JSONObject().put("Receiver_id", me).put("Sender_id", phone.userId).put("User_id", phone.userId)
				.put("Rotation", "0").put("Call_video", android.util.Base64.encodeToString(jpeg.toByteArray(), android.util.Base64.DEFAULT)));
	}

	private void videoStatus(String status) throws Exception {
		// Video status events carry only the ids and the status, without an audio address.
		phone.emit("VideoCalling", new JSONObject().put("Receiver_id", me).put("Sender_id", phone.userId).put("User_id", phone.userId)
				.put("Status", status));
	}

	private static void waitForPicture(final android.app.Activity screen) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A picture has arrived once the opponent preview holds a drawable.
				return ((android.widget.ImageView) screen.findViewById(R.id.imgOpponentPreview)).getDrawable() != null;
			}
		});
	}

	@Test
	public void incomingVideoCall() throws Exception {
		videoDevice();
		// A first call is declined straight away, checking that Decline reaches the friend before
		// a second call is answered.
		videoStatus("Start");
		ringing(ReceiveVideoCallActivity.class).findViewById(R.id.video_decline).performClick();
		heardStatus("VideoCallingReceiver", "Decline");

		// the next call rings on its own screen until it is answered
		videoStatus("Start");
		ReceiveVideoCallActivity call = ringing(ReceiveVideoCallActivity.class);
		call.findViewById(R.id.video_answer).performClick();
		JSONObject next;
		// After answering, events without a Status key are skipped until the status object
		// arrives.
		do
			next = heard("VideoCallingReceiver");
		while (!next.has("Status"));
		assertEquals("Accept", next.getString("Status"));
		sendVideo();
		waitForPicture(call);
		// the camera's frames reach the friend, each encoded (Robolectric's YuvImage compresses a frame to nothing)
		android.hardware.Camera camera = ReflectionHelpers.getField(call, "mCamera");
		for (int i = 0; i < 2; i++) {
			// Each one-byte preview frame is followed by 500 ms of looper time so the screen can
			// encode and send it; the friend's next VideoData must then decode to exactly the two
			// marker bytes.
			shadowOf(camera).invokePreviewCallback(new byte[1]);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		assertEquals("VV", new String(android.util.Base64.decode(heard("VideoDataReceiver").getString("Call_video"), android.util.Base64.DEFAULT)));

		// On an answered call this button hangs up: the friend hears End, the screen finishes and
		// the wake lock is released.
		call.findViewById(R.id.video_decline).performClick();
		heardStatus("VideoCallingReceiver", "End");
		assertTrue(call.isFinishing());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void videoCallFromTheChat() throws Exception {
		videoDevice();
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("friend", friend)).setup().get();
		// This menu item must start MakeVideoCallActivity with the friend.
		shadowOf(chat).clickMenuItem(R.id.menu_video_call);
		Intent next = shadowOf(chat).getNextStartedActivity();
		assertEquals(MakeVideoCallActivity.class.getName(), next.getComponent().getClassName());
		MakeVideoCallActivity call = Robolectric.buildActivity(MakeVideoCallActivity.class, next).setup().get();
		TextView button = (TextView) call.findViewById(R.id.video_call);
		button.performClick();
		heardStatus("VideoCallingReceiver", "Start");
		// The friend's Accept switches the button to the end label; after that, frames the friend
		// sends must show a picture.
		videoStatus("Accept");
		waitForText(button, R.string.end);
		sendVideo();
		waitForPicture(call);

		// a restarted service hands the friend's frames to the call as well
		SocketService.getInstance().onDestroy();
		// The running service is destroyed and its connected flag cleared, so the wait below only
		// passes once a newly started service has connected.
		pref().edit().putBoolean("is_socket_connect", false).commit();
		Robolectric.buildService(SocketService.class, new Intent(RuntimeEnvironment.getApplication(), SocketService.class))
				.create().startCommand(0, 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pref().getBoolean("is_socket_connect", false);
			}
		});
		((android.widget.ImageView) call.findViewById(R.id.imgOpponentPreview)).setImageDrawable(null);
		// The preview was cleared first, so this picture can only arrive through the new service.
		sendVideo();
		waitForPicture(call);

		// An End from the friend finishes the call screen.
		videoStatus("End");
		waitForFinish(call);
	}
}
