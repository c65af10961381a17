/*
 * Wraps the platform's software AAC encoder in the ELD profile to turn PCM frames into encoded
 * access units. configure sets the rate, channels and bitrate, starts the codec, and returns the
 * AudioSpecificConfig the codec emits. That config is the input AacEldDecoder.configure expects,
 * and the encoder is marked ready only once it arrives. encode then queues one frame and polls for
 * one unit, and close stops and releases the codec.
 */
package com.mivolia.buzzapp.audio;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class AacEldEncoder {
	private static final String OMX_ENCODER_NAME = "OMX.google.aac.encoder";
	private static final String MIME_TYPE = "audio/mp4a-latm";
	 
	private MediaCodec m_encoder;
	private MediaCodec.BufferInfo m_bufferInfo;
	private Boolean m_isInitialized;
	
	public AacEldEncoder() {
		m_isInitialized = false;
	}
	
	public void close() {
		if (m_encoder != null) {
			m_encoder.stop();
			m_encoder.release();
			m_encoder = null;
		}
	}
	
	public byte[] configure(int sampleRate, int channelCount, int bitrate) {
		byte[] asc = null;
		try {
			// a codec of an earlier configure is let go first
			close();
			MediaFormat mediaFormat = MediaFormat.createAudioFormat(MIME_TYPE, sampleRate, channelCount);
			mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectELD);
			mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
			m_encoder = MediaCodec.createByCodecName(OMX_ENCODER_NAME);
			m_encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			m_encoder.start();
			m_bufferInfo = new MediaCodec.BufferInfo();
			// wait for the ASC. We try up to 100 times
			int ascPollCount = 0;
			while (asc == null && ascPollCount < 100) {
				int encOutBufIdx = m_encoder.dequeueOutputBuffer(m_bufferInfo, 0);
				if (encOutBufIdx >= 0) {
					// The flags are compared with ==, so only a buffer whose flags are exactly the
					// codec-config bit is copied as the ASC.
					if (m_bufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
						asc = new byte[m_bufferInfo.size];
						m_encoder.getOutputBuffers()[encOutBufIdx].get(asc, 0, m_bufferInfo.size);
						m_encoder.getOutputBuffers()[encOutBufIdx].position(0);
						m_encoder.releaseOutputBuffer(encOutBufIdx, false);
					}
				}
				ascPollCount++;
			}
			// the encoder was successfully initialized only if we got the ASC buffer
			if (asc != null) {
				m_isInitialized = true;
			}
		} catch (Exception e) {
			System.out.println("ERROR configuring the encoder: " + e.getMessage());
			// A failed configure returns null, the same result as when no config buffer arrives
			// within the 100 polls.
			return null;
		}
		return asc;
	}
	
	public byte[] encode(byte[] pcmFrame) {
		// if the encoder is not initialized we return null
		if (!m_isInitialized)
			return null;
		byte[] au = null;
		try {
			// send the PCM frame to the encoder
			if (pcmFrame != null) {
				int encInBufIdx = m_encoder.dequeueInputBuffer(0);
				// With a zero timeout, the frame is dropped without notice when no input buffer is
				// free.
				if (encInBufIdx >= 0) {
					m_encoder.getInputBuffers()[encInBufIdx].position(0);
					m_encoder.getInputBuffers()[encInBufIdx].put(pcmFrame, 0, pcmFrame.length);
					m_encoder.queueInputBuffer(encInBufIdx, 0, pcmFrame.length, 0, 0);
				}
			}
			// wait for the AU. We try up to 100 times
			int aubufPollCnt = 0;
			// All 100 polls are non-blocking: the first ready buffer is returned, or else null.
			// One input frame therefore need not give back one unit in the same call.
			while (au == null && aubufPollCnt < 100) {
				int encOutBufIdx = m_encoder.dequeueOutputBuffer(m_bufferInfo, 0);
				if (encOutBufIdx >= 0) {
					au = new byte[m_bufferInfo.size];
					m_encoder.getOutputBuffers()[encOutBufIdx].get(au, 0, m_bufferInfo.size);
					m_encoder.getOutputBuffers()[encOutBufIdx].position(0);
					m_encoder.releaseOutputBuffer(encOutBufIdx, false);
				}
				aubufPollCnt++;
			}
		} catch (Exception e) {
			au = null;
		}
		return au;
	}
	
}
