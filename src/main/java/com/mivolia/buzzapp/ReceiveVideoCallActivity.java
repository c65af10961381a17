/*
 * Runs the screen for an incoming video call: it rings and vibrates, shows the caller, and sends
 * call-status codes through the SocketService singleton. It also keeps the device awake and
 * unlocked and holds audio focus until releaseAll() finishes it. Answering sets callingStatus to
 * CALL_STATUS_ACCEPT, which lets the camera callback queue JPEG frames and keeps camRun sending
 * one encoded frame every 500 ms. Frames from the other side arrive through onVideoDataPlay and
 * are decoded onto imgOpponentPreview. Ending, declining or closeScreen() goes through
 * releaseAll(), and onDestroy() frees the native codec, ringtone, vibration and camera.
 */
package com.mivolia.buzzapp;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivolia.buzzapp.audio.AudioCall;
import com.mivolia.buzzapp.audio.EncodeDecodeVideo;
import com.mivolia.buzzapp.customviews.CameraPreview;
import com.mivolia.buzzapp.models.Users;
import com.mivolia.buzzapp.util.BuzzAppImageLoader;
import com.mivolia.buzzapp.util.Utility;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ReceiveVideoCallActivity extends BaseActivity implements SocketService.AudioCallListener,SocketService.VideoCallListener {

	/**
	 * Status codes passed to SocketService.onMakeVideoCall; callingStatus holds one of them, or 0
	 * before any is set.
	 */
	public static final int CALL_STATUS_START=1 ;
	public static final int CALL_STATUS_CALLING=2 ;
	public static final int CALL_STATUS_MISSED=3 ;
	public static final int CALL_STATUS_ACCEPT=4 ;
	public static final int CALL_STATUS_DECLINE=5 ;
	public static final int CALL_STATUS_END=6 ;
	public static final int CALL_STATUS_BUSY=7 ;
	private AudioManager am;

	/**
	 * Only a permanent focus loss acts: it gives focus back; gains and transient losses are
	 * ignored.
	 */
	AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			switch(focusChange){
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:

				break;
			case AudioManager.AUDIOFOCUS_LOSS:

				am.abandonAudioFocus(afChangeListener);
				break;

			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:

				break;
			case AudioManager.AUDIOFOCUS_GAIN:

				break;

			}
		}
	};


	private EncodeDecodeVideo edVideo;

	private KeyguardManager km;
	private KeyguardManager.KeyguardLock kl;
	private SocketService socketService;
	private Vibrator vibrate;
	private Ringtone ringtone;
	private static ReceiveVideoCallActivity activity;
	private TextView callDeclineBtn,callAnsBtn;
	private Users friendUser;
	private Resources res;
	/**
	 * Gates the whole video path: frames are queued, sent and rescheduled only while this equals
	 * CALL_STATUS_ACCEPT.
	 */
	public int callingStatus;
	/**
	 * Registered in onResume and unregistered in onPause, so the re-attach broadcast is handled
	 * only while the screen is in front.
	 */
	private IntentFilter reintServiceFilter = new IntentFilter("action_re-int_service_object");
	private PowerManager.WakeLock wl;



	/**
	 * Re-fetches the SocketService singleton and re-attaches this screen as its audio-call
	 * and video-call listener.
	 */
	private BroadcastReceiver reintServiceReceiver=new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			socketService=SocketService.getInstance();
			socketService.setAudioCallListener(ReceiveVideoCallActivity.this);		
			socketService.setVideoCallListener(ReceiveVideoCallActivity.this);
		}
	};

	private String friendID="";
	private String prevFriendID="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call);

		activity=this;

		res=getResources();

		socketService=SocketService.getInstance();
		socketService.setAudioCallListener(this);
		socketService.setVideoCallListener(this);

		// Opened here and closed in onDestroy, so each screen instance owns one open session of
		// the native audio library.
		BuzzApp.nativeLib.open(AudioCall.SAMPLE_BITRATE, AudioCall.SAMPLE_RATE, AudioCall.AOT, true);
		edVideo = new EncodeDecodeVideo(socketService,friendID);

		km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		kl = km.newKeyguardLock("MyKeyguardLock");
		kl.disableKeyguard();


		am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		am.requestAudioFocus(afChangeListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,"CALL_WAKEUP");
		wl.acquire();


		// With no stored ringtone the default ringtone's path is parsed, but that Uri is unused,
		// since the else branch below then uses the default ringtone Uri directly.
		Uri uri = Uri.parse(pref.getString("video_call_ring", Settings.System.DEFAULT_RINGTONE_URI.getPath()));
		boolean chatVibrate=pref.getBoolean("video_vibrate", true);

		if(chatVibrate)
		{
			long[] pattern = { 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
			vibrate = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			// Repeat index -1 plays the pattern once rather than looping.
			vibrate.vibrate(pattern, -1);
		}

		if (pref.contains("video_call_ring")) 	
			ringtone = RingtoneManager.getRingtone(this, uri);
		else 
			ringtone = RingtoneManager.getRingtone(this, Settings.System.DEFAULT_RINGTONE_URI);

		ringtone.play();

		Intent intent = getIntent();
		friendUser = (Users) intent.getExtras().getSerializable("friend");
		friendID=friendUser._ID+"";

		TextView oppNameView=(TextView)findViewById(R.id.opponent_name);
		oppNameView.setText(friendUser.fullName);

		callAnsBtn=(TextView)findViewById(R.id.video_answer);
		callAnsBtn.setVisibility(View.VISIBLE);
		callAnsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{

					if(ringtone!=null)
					{
						if (ringtone.isPlaying()) 
							ringtone.stop();	
					}
					ringtone = null;
					if(vibrate!=null)
						vibrate.cancel();

					callDeclineBtn.setText(R.string.end);
					callAnsBtn.setVisibility(View.GONE);
					videoToggle.setVisibility(View.VISIBLE);

					// Set before posting camRun, because camRun reschedules itself only while the
					// status is accepted.
					callingStatus = CALL_STATUS_ACCEPT;
					socketService.onMakeVideoCall(friendID,callingStatus);

					BuzzApp.isBusy=true;
					camHandler.post(camRun);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		callDeclineBtn=(TextView)findViewById(R.id.video_decline);
		callDeclineBtn.setVisibility(View.VISIBLE);
		callDeclineBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					// After the call is accepted this button ends the call, releasing the keyguard,
					// audio focus and wake lock, and finishes. Before that, it declines and then
					// releases them.
					if(callingStatus==CALL_STATUS_ACCEPT){
						callingStatus = CALL_STATUS_END;
						socketService.onMakeVideoCall(friendID,callingStatus);
						releaseAll();
						return;
					}
					else {
						callingStatus = CALL_STATUS_DECLINE;
						socketService.onMakeVideoCall(friendID,callingStatus);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				// Also reached when sending the status throws, so the screen still closes; on the
				// end-call path isBusy is reset by onDestroy instead.
				releaseAll();
				BuzzApp.isBusy=false;
			}
		});

		BuzzAppImageLoader iLoader=new BuzzAppImageLoader(this);
		ImageView profilePicView=(ImageView)findViewById(R.id.profile_pic);
		if(!friendUser.imagePath.isEmpty())
			iLoader.DisplayImage(friendUser.imagePath, profilePicView);
		else{
			profilePicView.setVisibility(View.GONE);
			findViewById(R.id.default_profile_pic).setVisibility(View.VISIBLE);
		}


		videoContainer=findViewById(R.id.videoContainer);
		videoToggle=findViewById(R.id.videoToggle);

		videoToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hiding stops the preview, and with it new frames; showing opens the camera if
				// needed and restarts the preview.
				if(videoContainer.getVisibility()==View.VISIBLE){
					if (mCamera != null) 
						mCamera.stopPreview();
					videoContainer.setVisibility(View.GONE);
				}
				else{
					initCamera();
					if (mCamera != null) 
						mCamera.startPreview();					
					videoContainer.setVisibility(View.VISIBLE);	
					// Reposted so that sending resumes at once; it replaces a pending run.
					camHandler.post(camRun);
				}
			}
		});

		imgOpponentPreview=(ImageView) findViewById(R.id.imgOpponentPreview);
		// The camera opens and its preview shows before the call is answered, but no frames are
		// queued until the status is accepted.
		initCamera();
		videoContainer.setVisibility(View.VISIBLE);	

	}

	private Camera mCamera;
	private CameraPreview mCameraPreview;

	/**
	 * Opens the camera once; if opening fails mCamera stays null and the next call tries again.
	 */
	protected void initCamera() {

		if(mCamera==null)
		{
			mCamera=getCameraInstance();
			if(mCamera==null)
				return;

			mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {

				@Override
				public void onPreviewFrame(byte[] data, Camera camera) {
					if(isSkipFrame==true){
						camera.addCallbackBuffer(data);
						isSkipFrame=false;
					}
					else{
						// Each accepted frame is read at the current preview size and compressed
						// whole to JPEG at quality 50.
						if(callingStatus==CALL_STATUS_ACCEPT){
							Camera.Parameters parameters = camera.getParameters();
							int width = parameters.getPreviewSize().width;
							int height = parameters.getPreviewSize().height;

							YuvImage yuv = new YuvImage(data, parameters.getPreviewFormat(), width, height, null);

							ByteArrayOutputStream out = new ByteArrayOutputStream();
							yuv.compressToJpeg(new Rect(0, 0, width, height), 50, out);

							byte[] bb = out.toByteArray();
							if(bb!=null){
								// Only the newest frame waits, as camRun sends one per 500 ms.
								videoDataList.clear();
								videoDataList.add(bb);
							}
						}
						// Hands the buffer back so the camera can fill it with the next frame.
						camera.addCallbackBuffer(data);
					}
				}
			});
			mCameraPreview = new CameraPreview(this, mCamera);
			FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
			preview.addView(mCameraPreview);
		}
	}

	int rotation;
	/**
	 * Computes the orientation in degrees from the camera's mounting and the display rotation and
	 * stores it in rotation, which is also sent with every frame. Example: front camera at 270
	 * with display at ROTATION_90 gives (270+90)%360=0, then (360-0)%360=0; at ROTATION_0 it gives
	 * 270, then 90.
	 */
	private void setUpCamera(Camera camera) {
		int rotDegree=0;

		Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, info);
		rotation = getWindowManager().getDefaultDisplay()
				.getRotation();

		switch (rotation) {
		case Surface.ROTATION_0: 
			rotDegree = 0; 
			break;
		case Surface.ROTATION_90: 
			rotDegree = 90; 
			break;
		case Surface.ROTATION_180: 
			rotDegree = 180; 
			break;
		case Surface.ROTATION_270: 
			rotDegree = 270; 
			break;
		}

		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			rotation = (info.orientation + rotDegree) % 360;
			// front camera preview is mirrored
			rotation = (360 - rotation) % 360;			
		} else {
			// Back camera example: orientation 90 with display at ROTATION_90 gives
			// (90-90+360)%360=0.
			rotation = (info.orientation - rotDegree + 360) % 360;
		}


		camera.setDisplayOrientation(rotation);

		Camera.Parameters params = camera.getParameters();
		// Requests 10 frames per second; with camRun sending every 500 ms, about five frames
		// arrive per send and all but the newest are dropped.
		params.setPreviewFrameRate(10);

		List<String> FocusModes = params.getSupportedFlashModes();
		if (FocusModes != null
				&& FocusModes
				.contains("continuous-picture")) {
			params
			.setFlashMode("continuous-picture");
		}

		params.setRotation(rotation);

		List<Camera.Size> prevSizeList=params.getSupportedPreviewSizes();
		// Uses the first supported size whose width is strictly between 200 and 300; if none
		// qualifies, the camera's default size stays.
		for(Camera.Size size:prevSizeList)
		{
			if(size.width>200 && size.width<300)
			{
				params.setPreviewSize(size.height, size.width);
				params.setPreviewSize(size.width, size.height);
				break;
			}
		}
		camera.setParameters(params);
	}

	/**
	 * Returns null if the front camera cannot be opened; if opening works but setUpCamera throws,
	 * the open camera is still returned, its setup unfinished.
	 */
	private Camera getCameraInstance() {
		Camera c = null;
		try {
			c = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
			setUpCamera(c);
		} catch (Exception e) {
		}
		return c;
	}

	@Override
	public void onBackPressed() {

	}

	@Override
	protected void onResume() {
		super.onResume();

		Utility.setLanguage(res, pref);

		// onPause blanks friendID and keeps its value in prevFriendID, so frames sent while paused
		// carry an empty id until it is restored here.
		if(!prevFriendID.isEmpty())
			friendID=prevFriendID;

		registerReceiver(reintServiceReceiver, reintServiceFilter);

		if(socketService!=null)
		{
			try{
				// Re-sends the current status on every resume; on the first resume no status has
				// been set yet, so 0 is sent.
				socketService.onMakeVideoCall(friendID,callingStatus);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		if(mCamera!=null)
			mCamera.startPreview();

	}

	@Override
	protected void onPause() {
		super.onPause();
		prevFriendID=friendID;
		friendID="";
		try{
			unregisterReceiver(reintServiceReceiver);
		}
		catch(Exception e){
			e.printStackTrace();
		}

		if(mCamera!=null)
			mCamera.stopPreview();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Closes the native session opened in onCreate.
		BuzzApp.nativeLib.close();

		if(ringtone!=null)
		{
			if (ringtone.isPlaying()) 
				ringtone.stop();	
		}
		ringtone = null;
		if(vibrate!=null)
			vibrate.cancel();

		if(mCamera!=null)
		{
			mCamera.release();
			mCamera=null;
		}
		// Stops the send loop so no frame is sent after the camera is released.
		camHandler.removeCallbacks(camRun);

		BuzzApp.isBusy=false;
	}

	/**
	 * Returns the most recently created screen, or null before any has been created; the reference
	 * stays after that screen finishes.
	 */
	public static ReceiveVideoCallActivity getInstance(){

		return activity;
	}

	/**
	 * Acts on the static instance, not necessarily the object it is called on.
	 */
	public void closeScreen(){
		if(activity!=null)
			activity.releaseAll();
	}

	private void releaseAll(){
		// An exception at any step skips the remaining ones, including finish(), and is swallowed.
		try{
			if(kl!=null)
				kl.reenableKeyguard();
			am.abandonAudioFocus(activity.afChangeListener);
			wl.release();
			finish();
		}
		catch(Exception e)
		{}
	}

	@Override
	public void onAudioDataPlay(byte[] bufPlay,int len) {
	}

	/**
	 * Reports busy to another caller's id without changing this call's status.
	 */
	public void sendBusy(String rec_friendId) {
		try{
			socketService.onMakeVideoCall(rec_friendId,CALL_STATUS_BUSY);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private boolean isSkipFrame;

	private ImageView imgOpponentPreview;
	/**
	 * Holds at most one JPEG frame, since the preview callback clears it before adding.
	 */
	List<byte[]> videoDataList = new ArrayList<byte[]>();
	private Handler camHandler = new Handler();
	/**
	 * Sends at most one queued frame per run and, while the call is accepted, reschedules itself
	 * 500 ms later, also when the queue is empty; a new run replaces a pending one. Frames are
	 * dequeued even when the call is not accepted.
	 */
	private Runnable camRun=new Runnable() {

		@Override
		public void run() {
			if(videoDataList.size()>0){

				byte[] bb = videoDataList.get(0);
				if(socketService!=null && callingStatus==CALL_STATUS_ACCEPT){
					try{

						// The frame is encoded and sent with the same rotation value so the
						// receiver can rotate it back.
						bb = edVideo.encodeData(bb,rotation+"");
						socketService.sendVideoCallPackets(bb,friendID,rotation+"");
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
				videoDataList.remove(0);
			}
			camHandler.removeCallbacks(this);
			if(callingStatus==CALL_STATUS_ACCEPT)
				camHandler.postDelayed(this, 500);
		}
	};

	@Override
	public void onVideoDataPlay(final byte[] data, final int rotation) {
		runOnUiThread(new Runnable() {
			public void run() {
		// Runs on the UI thread because it updates imgOpponentPreview; a null decode result or
		// undecodable bytes leave the last image shown.
		byte[] bs=edVideo.decodeData(data, imgOpponentPreview, rotation);
		Bitmap bitmap = bs == null ? null : BitmapFactory.decodeByteArray(bs,0,bs.length);
		if(bitmap!=null)
		{
			matrix.setRotate(rotation);
			imgOpponentPreview.setImageMatrix(matrix);
			imgOpponentPreview.setImageBitmap(bitmap);
			imgOpponentPreview.invalidate();
		}
			}
		});
	}

	private View videoContainer,videoToggle;

	Matrix matrix = new Matrix();
}
