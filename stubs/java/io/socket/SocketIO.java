// Stand-in for the socket.io 0.9 Java client (io.socket.SocketIO), with the members SocketService
// calls. It speaks to the stand-in chat relay (stubs/server ChatRelay) over plain TCP at the URL's
// host and port, one text frame a line: "5:::{"name":<event>,"args":[...]}" for an event,
// "3:::<text>" a message, "4:::<json>" a JSON message, "2::" a heartbeat, "0::" a disconnect.
// Callbacks run on the connection's reader thread.
package io.socket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketIO {

	private static final int CONNECT_TIMEOUT_MS = 10000;

	private final String host;
	private final int port;
	private IOCallback callback;
	private Socket socket;
	private Writer out;
	private volatile boolean connected;
	private final List<String> pending = new ArrayList<String>();

	public SocketIO(String url) throws MalformedURLException {
		URL u = new URL(url);
		host = u.getHost();
		port = u.getPort() == -1 ? u.getDefaultPort() : u.getPort();
	}

	/** Opens the connection on a new thread; reports onConnect, or onError when it fails. */
	public void connect(IOCallback callback) {
		// Each call starts another connection, whereas the socket.io 0.9 client throws when one
		// instance connects twice.
		this.callback = callback;
		Thread reader = new Thread(new Runnable() {
			public void run() {
				readLoop();
			}
		}, "socket.io " + host + ":" + port);
		reader.setDaemon(true);
		reader.start();
	}

	/** Sends an event; each argument is written as JSON (a String as a JSON string). */
	public void emit(String event, Object... args) {
		JSONObject frame = new JSONObject();
		try {
			JSONArray list = new JSONArray();
			for (Object arg : args)
				list.put(arg);
			frame.put("name", event);
			frame.put("args", list);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		send("5:::" + frame.toString());
	}

	public boolean isConnected() {
		return connected;
	}

	public void disconnect() {
		send("0::");
		Socket s;
		synchronized (this) {
			s = socket;
		}
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private void send(String line) {
		synchronized (this) {
			if (out == null) {
				if (socket == null)
					pending.add(line);
				return;
			}
			try {
				out.write(line + "\n");
				out.flush();
			} catch (IOException e) {
				connected = false;
			}
		}
	}

	private void readLoop() {
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
			synchronized (this) {
				socket = s;
				out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
				connected = true;
				for (String line : pending)
					send(line);
				pending.clear();
			}
		} catch (IOException e) {
			try {
				s.close();
			} catch (IOException ignored) {
				// nothing open
			}
			callback.onError(new SocketIOException("Error while connecting to " + host + ":" + port, e));
			return;
		}
		callback.onConnect();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				if (line.startsWith("0:"))
					break;
				dispatch(line);
			}
		} catch (IOException e) {
			// connection dropped
		} finally {
			connected = false;
			synchronized (this) {
				out = null;
			}
			try {
				s.close();
			} catch (IOException ignored) {
				// already closed
			}
			// No reconnect is tried here, unlike the socket.io 0.9 client.
			callback.onDisconnect();
		}
	}

	private void dispatch(String line) {
		int first = line.indexOf(':');
		int third = line.indexOf(':', line.indexOf(':', first + 1) + 1);
		if (first < 0 || third < 0)
			return;
		String type = line.substring(0, first);
		String data = line.substring(third + 1);
		try {
			// Heartbeats fall through unanswered, whereas the real client answers each with its
			// own heartbeat.
			if ("5".equals(type)) {
				JSONObject frame = new JSONObject(data);
				JSONArray list = frame.optJSONArray("args");
				Object[] args = new Object[list == null ? 0 : list.length()];
				for (int i = 0; i < args.length; i++) {
					Object arg = list.get(i);
					args[i] = arg == JSONObject.NULL ? null : arg;
				}
				callback.on(frame.getString("name"), null, args);
			} else if ("4".equals(type)) {
				callback.onMessage(new JSONObject(data), null);
			} else if ("3".equals(type)) {
				callback.onMessage(data, null);
			}
		} catch (JSONException e) {
			System.err.println("socket.io stand-in: bad frame " + line + ": " + e);
		} catch (RuntimeException e) {
			// a failing listener must not end the connection
			e.printStackTrace();
		}
	}
}
