/*
 * Runs the two halves of a voice call on their own threads, moving 8000 Hz mono 16-bit audio
 * through BuzzApp.nativeLib. The mic thread records, encodes and sends each block with
 * udpdatasend. The speaker thread pulls frames with udpgetframe, decodes them and writes them to a
 * voice-call AudioTrack. The mic and speakers flags both start and stop the threads: the start
 * methods set them, the mute methods and endCall clear them, and each loop exits and frees its
 * audio object at its next check.
 */
package com.mivolia.buzzapp.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.NoiseSuppressor;

import com.mivolia.buzzapp.BuzzApp;
import com.mivolia.buzzapp.SocketService;
import com.mivolia.buzzapp.util.L;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;

public class AudioCall {
	private AudioTrack track;
	/**
	 * BUF_SIZE sets the samples per mic read, the bytes of each received-frame buffer and the
	 * shorts of each decode output.
	 */
	public static final int BUF_SIZE = 1024;
	public static int AOT = 2;
	public static int SAMPLE_RATE = 8000;
	public static int SAMPLE_BITRATE = 16000;
	private static final int DEC_BUF_SIZE = 1024;
	private boolean mic = false;
	private boolean speakers = false;
	/**
	 * Milliseconds the mic thread sleeps after each block.
	 */
	private static final int SAMPLE_INTERVAL = 5;
	private String friendId="";
	private SocketService socketService;
	private static final String CODEC_CONFIG = "1188";
	public static boolean isSpeakerOn = false;
	Context context;
	 DatagramSocket udpsocketmic;
	DatagramSocket udpsocketspeaker;
	
	
	 AudioRecord audioRecorder;
	 Thread micThread;
		public AudioCall(SocketService socketService,String friendId,Context context) {
			this.socketService = socketService;
			this.friendId = friendId;
			this.context = context;
		}

		public void startCall()
		{	
			startMic();
			startSpeakers();
		}
		
		public void endCall()
		{	
			muteMic();
			muteSpeakers();
		
		
		}
		
		public void muteMic()
		{	
			mic = false;
		}
		
		public void muteSpeakers()
		{
			speakers = false;
		}

		/**
		 * A capture thread still running after a mute ends at its next read and is waited for, so
		 * that only one thread uses audioRecorder; while the mic is on, its thread goes on.
		 */
		public void startMic() {
			if (mic)
				return;
			try {
				if (micThread != null)
					micThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mic = true;

			Thread thread = new Thread(new Runnable() {

				@SuppressLint("NewApi")
				public void run() {
					int minBufferSize = android.media.AudioRecord.getMinBufferSize(
							SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
							AudioFormat.ENCODING_PCM_16BIT);
					
					// The recorder gets three times the platform's minimum buffer for this format.
					minBufferSize *= 3;

					if (audioRecorder != null) {
						audioRecorder.release();
					}
					
					audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 
							SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
							AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
					
					short[] buf = new short[BUF_SIZE];

					try {
						audioRecorder.startRecording();
						if (NoiseSuppressor.isAvailable()) {
							NoiseSuppressor.create(audioRecorder.getAudioSessionId());
						}

						while (mic) {
							
							int samplesRead = audioRecorder.read(buf, 0, BUF_SIZE);

							// The encode output is sized to the sample count, and only its first
							// len bytes are copied and sent. A negative read result makes this
							// allocation throw, which lands in the catch and clears mic.
							byte[] out = new byte[samplesRead];

							int len = BuzzApp.nativeLib.encode(buf, 0, out, samplesRead);
							L.e("encode len" + len);

							if (len > 0) {
								byte[] dataToSend = new byte[len];
								for (int j = 0; j < len; j++) {
									dataToSend[j] = out[j];
								}
								BuzzApp.nativeLib.udpdatasend(dataToSend, len);
							}
							Thread.sleep(SAMPLE_INTERVAL, 0);
						}

						if (audioRecorder != null) {
							audioRecorder.stop();
							audioRecorder.release();
							audioRecorder = null;
						}
						mic = false;

					} catch (Exception ex) {
						ex.printStackTrace();
						mic = false;
					}

				}
			});
			micThread = thread;
			thread.start();

		}
	
		 public class playModel {
			byte[] bufplay;
			int len;
		}
			
		 List<playModel> pmodellist = new ArrayList<AudioCall.playModel>(); 
			
			public void pushUpPlayData(byte[] bufPlay, int len) {
				playModel pm = new playModel();
				pm.bufplay = bufPlay;
				pm.len = len;
				pmodellist.add(pm);
			}
			
	public void startSpeakers()
	{
		// A call made while speakers is still set returns without starting another thread.
		if(!speakers)
		{
			speakers = true;

		Thread receiveThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Without braces, the null check covers only the construction, so an existing
				// track is reused and play is called either way.
				if(track==null)
					
					track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, SAMPLE_RATE,
								AudioFormat.CHANNEL_OUT_MONO,
								AudioFormat.ENCODING_PCM_16BIT, DEC_BUF_SIZE,
								AudioTrack.MODE_STREAM);
					
				track.play();
				
				try {
					
					// The loop has no sleep, so it polls udpgetframe again at once when no frame
					// is ready. Only a positive length is decoded, and decode's return is used as
					// the short count for track.write.
					while (speakers) {
						
						byte[] sbuf = new byte[BUF_SIZE];
						int slen = BuzzApp.nativeLib.udpgetframe(sbuf);
						if(slen > 0)
						{	
							short[] out = new short[BUF_SIZE];
							
							int len = BuzzApp.nativeLib.decode(sbuf, out, slen);
					    	track.write(out, 0,len);
						}
							 
					}
					
					// The track is stopped, flushed and released both on a normal exit and on an
					// exception. speakers is then cleared so a later startSpeakers can start a new
					// thread.
					if (track != null) {
						track.stop();
						track.flush();
						track.release();
						track = null;
					}

					speakers = false;

				} catch (Exception ex) {
					ex.printStackTrace();
					
					if (track != null) {
						track.stop();
						track.flush();
						track.release();
						track = null;
					}
					speakers = false;
				}

				
			}
		});    
		receiveThread.start();
		}
	}

}
