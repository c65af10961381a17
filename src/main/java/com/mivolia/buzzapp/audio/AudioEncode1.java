/*
 * Holds one platform AAC-LC encoder, set up at construction for 32000 Hz mono at 48000 bits per
 * second, and turns PCM frames into encoded units one call at a time. encode queues a frame if an
 * input buffer is free, then polls the output up to 100 times for a single unit.
 */
package com.mivolia.buzzapp.audio;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AudioEncode1 {

	MediaCodec codec;
	ByteBuffer[] inputBuffers, outputBuffer;
	
	
	public AudioEncode1() {
		try {
			codec = MediaCodec.createEncoderByType("audio/mp4a-latm");
			MediaFormat outputFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", 32000, 1); 
			outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, 48000); 
			codec.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); 
			codec.start();
			inputBuffers = codec.getInputBuffers();
			outputBuffer = codec.getOutputBuffers();
					
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	 public byte[] encode(byte[] pcmFrame) {
	        byte[] au = null;
	        try {
	        	MediaCodec.BufferInfo m_bufferInfo = new MediaCodec.BufferInfo();
	            // send the PCM frame to the encoder
	            if (pcmFrame != null) {
	                int encInBufIdx = codec.dequeueInputBuffer(0);
	                if (encInBufIdx >= 0) {
	                	// encode fetches the buffer arrays from the codec again on each use rather
	                	// than using the ones kept at construction.
	                	codec.getInputBuffers()[encInBufIdx].position(0);
	                	codec.getInputBuffers()[encInBufIdx].put(pcmFrame, 0, pcmFrame.length);
	                	codec.queueInputBuffer(encInBufIdx, 0, pcmFrame.length, 0, 0);
	                }
	            }
	            // wait for the AU. We try up to 100 times
	            int aubufPollCnt = 0;
	            // The polls use a zero timeout, so the method never waits. Without a ready output
	            // it returns null, and a unit that comes out later is returned by a later call.
	            while (au == null && aubufPollCnt < 100) {
	                int encOutBufIdx = codec.dequeueOutputBuffer(m_bufferInfo, 0);
	                if (encOutBufIdx >= 0) {
	                    au = new byte[m_bufferInfo.size];
	                    codec.getOutputBuffers()[encOutBufIdx].get(au, 0, m_bufferInfo.size);
	                    codec.getOutputBuffers()[encOutBufIdx].position(0);
	                    codec.releaseOutputBuffer(encOutBufIdx, false);
	                }
	                aubufPollCnt++;
	            }
	        } catch (Exception e) {
	            au = null;
	        }
	        return au;
	    }
}
