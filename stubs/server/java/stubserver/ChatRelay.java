// Stand-in for the app's socket.io 0.9 chat server (http://chat.example:13037/), spoken over plain
// TCP by stubs/java/io/socket: one text frame a line, "5:::{"name":<event>,"args":[...]}" for an
// event, "2::" a heartbeat, "0::" a disconnect. Each event goes to a handler in a table keyed by
// its name; replies and relayed events reach a user's connections through deliver(). Payloads
// as SocketService reads them: a JSON array holding the object (friend-request replies: the object).
package stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class ChatRelay {

	/** Handles one event sent by a connection; data is the payload object. */
	public interface Handler {
		void handle(Conn from, Map<String, Object> data) throws Exception;
	}

	/** One connected client; userId is 0 until it sends ConnectStoreDetail. */
	public class Conn {
		final Socket socket;
		final Writer out;
		public int userId;

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
		}

		/** Sends an event with these arguments, each written as JSON. */
		public void send(String event, Object... args) {
			write("5:::" + Json.write(Json.obj("name", event, "args", Json.list(args))));
		}

		void write(String frame) {
			synchronized (out) {
				try {
					out.write(frame + "\n");
					out.flush();
				} catch (IOException e) {
					close();
				}
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	/** Whether a user is online and since when (or when last seen). */
	public static class Presence {
		public boolean online;
		public long time;
	}

	final Backend backend;
	final Map<String, Handler> handlers = new HashMap<String, Handler>();
	final Map<Integer, List<Conn>> connections = new HashMap<Integer, List<Conn>>();
	final Map<Integer, Presence> presence = new HashMap<Integer, Presence>();
	/** For each user, the users who asked for his last seen (GetLastSeen). */
	final Map<Integer, Set<Integer>> watchers = new HashMap<Integer, Set<Integer>>();

	public ChatRelay(Backend backend) {
		this.backend = backend;
		add("ConnectStoreDetail", new Handler() {
			public void handle(Conn from, Map<String, Object> data) { connectStoreDetail(from, data); }
		});
		add("SetLastSeen", new Handler() {
			public void handle(Conn from, Map<String, Object> data) { setLastSeen(from, data); }
		});
		add("GetLastSeen", new Handler() {
			public void handle(Conn from, Map<String, Object> data) { getLastSeen(from, data); }
		});
	}

	public void add(String event, Handler handler) {
		handlers.put(event, handler);
	}

	/** Sends an event to every connection of a user; false when the user has none. */
	public synchronized boolean deliver(int userId, String event, Object... args) {
		List<Conn> list = connections.get(userId);
		if (list == null || list.isEmpty())
			return false;
		for (Conn c : new ArrayList<Conn>(list))
			c.send(event, args);
		return true;
	}

	public synchronized boolean isConnected(int userId) {
		List<Conn> list = connections.get(userId);
		return list != null && !list.isEmpty();
	}

	// ---- handlers

	void connectStoreDetail(Conn from, Map<String, Object> data) {
		int userId = intOf(data.get("User_id"));
		if (from.userId != 0)
			drop(from);
		from.userId = userId;
		List<Conn> list = connections.get(userId);
		if (list == null) {
			list = new ArrayList<Conn>();
			connections.put(userId, list);
		}
		list.add(from);
		mark(userId, true);
		from.send("MyDataStoreInServer", Json.list(Json.obj("User_id", userId, "status", "ok")));
	}

	void setLastSeen(Conn from, Map<String, Object> data) {
		int userId = data.containsKey("User_id") ? intOf(data.get("User_id")) : from.userId;
		boolean online = Boolean.parseBoolean(String.valueOf(data.get("isOnline")));
		Presence p = mark(userId, online);
		from.send("SetLastSeenResp", Json.list(lastSeenJson(userId, p)));
		tellWatchers(userId);
	}

	/** Sends a user's SetLastSeenResp to the other users who asked for it, those connected. */
	void tellWatchers(int userId) {
		if (watchers.containsKey(userId))
			for (int other : watchers.get(userId))
				deliver(other, "SetLastSeenResp", Json.list(lastSeenJson(userId, presence.get(userId))));
	}

	void getLastSeen(Conn from, Map<String, Object> data) {
		int friendId = intOf(data.get("Sender_id"));
		if (!watchers.containsKey(friendId))
			watchers.put(friendId, new HashSet<Integer>());
		watchers.get(friendId).add(from.userId);
		from.send("GetLastSeenResp", Json.list(lastSeenJson(friendId, presence.get(friendId))));
	}

	/** Sender_id, Mytime (UTC "yyyy-MM-dd HH:mm:ss"), isOnline; available=false if never seen. */
	Map<String, Object> lastSeenJson(int userId, Presence p) {
		if (p == null)
			return Json.obj("Sender_id", String.valueOf(userId), "Mytime", "", "isOnline", false, "available", false);
		return Json.obj("Sender_id", String.valueOf(userId), "Mytime", time(p.time),
				"isOnline", p.online && isConnected(userId), "available", true);
	}

	Presence mark(int userId, boolean online) {
		Presence p = presence.get(userId);
		if (p == null) {
			p = new Presence();
			presence.put(userId, p);
		}
		p.online = online;
		p.time = System.currentTimeMillis();
		return p;
	}

	public static String time(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	/** An int from a number or a numeric string; 0 otherwise. */
	public static int intOf(Object value) {
		if (value instanceof Number)
			return ((Number) value).intValue();
		try {
			return Integer.parseInt(String.valueOf(value).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// ---- connections

	public void listen(int port) throws IOException {
		final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						final Socket socket = server.accept();
						Thread reader = new Thread(new Runnable() {
							public void run() {
								serve(socket);
							}
						}, "stub-chat-conn");
						reader.setDaemon(true);
						reader.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		}, "stub-chat-accept");
		accept.setDaemon(true);
		accept.start();
	}

	void serve(Socket socket) {
		Conn conn = null;
		try {
			conn = new Conn(socket);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				if (line.startsWith("0:"))
					break;
				// A socket.io 0.9 server sends heartbeats on its own timer and closes a client
				// that stops answering them, but this stub never sends one and never times a
				// client out. It only echoes each heartbeat the client sends.
				if (line.startsWith("2:")) {
					conn.write("2::");
					continue;
				}
				if (line.startsWith("5:"))
					receive(conn, line);
			}
		} catch (IOException e) {
			// connection dropped
		} finally {
			if (conn != null) {
				synchronized (this) {
					drop(conn);
				}
				conn.close();
			}
		}
	}

	@SuppressWarnings("unchecked")
	void receive(Conn conn, String line) {
		// The two colon searches step over the message id and endpoint fields of a
		// "5:id:endpoint:data" frame, and those fields are then ignored. This stub never sends the
		// ack frame ("6:::") that socket.io 0.9 uses to acknowledge an event sent with an id.
		int colon = line.indexOf(':', line.indexOf(':', 2) + 1);
		try {
			Map<String, Object> frame = (Map<String, Object>) Json.parse(line.substring(colon + 1));
			String event = (String) frame.get("name");
			List<Object> args = (List<Object>) frame.get("args");
			Object payload = args == null || args.isEmpty() ? null : args.get(0);
			if (payload instanceof String)
				payload = Json.parse((String) payload);
			if (payload instanceof List && !((List<Object>) payload).isEmpty())
				payload = ((List<Object>) payload).get(0);
			Map<String, Object> data = payload instanceof Map ? (Map<String, Object>) payload : Json.obj();
			synchronized (this) {
				Handler handler = handlers.get(event);
				if (handler == null)
					System.err.println("stub chat: no handler for event " + event);
				else
					handler.handle(conn, data);
			}
		} catch (Exception e) {
			System.err.println("stub chat: bad frame " + line + ": " + e);
		}
	}

	/** Forgets a connection; a user left with none is marked offline from now and his watchers are told. */
	void drop(Conn conn) {
		List<Conn> list = connections.get(conn.userId);
		if (list == null || !list.remove(conn))
			return;
		if (list.isEmpty()) {
			connections.remove(conn.userId);
			if (presence.containsKey(conn.userId)) {
				mark(conn.userId, false);
				tellWatchers(conn.userId);
			}
		}
	}
}
