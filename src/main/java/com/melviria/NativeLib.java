/*
 * Declares native methods whose bodies live in a shared library that the static initializer loads
 * when the class is first initialized. If loading fails, the error is printed and the process
 * exits, so no method here runs without the library.
 */
package com.melviria;

public class NativeLib {

	public int isNetworkLoss, callerip, callerport;

	private static NativeLib nativeLib;

	static {
		try {
			System.loadLibrary("buzzappaac");
		}

		catch (UnsatisfiedLinkError e) {
			System.err.println("native code library failed to load.\n" + e);
			System.exit(1);
		}
	}

	public NativeLib() {
	}

	public static NativeLib getInstance() {
		// Each call builds a new instance and overwrites the static field, so two callers get
		// distinct objects.
		nativeLib = new NativeLib();
		return nativeLib;
	}

	public native int getMyIP(int port);

	public native void setPeerIP(int ip, int port);

	public native void close();

	public native void closeServerSocket();

	public native void openServerSocket();

	public native void encodedinit();

	public native int open(int streamtype, int channels, int sr, boolean isOpus);

	public native int aacDecodePacket(byte[] pcmAudioData, int packnum,
			short[] buffTrack);

	public native int decode(byte[] data, short[] buffTrack, int range);

	public native int encode(short[] buff, int buffsize, byte[] midbuff,
			int count);

	public native int udpgetframe(byte[] buff);

	public native void udpdatasend(byte[] audio, int readsize);

	public native void udpcall();

}
