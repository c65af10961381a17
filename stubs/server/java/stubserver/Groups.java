// Stand-in for the app's group chat and chat room server side: the group scripts of the backend
// (api_list_groups, api_create_group, api_edit_group, api_delete_group, api_add_group_member,
// api_remove_group_member, api_list_fri_req_acc with the membership of a group), the chat room
// scripts (api_list_crcategory_by_country; rooms seeded under "chat_rooms" in seed.json) and the
// relay's group and room events: a group Message to every joined member, GetGroupMessages ->
// GetGroupMessagesResp for what a member missed, JoinRoom/LeaveRoom and RoomMessage ->
// RoomMessageReceive to the room's members. Kept in memory.
package stubserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Groups {

	/** One user's place in a group: "joined", "removed" (by the admin) or "left". */
	static class Member {
		String joinStatus = "joined", joinDate = "", leftDate = "", removedBy = "";
		boolean listed = true;
	}

	static class Group {
		long id;
		String title, created;
		int adminId;
		final Map<Integer, Member> members = new LinkedHashMap<Integer, Member>();
	}

	/** A group message and the members who have not had it yet. */
	static class Message {
		Map<String, Object> json;
		long groupId;
		final Set<Integer> pending = new HashSet<Integer>();
	}

	final Backend backend;
	final ChatRelay chat;
	final Map<Long, Group> groups = new LinkedHashMap<Long, Group>();
	final List<Message> messages = new ArrayList<Message>();
	final List<Map<String, Object>> rooms = new ArrayList<Map<String, Object>>();
	final Map<String, Set<Integer>> roomMembers = new LinkedHashMap<String, Set<Integer>>();
	private long nextGroupId = 1, nextMessageId = 1;

	@SuppressWarnings("unchecked")
	public Groups(Backend backend, ChatRelay chat) {
		this.backend = backend;
		this.chat = chat;
		if (backend.seed.get("chat_rooms") != null)
			rooms.addAll((List<Map<String, Object>>) backend.seed.get("chat_rooms"));
		backend.add("api_list_groups", new Backend.Endpoint() {
			public Object handle(Request r) { return listGroups(r); }
		});
		backend.add("api_create_group", new Backend.Endpoint() {
			public Object handle(Request r) { return createGroup(r); }
		});
		backend.add("api_edit_group", new Backend.Endpoint() {
			public Object handle(Request r) { return editGroup(r); }
		});
		backend.add("api_delete_group", new Backend.Endpoint() {
			public Object handle(Request r) { return deleteGroup(r); }
		});
		backend.add("api_add_group_member", new Backend.Endpoint() {
			public Object handle(Request r) { return addMember(r); }
		});
		backend.add("api_remove_group_member", new Backend.Endpoint() {
			public Object handle(Request r) { return removeMember(r); }
		});
		backend.add("api_list_fri_req_acc", new Backend.Endpoint() {
			public Object handle(Request r) { return listFriends(r); }
		});
		backend.add("api_list_crcategory_by_country", new Backend.Endpoint() {
			public Object handle(Request r) { return listRooms(r); }
		});
		// a one-to-one Message (Group_count 1) goes on to the handler registered before this one
		final ChatRelay.Handler oneToOne = chat.handlers.get("Message");
		chat.add("Message", new ChatRelay.Handler() {
			public void handle(ChatRelay.Conn from, Map<String, Object> data) throws Exception {
				if (ChatRelay.intOf(data.get("Group_count")) > 1)
					groupMessage(from, data);
				else if (oneToOne != null)
					oneToOne.handle(from, data);
			}
		});
		chat.add("GetGroupMessages", new ChatRelay.Handler() {
			public void handle(ChatRelay.Conn from, Map<String, Object> data) { getGroupMessages(from, data); }
		});
		chat.add("JoinRoom", new ChatRelay.Handler() {
			public void handle(ChatRelay.Conn from, Map<String, Object> data) { joinRoom(data, true); }
		});
		chat.add("LeaveRoom", new ChatRelay.Handler() {
			public void handle(ChatRelay.Conn from, Map<String, Object> data) { joinRoom(data, false); }
		});
		chat.add("RoomMessage", new ChatRelay.Handler() {
			public void handle(ChatRelay.Conn from, Map<String, Object> data) { roomMessage(from, data); }
		});
	}

	// ---- backend scripts

	synchronized Object listGroups(Request r) {
		int userId = r.getInt("User_ID");
		List<Object> list = new ArrayList<Object>();
		for (Group g : groups.values()) {
			Member m = g.members.get(userId);
			if (m != null && m.listed)
				list.add(groupJson(g, userId));
		}
		return Backend.ok("Groups", list);
	}

	synchronized Object createGroup(Request r) {
		Backend.User admin = backend.users.get(r.getInt("User_ID"));
		if (admin == null)
			return Backend.fail("No such account");
		if (r.get("Title").isEmpty())
			return Backend.fail("Please provide a group name");
		Group g = new Group();
		g.id = nextGroupId++;
		g.title = r.get("Title");
		g.adminId = admin.id;
		g.created = ChatRelay.time(System.currentTimeMillis());
		join(g, admin.id);
		for (String id : r.get("Member_ID").split(",")) {
			id = id.trim();
			if (id.matches("\\d+") && backend.users.containsKey(Integer.valueOf(id)))
				join(g, Integer.parseInt(id));
		}
		if (g.members.size() < 2)
			return Backend.fail("Please select at least one contact");
		groups.put(g.id, g);
		Map<String, Object> reply = groupJson(g, admin.id);
		reply.remove("Title");
		reply.putAll(Backend.ok("message", "Group created"));
		return reply;
	}

	synchronized Object editGroup(Request r) {
		Group g = groups.get((long) r.getInt("Group_ID"));
		if (g == null)
			return Backend.fail("No such group");
		if (r.get("Title").isEmpty())
			return Backend.fail("Please provide a group name");
		g.title = r.get("Title");
		return Backend.ok("message", "Group title updated");
	}

	synchronized Object deleteGroup(Request r) {
		Group g = groups.get((long) r.getInt("Group_ID"));
		if (g == null)
			return Backend.fail("No such group");
		if (g.adminId != r.getInt("User_ID"))
			return Backend.fail("Only the group admin can delete the group");
		groups.remove(g.id);
		return Backend.ok("message", "Group deleted");
	}

	synchronized Object addMember(Request r) {
		Group g = groups.get((long) r.getInt("Group_ID"));
		if (g == null)
			return Backend.fail("No such group");
		if (!backend.users.containsKey(r.getInt("User_ID")))
			return Backend.fail("No such user");
		Member m = join(g, r.getInt("User_ID"));
		return Backend.ok("message", "Member added", "Joining_Status", m.joinStatus, "Join_Date_Time", m.joinDate);
	}

	synchronized Object removeMember(Request r) {
		Group g = groups.get((long) r.getInt("Group_ID"));
		int userId = r.getInt("User_ID"), by = r.getInt("Removed_By");
		Member m = g == null ? null : g.members.get(userId);
		if (m == null || !m.joinStatus.equals("joined"))
			return Backend.fail("Not a member of this group");
		if (by != userId && by != g.adminId)
			return Backend.fail("Only the group admin can remove members");
		m.joinStatus = by == userId ? "left" : "removed";
		m.leftDate = ChatRelay.time(System.currentTimeMillis());
		m.removedBy = String.valueOf(by);
		if (r.get("Remove_Listing").equals("1") && by == userId)
			m.listed = false;
		return Backend.ok("message", "Member removed", "Joining_Status", m.joinStatus, "Left_Date_Time", m.leftDate);
	}

	/** The user's friends (accepted requests); with Group_ID, the group's members too, each with its membership. */
	synchronized Object listFriends(Request r) {
		Backend.User me = backend.users.get(r.getInt("User_ID"));
		if (me == null)
			return Backend.fail("No such account");
		Group g = r.get("Group_ID").isEmpty() ? null : groups.get((long) r.getInt("Group_ID"));
		Set<Integer> ids = new java.util.LinkedHashSet<Integer>();
		if (g != null)
			ids.addAll(g.members.keySet());
		for (Backend.Friendship f : backend.friendships.values()) {
			if ("Accepted".equals(f.status) && (f.senderId == me.id || f.receiverId == me.id))
				ids.add(f.senderId == me.id ? f.receiverId : f.senderId);
		}
		List<Object> users = new ArrayList<Object>();
		for (int id : ids) {
			if (g == null && id == me.id)
				continue;
			Map<String, Object> json = backend.userJson(backend.users.get(id), me);
			if (g != null)
				json.putAll(memberJson(g.members.get(id)));
			users.add(json);
		}
		return Backend.ok("users", users);
	}

	synchronized Object listRooms(Request r) {
		String country = r.get("Country_ID");
		List<Object> list = new ArrayList<Object>();
		for (Map<String, Object> room : rooms) {
			if (!country.equals(String.valueOf(room.get("Country_ID"))))
				continue;
			Set<Integer> in = roomMembers.get(String.valueOf(room.get("CR_Category_ID")));
			list.add(Json.obj("CR_Category_ID", String.valueOf(room.get("CR_Category_ID")), "Title", room.get("Title"),
					"CRCatUserCnt", String.valueOf(in == null ? 0 : in.size())));
		}
		return list;
	}

	Member join(Group g, int userId) {
		Member m = g.members.get(userId);
		if (m == null) {
			m = new Member();
			g.members.put(userId, m);
		}
		m.joinStatus = "joined";
		m.joinDate = ChatRelay.time(System.currentTimeMillis());
		m.leftDate = "";
		m.removedBy = "";
		m.listed = true;
		return m;
	}

	Map<String, Object> groupJson(Group g, int viewerId) {
		List<Object> members = new ArrayList<Object>();
		for (Map.Entry<Integer, Member> e : g.members.entrySet()) {
			Map<String, Object> json = backend.userJson(backend.users.get(e.getKey()), backend.users.get(viewerId));
			json.putAll(memberJson(e.getValue()));
			members.add(json);
		}
		return Json.obj("Group_ID", g.id, "Title", g.title, "Admin_User_ID", String.valueOf(g.adminId),
				"Created_Date_Time", g.created, "Members", members);
	}

	static Map<String, Object> memberJson(Member m) {
		if (m == null)
			return Json.obj("Joining_Status", "", "Join_Date_Time", "", "Left_Date_Time", "", "Removed_By", "");
		return Json.obj("Joining_Status", m.joinStatus, "Join_Date_Time", m.joinDate,
				"Left_Date_Time", m.leftDate, "Removed_By", m.removedBy);
	}

	// ---- relay events

	/** Stores the message for the group's joined members and hands it to those online; the sender gets it back with its Local_db_msg_id. */
	synchronized void groupMessage(ChatRelay.Conn from, Map<String, Object> data) {
		Group g = groups.get((long) ChatRelay.intOf(data.get("Receiver_id")));
		int sender = ChatRelay.intOf(data.get("Sender_id"));
		Member me = g == null ? null : g.members.get(sender);
		if (me == null || !me.joinStatus.equals("joined"))
			return;
		Message msg = new Message();
		msg.groupId = g.id;
		msg.json = new LinkedHashMap<String, Object>(data);
		msg.json.put("Message_id", String.valueOf(nextMessageId++));
		msg.json.put("Message_time", ChatRelay.time(System.currentTimeMillis()));
		messages.add(msg);
		from.send("Receive", Json.list(msg.json));
		Map<String, Object> out = new LinkedHashMap<String, Object>(msg.json);
		out.remove("Local_db_msg_id");
		for (Map.Entry<Integer, Member> e : g.members.entrySet()) {
			if (e.getKey() == sender || !e.getValue().joinStatus.equals("joined"))
				continue;
			if (!chat.deliver(e.getKey(), "Receive", Json.list(out)))
				msg.pending.add(e.getKey());
		}
	}

	/** Sends the member each message of the named groups that it has not had yet. */
	@SuppressWarnings("unchecked")
	synchronized void getGroupMessages(ChatRelay.Conn from, Map<String, Object> data) {
		int userId = ChatRelay.intOf(data.get("User_id"));
		Set<String> ids = new HashSet<String>();
		if (data.get("Group_ids") instanceof List) {
			for (Object id : (List<Object>) data.get("Group_ids"))
				ids.add(String.valueOf(id));
		}
		for (Message msg : messages) {
			if (!ids.contains(String.valueOf(msg.groupId)) || !msg.pending.remove(userId))
				continue;
			Map<String, Object> json = new LinkedHashMap<String, Object>(msg.json);
			json.put("_id", json.remove("Message_id"));
			json.put("Read_status", 0);
			json.put("Receive_status", 0);
			from.send("GetGroupMessagesResp", Json.list(Json.obj("Status", "ok", "Message", json)));
		}
	}

	synchronized void joinRoom(Map<String, Object> data, boolean join) {
		String room = String.valueOf(data.get("Receiver_id"));
		Set<Integer> in = roomMembers.get(room);
		if (in == null) {
			in = new HashSet<Integer>();
			roomMembers.put(room, in);
		}
		if (join)
			in.add(ChatRelay.intOf(data.get("User_id")));
		else
			in.remove(ChatRelay.intOf(data.get("User_id")));
	}

	/** Hands a room message to everyone in the room, the sender included (its copy marks the message sent). */
	synchronized void roomMessage(ChatRelay.Conn from, Map<String, Object> data) {
		Set<Integer> in = roomMembers.get(String.valueOf(data.get("Receiver_id")));
		if (in == null || !in.contains(ChatRelay.intOf(data.get("Sender_id"))))
			return;
		Map<String, Object> json = new LinkedHashMap<String, Object>(data);
		json.put("Message_id", String.valueOf(nextMessageId++));
		json.put("Message_time", ChatRelay.time(System.currentTimeMillis()));
		for (int userId : in)
			chat.deliver(userId, "RoomMessageReceive", Json.list(json));
	}
}
