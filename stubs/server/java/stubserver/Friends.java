// Stand-in for the backend's friends scripts (pending requests, cancel, keyword search, block;
// the friends list is Groups' api_list_fri_req_acc) and for the chat server's friend-request events: a request is kept as a
// Backend.Friendship ("awaited", then "Accepted" or "Decline"; cancelling or unfriending forgets it)
// and each event's ...Resp object goes to both users.
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Friends {

	private final Backend backend;
	private final ChatRelay chat;

	public Friends(Backend backend, ChatRelay chat) {
		this.backend = backend;
		this.chat = chat;
		backend.add("api_list_fri_req_await", new Backend.Endpoint() {
			public Object handle(Request r) {
				return list(r.getInt("User_ID"), "awaited", "sent".equals(r.get("Request_Type")) ? 1 : 2);
			}
		});
		backend.add("api_cancel_request", new Backend.Endpoint() {
			public Object handle(Request r) {
				if (backend.friendships.remove(Backend.pairKey(r.getInt("Sender_User_ID"), r.getInt("Receiver_User_ID"))) == null)
					return Backend.fail("You are not friends");
				return Backend.ok("message", "Friend removed");
			}
		});
		backend.add("api_list_keyword", new Backend.Endpoint() {
			public Object handle(Request r) { return search(r); }
		});
		backend.add("api_update_blockstatus", new Backend.Endpoint() {
			public Object handle(Request r) {
				String key = r.getInt("User_ID") + ":" + r.getInt("Friend_Id");
				if ("1".equals(r.get("IsBlock")))
					backend.blocks.add(key);
				else
					backend.blocks.remove(key);
				return Backend.ok("message", "1".equals(r.get("IsBlock")) ? "User blocked" : "User unblocked");
			}
		});
		chat.add("SendFriendRequest", new ChatRelay.Handler() {
			public void handle(ChatRelay.Conn from, Map<String, Object> data) { send(data); }
		});
		chat.add("CancelFriendRequest", new ChatRelay.Handler() {
			public void handle(ChatRelay.Conn from, Map<String, Object> data) { cancel(data); }
		});
		chat.add("AcceptFriendRequest", new ChatRelay.Handler() {
			public void handle(ChatRelay.Conn from, Map<String, Object> data) { accept(data); }
		});
	}

	/** The users related to me by a friendship in this state; side 1: I sent it, 2: I received it, 0: either. */
	Object list(int me, String status, int side) {
		Backend.User viewer = backend.users.get(me);
		List<Object> users = new ArrayList<Object>();
		for (Backend.Friendship f : backend.friendships.values()) {
			boolean mine = side == 1 ? f.senderId == me : side == 2 ? f.receiverId == me : f.senderId == me || f.receiverId == me;
			if (!mine || !status.equals(f.status))
				continue;
			Backend.User other = backend.users.get(f.senderId == me ? f.receiverId : f.senderId);
			if (other != null)
				users.add(backend.userJson(other, viewer));
		}
		return Backend.ok("users", users);
	}

	/** Users other than me whose name, user name or email holds the keyword. */
	Object search(Request r) {
		Backend.User viewer = backend.users.get(r.getInt("User_ID"));
		String keyword = r.get("Keyword").toLowerCase();
		if (keyword.trim().isEmpty())
			return Backend.fail("Please enter a name to search for");
		List<Object> users = new ArrayList<Object>();
		for (Backend.User u : backend.users.values()) {
			if (u != viewer && (u.name.toLowerCase().contains(keyword) || u.userName.toLowerCase().contains(keyword)
					|| u.email.toLowerCase().contains(keyword)))
				users.add(backend.userJson(u, viewer));
		}
		return Backend.ok("users", users);
	}

	void send(Map<String, Object> data) {
		int sender = ChatRelay.intOf(data.get("Sender_id"));
		int receiver = ChatRelay.intOf(data.get("Receiver_id"));
		synchronized (backend) {
			Backend.Friendship f = backend.friendship(sender, receiver);
			String error = null;
			if (backend.users.get(receiver) == null || sender == receiver)
				error = "No such user";
			else if (backend.blocks.contains(sender + ":" + receiver) || backend.blocks.contains(receiver + ":" + sender))
				error = "You cannot send a request to this user";
			else if (f != null && "Accepted".equals(f.status))
				error = "You are already friends";
			else if (f != null && "awaited".equals(f.status))
				error = "A friend request is already pending";
			if (error != null) {
				Map<String, Object> reply = Backend.fail(error);
				reply.putAll(Json.obj("Sender_User_ID", String.valueOf(sender), "Receiver_User_ID", String.valueOf(receiver),
						"Invite_Status", f == null ? "Invite" : f.status));
				chat.deliver(sender, "SendFriendRequestResp", reply);
				return;
			}
			if (f == null) {
				f = new Backend.Friendship();
				backend.friendships.put(Backend.pairKey(sender, receiver), f);
			}
			f.senderId = sender;
			f.receiverId = receiver;
			f.status = "awaited";
		}
		both(sender, receiver, "SendFriendRequestResp", Backend.ok("Sender_User_ID", String.valueOf(sender),
				"Receiver_User_ID", String.valueOf(receiver), "Invite_Status", "awaited", "Invite_Text", data.get("Invite_Text")));
	}

	void cancel(Map<String, Object> data) {
		int sender = ChatRelay.intOf(data.get("Sender_id"));
		int receiver = ChatRelay.intOf(data.get("Receiver_id"));
		synchronized (backend) {
			backend.friendships.remove(Backend.pairKey(sender, receiver));
		}
		both(sender, receiver, "CancelFriendRequestResp", Backend.ok("Sender_User_ID", String.valueOf(sender),
				"Receiver_User_ID", String.valueOf(receiver), "Invite_status", "Invite"));
	}

	/** Receiver_id (me) answers the request Sender_id sent: "Accepted" or "Decline". */
	void accept(Map<String, Object> data) {
		int me = ChatRelay.intOf(data.get("Receiver_id"));
		int sender = ChatRelay.intOf(data.get("Sender_id"));
		String answer = "Accepted".equalsIgnoreCase(String.valueOf(data.get("Invite_status"))) ? "Accepted" : "Decline";
		Map<String, Object> reply;
		synchronized (backend) {
			Backend.Friendship f = backend.friendship(me, sender);
			if (f == null || !"awaited".equals(f.status) || f.receiverId != me) {
				reply = Backend.fail("There is no friend request to answer");
				reply.putAll(Json.obj("Sender_User_ID", String.valueOf(sender), "Receiver_User_ID", String.valueOf(me),
						"Invite_status", f == null ? "Invite" : f.status));
				chat.deliver(me, "AcceptFriendRequestResp", reply);
				return;
			}
			f.status = answer;
		}
		both(sender, me, "AcceptFriendRequestResp", Backend.ok("Sender_User_ID", String.valueOf(sender),
				"Receiver_User_ID", String.valueOf(me), "Invite_status", answer));
	}

	private void both(int a, int b, String event, Map<String, Object> reply) {
		chat.deliver(a, event, reply);
		chat.deliver(b, event, reply);
	}
}
