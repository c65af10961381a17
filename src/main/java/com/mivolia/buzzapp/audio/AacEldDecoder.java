/*
 * Wraps the platform's software AAC decoder to turn single encoded access units into PCM frames,
 * one call at a time. configure must run first with the stream's AudioSpecificConfig bytes; it
 * closes any earlier codec, starts a new one and sets the flag that decode checks. decode then
 * feeds one unit and polls for one output frame, and close stops and releases the codec.
 */
package com.mivolia.buzzapp.audio;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AacEldDecoder {
	private static final String OMX_DECODER_NAME = "OMX.google.aac.decoder";
	private static final String MIME_TYPE = "audio/mp4a-latm";
	 
	private MediaCodec m_decoder;
	private MediaCodec.BufferInfo m_bufferInfo;
	private Boolean m_isInitialized;
	
	
	public AacEldDecoder() {
		m_isInitialized = false;
	}
	
	public void close() {
		if (m_decoder != null) {
			m_decoder.stop();
			m_decoder.release();
			m_decoder = null;
		}
	}
	
	public boolean configure(byte[] asc) {
		try {
			// a codec of an earlier configure is let go first
			close();
			// Rate and channel count are passed as zero; the decoder takes its setup from the ASC
			// bytes given as the csd-0 buffer.
			final int SAMPLE_RATE = 0;
			final int CHANNEL_COUNT = 0;
			MediaFormat mediaFormat = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, CHANNEL_COUNT);
			ByteBuffer ascBuf = ByteBuffer.wrap(asc);
			mediaFormat.setByteBuffer("csd-0", ascBuf);
			m_decoder = MediaCodec.createByCodecName(OMX_DECODER_NAME);
			m_decoder.configure(mediaFormat, null, null, 0);
			m_decoder.start();
			m_bufferInfo = new MediaCodec.BufferInfo();
			m_isInitialized = true;
		} catch (Exception e) {
			System.out.println("ERROR configuring the decoder: " + e.getMessage());
			m_isInitialized = false;
		}
		return m_isInitialized;
	}
	
	public byte[] decode(byte[] au) {
		// if the decoder is not initialized we return null
		if (!m_isInitialized)
			return null;
		byte[] pcmFrame = null;
		try {
			// send the AU to the decoder
			if (au != null) {
				int decInBufIdx = m_decoder.dequeueInputBuffer(0);
				// With a zero timeout, when no input buffer is free the unit is dropped without
				// notice, though the output is still polled.
				if (decInBufIdx >= 0) {
					m_decoder.getInputBuffers()[decInBufIdx].position(0);
					m_decoder.getInputBuffers()[decInBufIdx].put(au, 0, au.length);
					m_decoder.queueInputBuffer(decInBufIdx, 0, au.length, 0, 0);
				}
			}
			// wait for the PCM frame. We try up to 100 times
			int pcmbufPollCnt = 0;
			// All 100 polls use a zero timeout, so nothing waits, and null comes back if no frame
			// is ready within them. Only the first ready frame is copied, so each call yields at
			// most one frame.
			while (pcmFrame == null && pcmbufPollCnt < 100) {
				int decBufIdx = m_decoder.dequeueOutputBuffer(m_bufferInfo, 0);
				if (decBufIdx >= 0) {
					pcmFrame = new byte[m_bufferInfo.size];
					m_decoder.getOutputBuffers()[decBufIdx].get(pcmFrame, 0, m_bufferInfo.size);
					m_decoder.getOutputBuffers()[decBufIdx].position(0);
					m_decoder.releaseOutputBuffer(decBufIdx, false);
				}
				pcmbufPollCnt++;
			}
		} catch (Exception e) {
			pcmFrame = null;
		}
		return pcmFrame;
	}
	
}
