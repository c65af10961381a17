/*
 * Wraps two H.264 ("video/avc") MediaCodec instances, an encoder and a decoder, both configured
 * for 320x240 YUV420 planar frames and started by the constructor. encodeData queues one raw frame
 * and drains every output buffer ready at that moment into one byte array. decodeData queues one
 * encoded chunk and tries to show each decoded buffer as a Bitmap in an ImageView, rotated by the
 * given angle. Both use the buffer-array API, so indexes returned by the dequeue calls index the
 * arrays from getInputBuffers and getOutputBuffers. closeAll must come last: it nulls both codecs,
 * after which encodeData and decodeData hit a caught exception and return null.
 */
package com.mivolia.buzzapp.audio;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.widget.ImageView;

import com.mivolia.buzzapp.SocketService;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class EncodeDecodeVideo {

	private SocketService socketService;
	private String friendId = "";
	
	private static final String MIME_TYPE = "video/avc";
	private static final int CHANNEL_COUNT = 1;
	private static final int SAMPLE_RATE = 44100;
	private static final int BIT_RATE = 128000;
	private static int AAC_PROFILE = MediaCodecInfo.CodecProfileLevel.AACObjectLC;

	
	// encoder / decoder members
	private MediaCodec encoder;
	private MediaCodec decoder;

	/**
	 * Each codec is set up in its own try block, so a failure on the encoder side still lets the
	 * decoder be created. A failed codec leaves its field null, or set but not started if
	 * configure threw.
	 */
	public EncodeDecodeVideo(SocketService socketService,String friendId) {

		this.socketService = socketService;
		this.friendId = friendId;
		
		try {
			setEncoder();
		} catch (Exception e) {
			e.printStackTrace();	
		}

		try {
			setDecoder();
		} catch (Exception e) {
			e.printStackTrace();	
		}

	}
	
	/**
	 * Returns true only when create, configure and start all succeeded; an IOException from
	 * creation reaches the caller, and a runtime exception from configure or start also
	 * propagates.
	 */
	public boolean setEncoder() throws IOException {

		encoder = MediaCodec.createEncoderByType(MIME_TYPE);

        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, 320, 240);
        format.setString(MediaFormat.KEY_MIME, MIME_TYPE);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, CHANNEL_COUNT);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, SAMPLE_RATE);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);

        // 30 frames per second with a key frame every 5 seconds; the bit rate is 128000 bits per
        // second.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);

        // No output surface is given, so encoded data comes back in ByteBuffers that encodeData
        // copies out.
        encoder.configure(format, null /* surface */, null /* crypto */, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();

		return true;
	}

	public boolean setDecoder() throws IOException{

		decoder = MediaCodec.createDecoderByType(MIME_TYPE);
		
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, 320, 240);
        
        format.setString(MediaFormat.KEY_MIME, MIME_TYPE);
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, CHANNEL_COUNT);
        format.setInteger(MediaFormat.KEY_SAMPLE_RATE, SAMPLE_RATE);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);

        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);
        
        // Flags 0 configures this codec as a decoder, and the null surface makes decoded frames
        // arrive as bytes in output buffers instead of being rendered.
        decoder.configure(format, null, null, 0);
        decoder.start();
		
		return true;
	}
	

	public byte[] encodeData(byte[] originalData,String camId) {
		
		byte[] data = null;
		
		try {
			ByteBuffer[] codecInputBuffers  = encoder.getInputBuffers();
			ByteBuffer[] codecOutputBuffers = encoder.getOutputBuffers();

			// fill inputBuffers
			int inputBufferIndex = encoder.dequeueInputBuffer(-1);
			// A timeout of -1 blocks until an input buffer is free, so this call can stall the
			// calling thread while the encoder is busy.
			if (inputBufferIndex >= 0) {
				ByteBuffer inputBuffer = codecInputBuffers[inputBufferIndex];
				inputBuffer.clear();
				
				// A null or empty frame still queues an empty buffer rather than skipping the
				// queue call.
				if(originalData!=null && originalData.length>0){
					inputBuffer.put(originalData);
				}
				// The size comes from position() after put, which is the number of bytes written;
				// the timestamp and flags are 0 for every frame.
				encoder.queueInputBuffer(inputBufferIndex, 0, inputBuffer.position(), 0, 0);
			}


			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			// Timeout 0 makes the drain non-blocking. Any negative result, such as try-again or a
			// format or buffer change, ends the loop, so output that becomes ready later is
			// returned by a later call.
			int outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 0);

			while (outputBufferIndex >= 0) {
				ByteBuffer outputBuffer = codecOutputBuffers[outputBufferIndex];
				outputBuffer.position(bufferInfo.offset);
				outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
				// Appends this buffer to what was already drained: with ready buffers of 100 and
				// 30 bytes, data grows from null to 100 and then to 130 bytes.
				byte[] prev = data == null ? new byte[0] : data;
				data = Arrays.copyOf(prev, prev.length + bufferInfo.size);
				outputBuffer.get(data, prev.length, bufferInfo.size);

				outputBuffer.clear();
				
				// Each output buffer goes back to the codec before the next dequeue, or the
				// encoder eventually has no free output buffers.
				encoder.releaseOutputBuffer(outputBufferIndex, false);
				// get next outputBuffer
				outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 0);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}


		// Null when no output was ready yet or when any step threw.
		return data;
	}

	public byte[] decodeData(byte[] data,ImageView imgOpponentPreview,int orientation) {

		try {

			byte[] frameData = null;
			
			ByteBuffer[] codecInputBuffers = decoder.getInputBuffers();
			ByteBuffer[] codecOutputBuffers = decoder.getOutputBuffers();

			// fill inputBuffers
			int inputBufferIndex = decoder.dequeueInputBuffer(-1);
			if (inputBufferIndex >= 0) {
				ByteBuffer inputBuffer = codecInputBuffers[inputBufferIndex];
				inputBuffer.clear();
				// The chunk must fit in one input buffer; a null chunk throws here and the method
				// returns null.
				inputBuffer.put(data);
				decoder.queueInputBuffer(inputBufferIndex, 0, data.length, 0, 0);
			}

			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			int outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, 0);

			
			while (outputBufferIndex >= 0) {
				ByteBuffer outputBuffer = codecOutputBuffers[outputBufferIndex];

				// convert direct-bytebuffer to byte[]
				outputBuffer.position(bufferInfo.offset);
				outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
				// frameData is replaced on every pass, so only the last buffer drained in this
				// call is returned.
				frameData = new byte[bufferInfo.size];
				outputBuffer.get(frameData);

				outputBuffer.clear();
				
				if(frameData!=null && frameData.length>0){
					Bitmap b = null;
					// BitmapFactory returns null for bytes it cannot read as an image, and then
					// the view is left unchanged while the buffer is still released.
					b = BitmapFactory.decodeByteArray(frameData, 0, frameData.length);
					
					if(b!=null){
				 		Matrix matrix = new Matrix();
				 		// orientation is in degrees; for example 90 turns the image a quarter turn
				 		// clockwise.
				 		matrix.postRotate(orientation);
				 		// These view updates touch the UI, so decodeData has to run on the main
				 		// thread.
				 		imgOpponentPreview.setImageMatrix(matrix);
				 			
				 		imgOpponentPreview.setImageBitmap(b);
				 		imgOpponentPreview.invalidate();
					}
				}

				decoder.releaseOutputBuffer(outputBufferIndex, false);
				// get next outputBuffer
				outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, 0);
								
			}
				
				// The last drained frame, or null when no output buffer was ready.
				return frameData;	

		} catch (Exception e) {
			e.printStackTrace();
			try {
				return null;
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}

		return null;
	}


	/**
	 * Stops each codec before releasing it. Both fields are used without null checks, so this must
	 * run once, after both codecs were created.
	 */
	public void closeAll() {
		// release all
		encoder.stop();
		decoder.stop();
		encoder.release();
		decoder.release();
		encoder = null;
		decoder = null;
		
	}
	
}
