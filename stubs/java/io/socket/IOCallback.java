// Stand-in for the socket.io 0.9 Java client's listener (io.socket.IOCallback): what
// SocketService implements to hear from the chat server (stubs/server ChatRelay).
package io.socket;

import org.json.JSONObject;

public interface IOCallback {
	void onDisconnect();

	void onConnect();

	void onMessage(String data, IOAcknowledge ack);

	void onMessage(JSONObject json, IOAcknowledge ack);

	/** An event from the server; each argument is a JSONObject, JSONArray, String, Number or Boolean. */
	void on(String event, IOAcknowledge ack, Object... args);

	void onError(SocketIOException socketIOException);
}
