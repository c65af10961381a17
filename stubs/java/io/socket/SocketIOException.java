// Stand-in for the socket.io 0.9 Java client's error type (io.socket.SocketIOException),
// handed to IOCallback.onError when the chat server cannot be reached.
package io.socket;

public class SocketIOException extends Exception {

	private static final long serialVersionUID = 1L;

	public SocketIOException(String message) {
		super(message);
	}

	public SocketIOException(String message, Throwable cause) {
		super(message, cause);
	}
}
