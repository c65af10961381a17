/*
 * Runs the caller's side of a one-to-one audio call: it dials the friend passed in the intent and
 * rings until the friend accepts or declines, the user cancels, or 15 s pass. After an accept it
 * streams audio over a native UDP link. The call button and the status callbacks share one
 * callingStatus value, and handler runnables resend the call request and fire the missed-call
 * timeout. Each request carries the local IP and port that callnativeforip stores in BuzzApp
 * globals, and an accept hands the peer's pair to the native library. onDestroy undoes what
 * onCreate acquires and resets those globals.
 */
package com.mivolia.buzzapp;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivolia.buzzapp.audio.AudioCall;
import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.BuzzAppImageLoader;
import com.mivolia.buzzapp.util.L;
import com.mivolia.buzzapp.util.Utility;

import java.io.IOException;

/**
 * Received audio arrives through onAudioDataPlay; onVideoDataPlay is left empty.
 */
public class MakeCallActivity extends BaseActivity implements SocketService.AudioCallListener,
		SocketService.VideoCallListener {
	/**
	 * Set only when an accept arrives and stays null while ringing, so onDestroy checks it before
	 * endCall.
	 */
	private AudioCall call;
	private TextView callBtn;
	private ImageView imgOpponentPreview, speaker;
	private KeyguardManager.KeyguardLock kl;
	private KeyguardManager km;
	private AudioManager am;
	private PowerManager.WakeLock wl;
	private static MakeCallActivity mInstance;
	/**
	 * Status codes sent to the friend through onMakeCall and received in setCallStatus.
	 * callingStatus starts at 0 and is set to -1 after a stopped start, and the button treats both
	 * as idle, so a press dials.
	 */
	public static final int CALL_STATUS_START = 1;
	public static final int CALL_STATUS_CALLING = 2;
	public static final int CALL_STATUS_MISSED = 3;
	public static final int CALL_STATUS_ACCEPT = 4;
	public static final int CALL_STATUS_DECLINE = 5;
	public static final int CALL_STATUS_END = 6;
	public static final int CALL_STATUS_BUSY = 7;
	/**
	 * Ring timeout in ms: missedCallRun is posted this long after a dial.
	 */
	public static final int MISSED_CALL_DELAY = 15 * 1000;

	private IntentFilter reintServiceFilter = new IntentFilter(
			"action_re-int_service_object");
	/**
	 * Registered only between onResume and onPause. On the broadcast it fetches the current
	 * SocketService singleton and rebinds this activity as its audio listener, so later sends go
	 * through that object.
	 */
	private BroadcastReceiver reintServiceReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			socketService = SocketService.getInstance();
			socketService.setAudioCallListener(MakeCallActivity.this);
		}
	};

	private SocketService socketService;
	private Users friendUser;
	private Resources res;
	private String friendID = "";
	/**
	 * Holds friendID across onPause; onResume copies it back when it is not empty.
	 */
	private String prevFriendID = "";
	private int callingStatus;
	/**
	 * isDeclineAccept stops the pending callRun after an accept or decline. isCancel tells
	 * missedCallRun that the user cancelled, so it skips the toast and the socket reopen.
	 */
	private boolean isDeclineAccept, isCancel;
	Handler ipporthandler = new Handler();

	AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
					|| focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				// transient loss or regain: nothing to do
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				// Only a permanent loss gives focus back; other changes, such as ducking, are
				// ignored.
				am.abandonAudioFocus(afChangeListener);
			}
		}
	};
	/**
	 * Runs callRun and missedCallRun. Every path that ends ringing removes both.
	 */
	Handler handler = new Handler();

	/**
	 * Resends the call request every 500 ms while the status is START or CALLING. The first send
	 * carries START and every later one carries CALLING. An accept or decline sets
	 * isDeclineAccept, so the one run already queued returns without sending and stops the loop;
	 * a new dial clears it.
	 */
	private Runnable callRun = new Runnable() {

		@Override
		public void run() {
			try {
				if (isDeclineAccept) {
					isDeclineAccept = false;
					return;
				}
				socketService.onMakeCall(friendID, callingStatus,
						BuzzApp.callerip + "", BuzzApp.callerport + "");
				if (callingStatus == CALL_STATUS_START)
					callingStatus = CALL_STATUS_CALLING;
			} catch (Exception e) {
				e.printStackTrace();
				// A failed send ends the attempt, stopping the ringtone and freeing the socket;
				// the END status then keeps the loop below from reposting.
				stopcalling();
				callingStatus = CALL_STATUS_END;
				BuzzApp.isBusy = false;
				if (udpthread != null)
					udpthread.interrupt();
				BuzzApp.nativeLib.closeServerSocket();
			}
			if (callingStatus == CALL_STATUS_CALLING
					|| callingStatus == CALL_STATUS_START)
				handler.postDelayed(callRun, 500);
		}
	};
	/**
	 * Ends ringing: it stops the ringtone, cancels the resend loop, resets the button and sends
	 * MISSED. Without isCancel, it came from the 15 s timeout, so it also shows a toast and closes
	 * and reopens the server socket, giving the next dial a fresh local IP and port. Any failure
	 * marks the call ended and frees the socket.
	 */
	private Runnable missedCallRun = new Runnable() {

		@Override
		public void run() {
			try {
				stopcalling();
				handler.removeCallbacks(callRun);
				callBtn.setText(R.string.call);
				callBtn.setBackgroundResource(R.drawable.video_call_btn_bg);
				callingStatus = CALL_STATUS_MISSED;
				socketService.onMakeCall(friendID, callingStatus, BuzzApp.callerip + "", BuzzApp.callerport + "");
				if (isCancel == true) {
					isCancel = false;
				} else {
					showToast(R.string.not_answering);						
					if (udpthread != null)
						udpthread.interrupt();
					BuzzApp.nativeLib.closeServerSocket();
					callnativeforip();
				}
			} catch (Exception e) {
				e.printStackTrace();
				stopcalling();
				callingStatus = CALL_STATUS_END;
				BuzzApp.isBusy = false;
				if (udpthread != null)
					udpthread.interrupt();
				BuzzApp.nativeLib.closeServerSocket();
			}
		}

	};

	/**
	 * Opens the native server socket and asks the library for the local address for the current
	 * network state. It then copies that IP and port into the BuzzApp globals that each onMakeCall
	 * sends. Run it after closeServerSocket to get a new pair.
	 */
	public void callnativeforip() {
		BuzzApp.nativeLib.openServerSocket();
		BuzzApp.nativeLib.getMyIP(BuzzApp.getnetworkstate(getInstance()));
		BuzzApp.callerip = BuzzApp.nativeLib.callerip;
		BuzzApp.callerport = BuzzApp.nativeLib.callerport;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call);

		mInstance = this;
		res = getResources();
		// register socket service
		socketService = SocketService.getInstance();
		socketService.setAudioCallListener(this);

		// The native codec is opened once here with AudioCall's settings and closed in onDestroy.
		BuzzApp.nativeLib.open(AudioCall.SAMPLE_BITRATE, AudioCall.SAMPLE_RATE,
				AudioCall.AOT, true);
		callnativeforip();
		// get Intent Data
		Intent intent = getIntent();
		// The intent must carry a Users under "friend"; without extras this throws and onCreate
		// fails. friendID is that user's id as text.
		friendUser = (Users) intent.getExtras().getSerializable("friend");
		friendID = friendUser._ID + "";

		// init data
		TextView oppNameView = (TextView) findViewById(R.id.opponent_name);
		oppNameView.setText(friendUser.fullName);

		timertxt = (TextView) findViewById(R.id.timertxt);

		// Dismisses the keyguard and holds a bright-screen wake lock for the activity's lifetime;
		// releaseAll undoes both and the audio focus.
		km = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
		kl = km.newKeyguardLock("MyKeyguardLock");
		kl.disableKeyguard();

		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		am.requestAudioFocus(afChangeListener,
				AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);

		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "CALL_WAKEUP");
		wl.acquire();
		speaker = (ImageView) findViewById(R.id.speaker);
		speaker.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The speaker flag is static in AudioCall and reset in onDestroy. Speaker on uses
				// MODE_NORMAL, and earpiece uses MODE_IN_CALL.
				if (AudioCall.isSpeakerOn) {
					speaker.setImageResource(R.drawable.speakeroff);
					AudioCall.isSpeakerOn = false;
					am.setMode(AudioManager.MODE_IN_CALL);
					am.setSpeakerphoneOn(false);
				} else {
					speaker.setImageResource(R.drawable.speakeron);
					AudioCall.isSpeakerOn = true;
					am.setMode(AudioManager.MODE_NORMAL);
					am.setSpeakerphoneOn(true);
				}
			}
		});
		callBtn = (TextView) findViewById(R.id.video_call);
		callBtn.setVisibility(View.VISIBLE);
		callBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// callingStatus picks the action. START stops the ring and goes idle (-1),
					// CALLING cancels with a missed call, ACCEPT sends END to the friend and
					// closes, and END tears down the live audio and closes. Any other value,
					// including the initial 0, MISSED and DECLINE, starts a new dial.
					switch (callingStatus) {
					// START lasts only until the first callRun, which is posted at once and turns
					// it into CALLING.
					case CALL_STATUS_START:
						// stop start status
						stopcalling();
						BuzzApp.isBusy = true;
						callingStatus = -1;
						callBtn.setText(R.string.call);
						break;
					case CALL_STATUS_CALLING:
						// stop calling and send missed call
						isCancel = true;
						callingStatus = CALL_STATUS_MISSED;
						callBtn.setBackgroundResource(R.drawable.video_call_btn_bg);
						handler.removeCallbacks(callRun);
						handler.removeCallbacks(missedCallRun);
						handler.post(missedCallRun);
						break;
					case CALL_STATUS_ACCEPT:
						// stop and send end call
						callingStatus = CALL_STATUS_END;
						callBtn.setText(R.string.call);
						callBtn.setBackgroundResource(R.drawable.video_call_btn_bg);
						try {
							socketService.onMakeCall(friendID, callingStatus,
									BuzzApp.callerip + "",
									BuzzApp.callerport + "");
						} catch (Exception e) {
							e.printStackTrace();
						}
						getInstance().finish();
						break;
					case CALL_STATUS_END:
						BuzzApp.isBusy = false;
						call.endCall();
						if (udpthread != null)
							udpthread.interrupt();
						BuzzApp.nativeLib.closeServerSocket();
						getInstance().finish();
						break;
					default:
						// The resend loop starts at once, and missedCallRun fires after
						// MISSED_CALL_DELAY unless an accept, decline or cancel removes it first.
						BuzzApp.isBusy = true;
						isDeclineAccept = false;
						callingStatus = CALL_STATUS_START;
						playring();
						callBtn.setText(R.string.cancel);
						callBtn.setBackgroundResource(R.drawable.video_decline_btn);
						handler.post(callRun);
						handler.postDelayed(missedCallRun, MISSED_CALL_DELAY);
						break;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		// load images
		BuzzAppImageLoader iLoader = new BuzzAppImageLoader(this);
		ImageView profilePicView = (ImageView) findViewById(R.id.profile_pic);
		// An empty imagePath shows the default picture instead.
		if (!friendUser.imagePath.isEmpty()) {
			iLoader.DisplayImage(friendUser.imagePath, profilePicView);
		} else {
			profilePicView.setVisibility(View.GONE);
			findViewById(R.id.default_profile_pic).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The first step that throws skips the rest of this block, but the exception is swallowed, so
	 * onDestroy's remaining teardown still runs.
	 */
	private void releaseAll() {
		try {
			if (kl != null)
				kl.reenableKeyguard();
			am.abandonAudioFocus(mInstance.afChangeListener);
			wl.release();
		} catch (Exception ex) {

		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Utility.setLanguage(res, pref);
		if (!prevFriendID.isEmpty())
			friendID = prevFriendID;
		// re-register service object
		registerReceiver(reintServiceReceiver, reintServiceFilter);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// friendID stays while paused: a call still ringing goes on reaching the friend.
		prevFriendID = friendID;

		// unregister service object
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; that is printed and ignored.
			unregisterReceiver(reintServiceReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The wake lock, focus and ringtone are freed before any native teardown.
		releaseAll();
		stopcalling();
		// A call still ringing is cancelled as the cancel button does: the friend hears it missed,
		// and nothing stays queued to call again or reopen the socket.
		if (callingStatus == CALL_STATUS_START || callingStatus == CALL_STATUS_CALLING) {
			isCancel = true;
			missedCallRun.run();
		}
		handler.removeCallbacks(callRun);
		handler.removeCallbacks(missedCallRun);
		if (call != null)
			call.endCall();
		// The codec opened in onCreate is closed before the socket. The globals are then zeroed so
		// the next activity starts with no stale address or busy flag.
		BuzzApp.nativeLib.close();
		if (udpthread != null)
			udpthread.interrupt();
		BuzzApp.nativeLib.closeServerSocket();
		BuzzApp.callerip = 0;
		BuzzApp.callerport = 0;
		BuzzApp.isBusy = false;
		AudioCall.isSpeakerOn = false;
		// Stops the timer that an accept started.
		if (customHandler != null)
			customHandler.removeCallbacks(updateTimerThread);
	}

	/**
	 * Returns the latest instance set in onCreate; it is never reset to null.
	 */
	public static MakeCallActivity getInstance() {
		return mInstance;
	}

	// / audio call connection changes
	@Override
	public void onAudioDataPlay(byte[] bufPlay, int len) {
		// Forwards received audio bytes to the AudioCall. call is assigned only once an accept has
		// run on the UI thread.
		call.pushUpPlayData(bufPlay, len);
	}

	/**
	 * Applies a status from the friend's side, and callingStatus takes the value first, whatever
	 * it is. View changes go through runOnUiThread, while the socket work and handler removals run
	 * on the calling thread. Example: an accept with ip "12345" and port "5000" parses both with
	 * Integer.valueOf, so a non-numeric string throws NumberFormatException.
	 */
	public void setCallStatus(final int callStatus, final String ip,
			final String port) {
		L.e("setCallStatus" + callStatus);
		callingStatus = callStatus;
		switch (callStatus) {
		case CALL_STATUS_ACCEPT:
			stopcalling();
			isDeclineAccept = true;
			handler.removeCallbacks(callRun);
			handler.removeCallbacks(missedCallRun);
			L.e("set peer" + ip + "," + port);
			// The peer's pair replaces the local one in the globals and is handed to the native
			// library before the UDP thread starts.
			BuzzApp.callerip = Integer.valueOf(ip);
			BuzzApp.callerport = Integer.valueOf(port);
			BuzzApp.nativeLib.setPeerIP(BuzzApp.callerip, BuzzApp.callerport);
			L.e("setCallStatus" + callStatus);
			// nativeLib.udpcall runs on its own thread; the decline, END-button, missed-call and
			// onDestroy paths interrupt it.
			udpthread = new Thread(new Runnable() {
				public void run() {
					L.e("setCallStatus");
					BuzzApp.nativeLib.udpcall();
				}
			});
			udpthread.start();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					BuzzApp.isBusy = true;
					callBtn.setText(R.string.end);
					callBtn.setBackgroundResource(R.drawable.video_decline_btn);

					// initialize audio call to provide playing
					call = new AudioCall(socketService, friendID, getInstance());
					call.startCall();
					// startTime anchors the mm:ss timer, which updateTimerThread reads each
					// second.
					startTime = SystemClock.uptimeMillis();
					customHandler.postDelayed(updateTimerThread, 0);
				}
			});
			break;
		// Decline frees the socket and reopens it at once so a new dial has a fresh local address.
		case CALL_STATUS_DECLINE:
			stopcalling();
			isDeclineAccept = true;
			BuzzApp.isBusy = false;
			handler.removeCallbacks(callRun);
			handler.removeCallbacks(missedCallRun);
			if (udpthread != null)
				udpthread.interrupt();
			BuzzApp.nativeLib.closeServerSocket();
			callnativeforip();

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callBtn.setText(R.string.call);
					callBtn.setBackgroundResource(R.drawable.video_call_btn_bg);
					showToast(R.string.not_answering);
				}
			});
			break;
		// An end from the friend closes the activity, and the rest of the teardown happens in
		// onDestroy.
		case CALL_STATUS_END:
			L.e("CALL_STATUS_END");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callBtn.setText(R.string.call);
					callBtn.setBackgroundResource(R.drawable.video_call_btn_bg);
					customHandler.removeCallbacks(updateTimerThread);
				}
			});
			getInstance().finish();
			break;
		}
	}

	/**
	 * Shows the busy state and a modal dialog whose OK closes the activity. A senderid equal to
	 * this user's own userId is ignored, and a non-numeric one throws NumberFormatException.
	 */
	public void setBustButton(String senderid) {

		if (Integer.valueOf(senderid).intValue() != userId) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callBtn.setText(R.string.busy);
					callBtn.setBackgroundResource(R.drawable.video_decline_btn);
					new AlertDialog.Builder(getInstance())
					.setTitle("Info")
					.setMessage(getString(R.string.busy))
					.setCancelable(false)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									finish();
								}
							}).create().show();
				}
			});
		}

	}

	// send busy
	public void sendBusy(String rec_friendId) {
		// Sends BUSY with the local IP and port to the given id; a failed send is only printed.
		try {
			socketService.onMakeCall(rec_friendId, CALL_STATUS_BUSY,
					BuzzApp.callerip + "", BuzzApp.callerport + "");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Ringtone player. Each playring replaces it with a new instance, and stopcalling releases it.
	 */
	MediaPlayer mediaplyer;
	/**
	 * Loads the raw calling sound into a looping player on the voice-call stream. If loading
	 * throws IOException, the error is printed and prepare is skipped.
	 */
	public void playring() {
		AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.calling);
		mediaplyer = new MediaPlayer();
		mediaplyer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
		mediaplyer.setLooping(true);
		try {
			mediaplyer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(), afd.getLength());
			mediaplyer.prepare();
			mediaplyer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer mp) {
					mediaplyer.start();
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Runs the native UDP call after an accept. It is null until then, so every interrupt checks
	 * it first.
	 */
	Thread udpthread;
	/**
	 * Stops and frees the ringtone, and is called on many paths. Before any dial mediaplyer is
	 * still null, and that exception is printed and ignored, as are failures on a player already
	 * released, so repeat calls only print.
	 */
	public void stopcalling() {
		try{
		mediaplyer.pause();
		mediaplyer.stop();
		mediaplyer.reset();
		mediaplyer.release();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	/**
	 * timertxt, timeInMilliseconds, updatedTime and startTime serve only the call timer.
	 */
	TextView timertxt;
	long timeInMilliseconds = 0L;
	long timeSwapBuff = 0L;
	long updatedTime = 0L;
	private long startTime = 0L;
	private Handler customHandler = new Handler();
	/**
	 * Reposts itself every second until it is removed. Example: updatedTime 125300 ms gives 125
	 * s, which shows as "02:05". timeSwapBuff stays 0 in this class.
	 */
	private Runnable updateTimerThread = new Runnable() {

		public void run() {

			timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

			updatedTime = timeSwapBuff + timeInMilliseconds;

			int secs = (int) (updatedTime / 1000);
			int mins = secs / 60;
			// Minutes are not wrapped into hours: 3725 s shows as "62:05".
			secs = secs % 60;
			timertxt.setText("" + String.format("%02d", mins) + ":"
					+ String.format("%02d", secs));
			customHandler.postDelayed(this, 1000);
		}

	};

	/**
	 * Video frames are ignored; only the audio listener does work here.
	 */
	@Override
	public void onVideoDataPlay(byte[] data, int rotation) {
	}
}
