// Stand-in for the chat server's one-to-one messaging (SocketService's Message, receipts, typing,
// GetMessage restore; blocks are Friends' api_update_blockstatus). Messages are kept in memory with
// a server id, time and receive/read flags; a receiver who is offline gets them through GetMessage.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Chat {

	final ChatRelay relay;
	final List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();
	private int nextId = 1000;

	public Chat(ChatRelay relay) {
		this.relay = relay;
		relay.add("Message", new ChatRelay.Handler() {
			public void handle(ChatRelay.Conn from, Map<String, Object> data) { message(data); }
		});
		relay.add("UpdateMyReceiveStatus", new ChatRelay.Handler() {
			public void handle(ChatRelay.Conn from, Map<String, Object> data) { status(data, "Receive_status", "UpdateMyReceiveStatusDone"); }
		});
		relay.add("UpdateMyReadStatus", new ChatRelay.Handler() {
			public void handle(ChatRelay.Conn from, Map<String, Object> data) { status(data, "Read_status", "UpdateMyReadStatusDone"); }
		});
		relay.add("NotifyUser", new ChatRelay.Handler() {
			public void handle(ChatRelay.Conn from, Map<String, Object> data) {
				relay.deliver(ChatRelay.intOf(data.get("Receiver_id")), "NotifyUserTyping", Json.list(data));
			}
		});
		relay.add("CreateRoom", new ChatRelay.Handler() {
			public void handle(ChatRelay.Conn from, Map<String, Object> data) { }
		});
		relay.add("GetMessage", new ChatRelay.Handler() {
			public void handle(ChatRelay.Conn from, Map<String, Object> data) { getMessage(from); }
		});
	}

	/** Gives the message a server id and time, hands it to the receiver as Receive and echoes it to the sender. */
	void message(Map<String, Object> data) {
		Map<String, Object> m = new LinkedHashMap<String, Object>(data);
		m.put("Message_id", String.valueOf(nextId++));
		m.put("Message_time", ChatRelay.time(System.currentTimeMillis()));
		m.put("Receive_status", 0);
		m.put("Read_status", 0);
		messages.add(m);
		relay.deliver(ChatRelay.intOf(m.get("Receiver_id")), "Receive", Json.list(m));
		relay.deliver(ChatRelay.intOf(m.get("Sender_id")), "Receive", Json.list(m));
	}

	/** Marks the message (and earlier ones of the same pair) received or read and tells its sender. */
	void status(Map<String, Object> data, String flag, String doneEvent) {
		String id = String.valueOf(data.get("Message_read_id"));
		for (Map<String, Object> m : messages) {
			if (!id.equals(m.get("Message_id")))
				continue;
			for (Map<String, Object> e : messages) {
				if (e.get("Sender_id").equals(m.get("Sender_id")) && e.get("Receiver_id").equals(m.get("Receiver_id"))
						&& ChatRelay.intOf(e.get("Message_id")) <= ChatRelay.intOf(id)) {
					e.put(flag, 1);
					if (flag.equals("Read_status"))
						e.put("Receive_status", 1);
				}
			}
			relay.deliver(ChatRelay.intOf(m.get("Sender_id")), doneEvent, Json.list(Json.obj("Message_id", id,
					"Sender_id", m.get("Sender_id"), "Receiver_id", m.get("Receiver_id"), "Group_count", "1")));
		}
	}

	/** Sends the user's messages not yet received, one AllUnreadMessage each, then AllUnreadMessageDone. */
	void getMessage(ChatRelay.Conn from) {
		for (Map<String, Object> m : messages) {
			if (ChatRelay.intOf(m.get("Receiver_id")) != from.userId || ChatRelay.intOf(m.get("Receive_status")) != 0)
				continue;
			Map<String, Object> msg = Json.obj("_id", m.get("Message_id"), "Group_count", 1, "Sender_id", m.get("Sender_id"),
					"Receiver_id", m.get("Receiver_id"), "Message_type", m.get("Message_type"), "Message", m.get("Message"),
					"Message_time", m.get("Message_time"), "Additional_info", String.valueOf(m.get("Additional_info")),
					"Read_status", m.get("Read_status"), "Receive_status", m.get("Receive_status"));
			from.send("AllUnreadMessage", Json.list(Json.obj("Status", "ok", "Message", msg)));
		}
		from.send("AllUnreadMessageDone");
	}
}
