/*
 * Runs an outgoing video call. The single call button steps `callingStatus` through the
 * CALL_STATUS codes, and `callRun` re-sends the current status to `friendID` through SocketService
 * every 500 ms until the call is accepted, declined, cancelled or times out. SocketService reports
 * the peer's answer through `setCallStatus` and delivers incoming frames to `onVideoDataPlay`,
 * which decodes and shows them rotated. Front-camera preview frames are JPEG-compressed in the
 * preview callback, and only the newest is kept in `videoDataList`. `camRun` sends that frame
 * every 500 ms, but only while the status is CALL_STATUS_ACCEPT. `BuzzApp.isBusy` is set while a
 * call is in progress and cleared when it ends or the screen is destroyed.
 */
package com.mivolia.buzzapp;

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
import android.os.Bundle;
import android.os.Handler;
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

@SuppressWarnings("deprecation")
public class MakeVideoCallActivity extends BaseActivity implements SocketService.AudioCallListener,
		SocketService.VideoCallListener {
	private View videoContainer, videoToggle;
	private CameraPreview mCameraPreview;
	private Camera mCamera;
	private int rotation;
	/**
	 * When set, the next preview frame is handed straight back to the camera without being
	 * encoded, and the flag clears itself, so one frame is dropped.
	 */
	boolean isSkipFrame;
	private ImageView imgOpponentPreview;
	/**
	 * These status codes are sent to the peer through onMakeVideoCall and drive the button's
	 * switch; the initial 0, or -1, falls to the default case, which starts a new call.
	 */
	public static final int CALL_STATUS_START = 1, CALL_STATUS_CALLING = 2, CALL_STATUS_ACCEPT = 4;
	/**
	 * After a call starts, missedCallRun runs this many milliseconds later (15 s) unless the call
	 * was accepted or declined first.
	 */
	public static final int MISSED_CALL_DELAY = 15000;
	public static final int CALL_STATUS_MISSED = 3, CALL_STATUS_END = 6, CALL_STATUS_DECLINE = 5;
	public static final int CALL_STATUS_BUSY = 7;
	private SocketService socketService;
	/**
	 * Set in onCreate so getInstance returns the most recently created screen; nothing in this
	 * class clears it.
	 */
	private static MakeVideoCallActivity activity;
	private TextView callBtn;
	private int callingStatus;
	private Resources res;
	private IntentFilter reintServiceFilter = new IntentFilter(
			"action_re-int_service_object");
	/**
	 * When the service object is re-created, this fetches the new SocketService singleton and
	 * re-attaches both listeners; it is registered only between onResume and onPause.
	 */
	private BroadcastReceiver reintServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			socketService = SocketService.getInstance();
			socketService.setAudioCallListener(MakeVideoCallActivity.this);
			socketService.setVideoCallListener(MakeVideoCallActivity.this);
		}
	};
	/**
	 * onPause empties friendID and keeps it in prevFriendID, and onResume puts it back, so
	 * anything sent while paused carries an empty id.
	 */
	private String friendID = "", prevFriendID = "";
	private Users friendUser;
	EncodeDecodeVideo edVideo;
	private Matrix matrix = new Matrix();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call);

		activity = this;
		res = getResources();
		socketService = SocketService.getInstance();
		socketService.setAudioCallListener(this);
		socketService.setVideoCallListener(this);
		BuzzApp.nativeLib.open(AudioCall.SAMPLE_BITRATE, AudioCall.SAMPLE_RATE, AudioCall.AOT, true);
		edVideo = new EncodeDecodeVideo(socketService, friendID);
		Intent intent = getIntent();
		friendUser = (Users) intent.getExtras().getSerializable("friend");
		friendID = String.valueOf(friendUser._ID);
		
		TextView oppNameView = (TextView) findViewById(R.id.opponent_name);
		oppNameView.setText(friendUser.fullName);

		callBtn = (TextView) findViewById(R.id.video_call);
		callBtn.setVisibility(View.VISIBLE);
		// Trace from a fresh screen: status 0 hits default and becomes START. callRun runs at
		// once, sends START and switches the status to CALLING. missedCallRun is queued for 15 s.
		callBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					switch (callingStatus) {
					// Pressed before callRun has moved START to CALLING: -1 stops callRun from
					// rescheduling, and the next press falls to default and starts again.
					case CALL_STATUS_START:
						BuzzApp.isBusy = true;
						callingStatus = -1;
						callBtn.setText(R.string.call);
						break;
					case CALL_STATUS_CALLING:
						// isCancel keeps missedCallRun from showing the not-answering toast; the
						// missed path is run now instead of waiting for the 15 s delay.
						isCancel = true;
						callingStatus = CALL_STATUS_MISSED;
						callBtn.setBackgroundResource(R.drawable.video_call_btn_bg);
						handler.removeCallbacks(callRun);
						handler.removeCallbacks(missedCallRun);
						handler.post(missedCallRun);
						break;
					case CALL_STATUS_ACCEPT:
						// END is sent to the peer once; pressing again then reaches the END case
						// and closes the screen.
						callingStatus = CALL_STATUS_END;
						callBtn.setText(R.string.call);
						callBtn.setBackgroundResource(R.drawable.video_call_btn_bg);
						try {
							socketService.onMakeVideoCall(friendID, callingStatus);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case CALL_STATUS_END:
						BuzzApp.isBusy = false;
						finish();
						break;
					default:
						BuzzApp.isBusy = true;
						isDeclineAccept = false;
						callingStatus = CALL_STATUS_START;
						callBtn.setText(R.string.cancel);
						callBtn.setBackgroundResource(R.drawable.video_decline_btn);
						handler.post(callRun);
						handler.postDelayed(missedCallRun, MISSED_CALL_DELAY);
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		BuzzAppImageLoader iLoader = new BuzzAppImageLoader(this);
		ImageView profilePicView = (ImageView) findViewById(R.id.profile_pic);
		if (!friendUser.imagePath.isEmpty()) {
			iLoader.DisplayImage(friendUser.imagePath, profilePicView);
		} else {
			profilePicView.setVisibility(View.GONE);
			findViewById(R.id.default_profile_pic).setVisibility(View.VISIBLE);
		}
	    videoContainer = findViewById(R.id.videoContainer);
	    videoToggle = findViewById(R.id.videoToggle);
	    // Hiding stops the preview. Showing reopens the camera only if none is held, restarts the
	    // preview and kicks camRun, which keeps running only if the call is accepted.
	    videoToggle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (videoContainer.getVisibility() == View.VISIBLE) {
					  if (mCamera != null) mCamera.stopPreview();
					  videoContainer.setVisibility(View.GONE);
				} else {
				      initCamera();
				      if (mCamera != null) mCamera.startPreview();
				      videoContainer.setVisibility(View.VISIBLE);
				      camHandler.post(camRun);
				}
			}
		});
	    imgOpponentPreview = (ImageView) findViewById(R.id.imgOpponentPreview);
	    initCamera();
	    videoContainer.setVisibility(View.VISIBLE);
	    camHandler.post(camRun);
	}

	/**
	 * Opens the front camera only when none is held, and silently does nothing if opening failed.
	 * The buffered preview callback is registered before the preview view is attached.
	 */
	protected void initCamera() {
	    if (mCamera == null) {
	      mCamera = getCameraInstance();
	      if (mCamera == null) return;
	      mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
	        public void onPreviewFrame(byte[] data, Camera camera) {
                if (isSkipFrame){
                    // The buffer must go back to the camera so it can be filled again; this
                    // happens in both branches.
                    camera.addCallbackBuffer(data);
                    isSkipFrame = false;
                }
                else { 
                    // compress the preview frame to JPEG and queue it for sending
                    Camera.Parameters parameters = camera.getParameters();
                    int imageFormat = parameters.getPreviewFormat();
                    int w = parameters.getPreviewSize().width;
                    int h = parameters.getPreviewSize().height;
                    YuvImage yuv = new YuvImage(data, imageFormat, w, h, null);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // The whole frame is compressed at JPEG quality 50.
                    yuv.compressToJpeg(new Rect(0, 0, w, h), 50, out);
                    byte[] bb = out.toByteArray();
                    // only the newest frame waits, as camRun sends one per 500 ms
                    if (bb != null) { videoDataList.clear(); videoDataList.add(bb); }
                    camera.addCallbackBuffer(data);
                }
	        }
	      });
	      mCameraPreview = new CameraPreview(this, mCamera);
	      FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
	      preview.addView(mCameraPreview);
	    }
	}
	/**
	 * Computes the display orientation from the front camera's mounting angle and the screen
	 * rotation. Example: sensor 270 at ROTATION_0 gives (270+0)%360=270, then (360-270)%360=90.
	 * The same result is stored in `rotation` and sent with every frame.
	 */
	private void setUpCamera(final Camera c) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, info);

		int degree = 0;
		rotation = getWindowManager().getDefaultDisplay().getRotation();
		switch (rotation) {
		case Surface.ROTATION_0:
			degree = 0;
			break;
		case Surface.ROTATION_90:
			degree = 90;
			break;
		case Surface.ROTATION_180:
			degree = 180;
			break;
		case Surface.ROTATION_270:
			degree = 270;
			break;
		}

		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			rotation = (info.orientation + degree) % 360;
			// Mirrors the angle for the front camera: at ROTATION_90 with sensor 270,
			// (270+90)%360=0 and then 0 stays 0.
			rotation = (360 - rotation) % 360;
		} else {
			rotation = (info.orientation - degree + 360) % 360;
		}
		c.setDisplayOrientation(rotation);

		Camera.Parameters params = c.getParameters();

		// At 10 fps, with camRun sending one frame per 500 ms, most frames are replaced in
		// videoDataList before they are sent.
		params.setPreviewFrameRate(10);
		List<String> focusModes = params.getSupportedFocusModes();
		if (focusModes != null
				&& focusModes
						.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}
		params.setRotation(rotation);
		// Takes the first supported size whose width is from 201 to 299; the second call overrides
		// the first, so width stays width. If no size matches, the camera default is kept.
		List<Camera.Size> prevSizeList = params.getSupportedPreviewSizes();
		for (Camera.Size size : prevSizeList) {
			if (size.width > 200 && size.width < 300) {
				params.setPreviewSize(size.height, size.width);
				params.setPreviewSize(size.width, size.height);
				break;
			}
		}
		c.setParameters(params);
	}

	/**
	 * Returns null if open fails. If setUpCamera throws after a successful open, the opened camera
	 * is still returned, only partly configured.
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

	private boolean isDeclineAccept, isCancel;
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Utility.setLanguage(res, pref);

		// Restores the id emptied in onPause; it is skipped on the first resume, when prevFriendID
		// is still empty.
		if (!prevFriendID.isEmpty()) {
			friendID = prevFriendID;
		}
		registerReceiver(reintServiceReceiver, reintServiceFilter);
		if (mCamera != null) mCamera.startPreview();
	}

	@Override
	protected void onPause() {
		super.onPause();
		prevFriendID = friendID;
		friendID = "";
		try { unregisterReceiver(reintServiceReceiver); } catch (Exception e) { e.printStackTrace(); }
		if (mCamera != null) mCamera.stopPreview();
	}
	
	/**
	 * Releases the camera, stops the frame sender and clears the busy flag whichever state the
	 * call was in.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (mCamera != null){
		      mCamera.release();
		      mCamera = null;
		}
		camHandler.removeCallbacks(camRun);
		BuzzApp.isBusy = false;
	}
	public static MakeVideoCallActivity getInstance() {
		return activity;
	}

	/**
	 * May be called off the UI thread: status and flags change at once, while view changes go
	 * through runOnUiThread.
	 */
	public void setCallStatus(int callStatus) {
		callingStatus = callStatus;
		switch (callStatus) {
		case CALL_STATUS_ACCEPT:
			// If a callRun is already queued, this makes it return without sending and clears the
			// flag again.
			isDeclineAccept = true;
			handler.removeCallbacks(callRun);
			handler.removeCallbacks(missedCallRun);
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					BuzzApp.isBusy = true;
					callBtn.setText(R.string.end);
					callBtn.setBackgroundResource(R.drawable.video_decline_btn);
					// start video streaming here
					videoToggle.setVisibility(View.VISIBLE);
					// Starts the 500 ms frame sender; camRun keeps reposting because the status is
					// now ACCEPT.
					camHandler.post(camRun);
				}
			});
			break;
		case CALL_STATUS_DECLINE:
			isDeclineAccept = true;
			BuzzApp.isBusy = false;
			handler.removeCallbacks(callRun);
			handler.removeCallbacks(missedCallRun);
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					callBtn.setText(R.string.call);
					callBtn.setBackgroundResource(R.drawable.video_call_btn_bg);
					showToast(R.string.not_answering);
				}
			});
			break;
		case CALL_STATUS_END:
				BuzzApp.isBusy = false;
				finish();
			break;
		default:
			break;
		}
	}
	/**
	 * A busy report counts as the opponent's unless the sender id equals this user's own id. The
	 * id must be numeric, or Integer.valueOf throws.
	 */
	public void setBustButton(String senderid) {
		if(Integer.valueOf(senderid) != userId){
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					callBtn.setText(R.string.busy);
					callBtn.setBackgroundResource(R.drawable.video_decline_btn);
					showToast(R.string.busy);
					finish();
				}
			});
		}
	}
	Handler handler = new Handler();
	/**
	 * Runs every 500 ms while the status is START or CALLING. The first run sends START and
	 * switches to CALLING, and later runs keep sending CALLING. A send failure sets END and clears
	 * busy, which ends the repetition.
	 */
	private Runnable callRun = new Runnable() {
		public void run() {
			try {
				if (isDeclineAccept) {
					isDeclineAccept = false;
					return;
				}
				socketService.onMakeVideoCall(friendID, callingStatus);

				if (callingStatus == CALL_STATUS_START)
					callingStatus = CALL_STATUS_CALLING;

			} catch (Exception e) {
				e.printStackTrace();
				callingStatus = CALL_STATUS_END;
				BuzzApp.isBusy = false;
			}

			if (callingStatus == CALL_STATUS_CALLING
					|| callingStatus == CALL_STATUS_START) {
				handler.postDelayed(callRun, 500);

			}
		}
	};
    /**
     * Stops the repeating call, resets the button and tells the peer the call was missed. The
     * toast appears only on a timeout, not after the user cancelled.
     */
    private Runnable missedCallRun = new Runnable() {
		public void run() {
			try {
				handler.removeCallbacks(callRun);
				callBtn.setText(R.string.call);
				callBtn.setBackgroundResource(R.drawable.video_call_btn_bg);
				callingStatus = CALL_STATUS_MISSED;
				socketService.onMakeVideoCall(friendID, callingStatus);
				if (isCancel) {
					isCancel = false;
				} else {
					showToast(R.string.not_answering);
				}
			} catch (Exception e) {
				e.printStackTrace();
				callingStatus = CALL_STATUS_END;
				BuzzApp.isBusy = false;
			}
		}
	};
	@Override
	public void onAudioDataPlay(byte[] bufPlay, int len) {
		
	}
	/**
	 * Replies BUSY to another caller without touching this screen's call state or friendID.
	 */
	public void sendBusy(String rec_friendId) {
		try {
			 socketService.onMakeVideoCall(rec_friendId, CALL_STATUS_BUSY);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	byte[] eb = null;
	/**
	 * Holds at most one JPEG: the preview callback clears it before adding, and camRun removes
	 * what it sends.
	 */
	List<byte[]> videoDataList = new ArrayList<byte[]>();
	private Handler camHandler = new Handler();
	/**
	 * Sends the pending frame, encoded and tagged with the current rotation, then reschedules
	 * itself in 500 ms only while the call is accepted. removeCallbacks first collapses repeated
	 * posts from onCreate, the toggle and accept into a single chain.
	 */
	private Runnable camRun = new Runnable() {
		
		@Override
		public void run() {
			  if (videoDataList.size() > 0){
				  final byte[] bb = videoDataList.get(0);   
				  try{
					  socketService.sendVideoCallPackets(edVideo.encodeData(bb, String.valueOf(rotation)), friendID, String.valueOf(rotation));
				  }catch(Exception e)
				  {
					  e.printStackTrace();
				  }
				  videoDataList.remove(bb);
			  }
			  // runs on while the call is accepted; a new run replaces a pending one
			  camHandler.removeCallbacks(this);
			  if (callingStatus == CALL_STATUS_ACCEPT) camHandler.postDelayed(this, 500);
		}
	};
	
	@Override
	public void onVideoDataPlay(final byte[] data, final int rotation) {
		runOnUiThread(new Runnable() {
			public void run() {
		byte[] bs = edVideo.decodeData(data, imgOpponentPreview, rotation);
        Bitmap b = bs == null ? null : BitmapFactory.decodeByteArray(bs, 0, bs.length);
        if (b != null){
        	matrix.setRotate(rotation);
            imgOpponentPreview.setImageMatrix(matrix);
            imgOpponentPreview.setImageBitmap(b);
            imgOpponentPreview.invalidate();
        }
			}
		});
	}
}
