/*
 * Runs the callee's side of an incoming audio call. onCreate opens the native audio and socket
 * layer, wakes and unlocks the screen, starts ringing, and logs a "Call at" message for the
 * caller. The answer and decline buttons report each status change to the peer through
 * SocketService.onMakeCall and tear the call down through releaseAll. Answering swaps
 * BuzzApp.callerip and callerport from this device's own address to the caller's, points the
 * native peer at it, and starts the UDP thread, AudioCall and the on-screen timer. A static
 * reference to the live instance lets other code reach it through getInstance, closeScreen and
 * sendBusy.
 */
package com.mivolia.buzzapp;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivolia.buzzapp.audio.AudioCall;
import com.mivolia.buzzapp.models.MessageStatus;
import com.mivolia.buzzapp.models.MessageType;
import com.mivolia.buzzapp.models.SingleChat;
import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.BuzzAppImageLoader;
import com.mivolia.buzzapp.util.L;
import com.mivolia.buzzapp.util.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReceiveCallActivity extends BaseActivity implements SocketService.AudioCallListener {

	private KeyguardManager.KeyguardLock kl;
	private View videoContainer;
	private TextView callAnsBtn, callDeclineBtn;
	private KeyguardManager km;
	public int callingStatus;
	private Users friendUser;
	private PowerManager.WakeLock wl;
	/**
	 * Only registered between onResume and onPause, so a re-created SocketService is picked up
	 * only while this screen is in the foreground.
	 */
	private IntentFilter reintServiceFilter = new IntentFilter("action_re-int_service_object");
	TextView timertxt;
	/**
	 * CALL STATUS CODES
	 */
	public static final int CALL_STATUS_START = 1;
	public static final int CALL_STATUS_CALLING = 2;
	public static final int CALL_STATUS_MISSED = 3;
	public static final int CALL_STATUS_ACCEPT = 4;
	public static final int CALL_STATUS_DECLINE = 5;
	public static final int CALL_STATUS_END = 6;
	public static final int CALL_STATUS_BUSY = 7; // BUSY ON ANOTHER CALL
	private Vibrator vibrate;
	private Ringtone ringtone;
	private AudioCall call;
	/**
	 * Set in onCreate and never cleared here, so getInstance and closeScreen keep pointing at the
	 * last created instance even after it is destroyed.
	 */
	private static ReceiveCallActivity activity;
	ImageView speaker;
	AudioManager audioManager;

	private SocketService socketService;
	Thread udpthread;
	int SenderIp=0,SenderPort=0;
	private AudioManager am;
	private String friendID = "",prevFriendID="";
	private Resources res;
	AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
			// Only a permanent loss gives the focus up. Transient losses keep the request made in
			// onCreate.
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				am.abandonAudioFocus(afChangeListener);
			}
		}
	};
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_call);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		// The "Ip" and "Port" extras must both be present. A non-empty value must be a decimal
		// integer, or Integer.valueOf throws. An empty value leaves the field at 0.
		if (!extras.getString("Ip").equals("")) {
			SenderIp=Integer.valueOf(extras.getString("Ip"));
		}
		if (!extras.getString("Port").equals("")) {
			SenderPort=Integer.valueOf(extras.getString("Port"));
		}

		activity = this;
		res=getResources();

		socketService = SocketService.getInstance();
		socketService.setAudioCallListener(this);
		BuzzApp.nativeLib.open(AudioCall.SAMPLE_BITRATE, AudioCall.SAMPLE_RATE,
				AudioCall.AOT, true);
		BuzzApp.nativeLib.openServerSocket();
		// Until the call is answered, BuzzApp.callerip and callerport hold this device's own
		// address as reported by the native layer. They are sent to the peer in every status
		// message.
		BuzzApp.nativeLib.getMyIP(BuzzApp.getnetworkstate(getInstance()));
		BuzzApp.callerip = BuzzApp.nativeLib.callerip;
		BuzzApp.callerport = BuzzApp.nativeLib.callerport;
		/*
		 * Keyguard Manager
		 */
		km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		kl = km.newKeyguardLock("MyKeyguardLock");
		kl.disableKeyguard();
		/*
		 * Audio Focus Manager
		 */
		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		am.requestAudioFocus(afChangeListener,
				// Use the voice call stream.
				AudioManager.STREAM_VOICE_CALL,
				// Request permanent focus.
				AudioManager.AUDIOFOCUS_GAIN);

		/*
		 * Wakelock
		 */
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		wl = pm.newWakeLock(
				PowerManager.FULL_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP, "CALL_WAKEUP");
		wl.acquire();

		/*
		 * Ring when incoming call
		 */
		Uri alarmUri = Uri.parse(pref.getString("video_call_ring",
				Settings.System.DEFAULT_RINGTONE_URI.getPath()));
		boolean isVibrate = pref.getBoolean("video_vibrate", true);
		if (isVibrate) {
			long pattern[] = { 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 };
			vibrate = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			// Repeat index -1 plays the on/off pattern once without looping.
			vibrate.vibrate(pattern, -1);
		}
		if (pref.contains("video_call_ring")) {
			ringtone = RingtoneManager.getRingtone(this, alarmUri);
		} else {
			ringtone = RingtoneManager.getRingtone(this,
					Settings.System.DEFAULT_RINGTONE_URI);
		}
		ringtone.play();

		 friendUser = (Users) extras.getSerializable(
		 "friend");
		// friendID may be cleared by onPause and restored by onResume, so click handlers read
		// whichever value is current.
		friendID = ""+ friendUser._ID;
		try {
			SingleChat messageTable = new SingleChat();
			messageTable.groupId=0;
			messageTable.isExtraInfo = true;
			messageTable.receiver = String.valueOf(userId);
			messageTable.sender = friendID;
			messageTable.msgTime = System.currentTimeMillis();
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			messageTable.message = "Call at "
					+ sdf.format(new Date(messageTable
							.msgTime));
			messageTable.messageType = com.mivolia.buzzapp.models.MessageType.T;
			messageTable.messageStatus = com.mivolia.buzzapp.models.MessageStatus.READ;
			BuzzApp.dbSource.newMessage(messageTable,null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		timertxt=(TextView) findViewById(R.id.timertxt);
		TextView oppNameView = (TextView) findViewById(R.id.opponent_name);
		oppNameView.setText(friendUser.fullName);

		speaker = (ImageView) findViewById(R.id.speaker);
		speaker.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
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
		callAnsBtn = (TextView) findViewById(R.id.video_answer);
		callAnsBtn.setVisibility(View.VISIBLE);
		callAnsBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					 if(ringtone!=null && ringtone.isPlaying())
					 ringtone.stop();
					 ringtone=null;
					if (vibrate != null)
						vibrate.cancel();

					callDeclineBtn.setText(R.string.end);
					callAnsBtn.setVisibility(View.GONE);
					callingStatus = CALL_STATUS_ACCEPT;

					// Acceptance is reported with this device's own address before the fields are
					// overwritten with the caller's, so the peer learns where to send audio.
					socketService.onMakeCall(friendID, callingStatus,""+BuzzApp.callerip,""+BuzzApp.callerport);

					BuzzApp.callerip=SenderIp;
					BuzzApp.callerport=SenderPort;
					BuzzApp.nativeLib.setPeerIP(BuzzApp.callerip, BuzzApp.callerport);
					// udpcall runs on its own thread so the UI thread is not blocked. onDestroy
					// interrupts this thread.
					udpthread=new Thread(new Runnable() {
						
						@Override
						public void run() {
							L.e("setCallStatus");
							BuzzApp.nativeLib.udpcall();
						}
					});
					udpthread.start();

					 call = new AudioCall(socketService, friendID,activity);
					 BuzzApp.isBusy=true;
					call.startCall();
					startTime = SystemClock.uptimeMillis();
					// A delay of 0 shows "00:00" at once. After that the runnable reschedules
					// itself every second.
					customHandler.postDelayed(updateTimerThread, 0);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		callDeclineBtn = (TextView) findViewById(R.id.video_decline);
		callDeclineBtn.setVisibility(View.VISIBLE);
		callDeclineBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Once the call has been accepted, this button acts as "end". The early return
					// skips the isBusy reset below, which onDestroy performs when the finish()
					// inside releaseAll takes effect.
					if (callingStatus == CALL_STATUS_ACCEPT) {
						callingStatus = CALL_STATUS_END;
						customHandler.removeCallbacks(updateTimerThread);
						socketService.onMakeCall(friendID, callingStatus,""+BuzzApp.callerip,""+BuzzApp.callerport);
						releaseAll();
						
						return;
					} else {
						callingStatus = CALL_STATUS_DECLINE;
						
						socketService.onMakeCall(friendID, callingStatus,""+BuzzApp.callerip,""+BuzzApp.callerport);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				
				releaseAll();
				BuzzApp.isBusy=false;
			}
		});
		BuzzAppImageLoader loader = new BuzzAppImageLoader(this);
		ImageView call_img = (ImageView) findViewById(R.id.profile_pic);

		if (!friendUser.imagePath.isEmpty()) {

			// show the profile pic
			loader.DisplayImage(friendUser.imagePath, call_img);
		} else {
			call_img.setVisibility(View.GONE);
			// show default profile image
			findViewById(R.id.default_profile_pic).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	protected void onResume() {
		super.onResume();
		Utility.setLanguage(res, pref);
		// This restores the ID that onPause cleared, so status messages from onResume go to the
		// right user.
		if (!prevFriendID.isEmpty())
			friendID = prevFriendID;
		registerReceiver(reintServiceReceiver, reintServiceFilter);
		if (socketService != null) {
			try {
				// The current status is re-sent on every resume. On the first resume this is 0,
				// because no button has been pressed yet.
				socketService.onMakeCall(friendID, callingStatus,""+ BuzzApp.callerip,""
						+ BuzzApp.callerport);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	protected void onPause() {
		super.onPause();
		prevFriendID = friendID;
		// While paused, friendID is empty, so any onMakeCall made from this instance in that
		// window carries an empty ID.
		friendID = "";
		try {
			unregisterReceiver(reintServiceReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// releaseAll has usually already run from a button, so calls such as endCall may run
		// twice. Steps after releaseAll clear the shared BuzzApp call state even if releaseAll
		// threw.
		releaseAll();
		if (call != null)
			call.endCall();
		BuzzApp.nativeLib.close();
		if (udpthread != null)
			udpthread.interrupt();
		BuzzApp.callerip = 0;
		BuzzApp.callerport = 0;
		if (ringtone != null && ringtone.isPlaying())
			ringtone.stop();
		ringtone = null;
		if (vibrate != null)
			vibrate.cancel();
		BuzzApp.isBusy=false;
		AudioCall.isSpeakerOn=false;
		if (customHandler != null) {
			customHandler.removeCallbacks(updateTimerThread);
		}

	}

	public static ReceiveCallActivity getInstance() {
		return activity;
	}

	public void closeScreen() {
		if (activity != null)
			activity.releaseAll();
	}

	/**
	 * All steps share one try block, so an exception in any step skips the remaining ones,
	 * including finish(), and is swallowed silently.
	 */
	private void releaseAll() {
		try {

			BuzzApp.nativeLib.closeServerSocket();
			if (call != null)
				call.endCall();
			if (kl != null)
				kl.reenableKeyguard();
			am.abandonAudioFocus(afChangeListener);
			wl.release();
			finish();
		} catch (Exception e) {
		}
	}

	@Override
	public void onAudioDataPlay(byte[] bufPlay, int len) {
		// call is created only when the call is answered. Audio delivered before that would
		// dereference null.
		call.pushUpPlayData(bufPlay, len);
	}

	private BroadcastReceiver reintServiceReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Re-bind to the recreated socket service
			socketService = SocketService.getInstance();
			socketService.setAudioCallListener(ReceiveCallActivity.this);
		}
	};
	/**
	 * Tells a second caller that this device is busy, using this device's current address.
	 * callingStatus and the active call are left untouched.
	 */
	public void sendBusy(String rec_friendId) {
		try {
			socketService.onMakeCall(rec_friendId, CALL_STATUS_BUSY,""+BuzzApp.callerip,""
					+ BuzzApp.callerport);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	long timeInMilliseconds = 0L;
	long timeSwapBuff = 0L;
	long updatedTime = 0L;
	private long startTime = 0L;
	private Handler customHandler = new Handler();
	private Runnable updateTimerThread = new Runnable() {

		public void run() {

			// This gives the elapsed time since the call was answered, plus timeSwapBuff. For
			// example, 125000 ms gives secs 125, then mins 2 and secs 5, so the text shows
			// "02:05".
			timeInMilliseconds = SystemClock.uptimeMillis() - startTime;

			updatedTime = timeSwapBuff + timeInMilliseconds;

			int secs = (int) (updatedTime / 1000);
			int mins = secs / 60;
			secs = secs % 60;
			timertxt.setText(String.format("%02d", mins) + ":"
					+ String.format("%02d", secs) );
			customHandler.postDelayed(this, 1000);
		}

	};

}
