// Stand-in for the app's PHP backend (http(s)://<any host>/apis/API2/<name>.php): the accounts,
// friendships and uploaded files live in memory; countries and states come from stubs/server/seed.json.
// Each endpoint is one handler in a table keyed by its script name; later areas add theirs in
// the constructor. Replies follow the backend's convention {"status":"ok",...} or
// {"status":"fail","message":...}, except the list calls the app reads as a bare JSON array.
package stubserver;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

public class Backend {

	/** One backend script: reads the request, answers a JSON value (a Map or a List). */
	public interface Endpoint {
		Object handle(Request r) throws Exception;
	}

	/** A registered account; fields as the register form sends them. */
	public static class User {
		public int id;
		public String userName, email, password, name, mobile;
		public String countryId, stateId, registerType, facebookId;
		public String picture = "", pictureThumb = "";
		public String status = "Hey there! I am using BuzzApp.";
		public String confirmCode;
		public boolean confirmed;
	}

	/** A friend request between two users: "awaited" until answered, then "Accepted". */
	public static class Friendship {
		public int senderId, receiverId;
		public String status;
	}

	/** A file kept from an upload and served back at its path. */
	public static class StoredFile {
		public String contentType;
		public byte[] data;
	}

	private final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
	final Map<String, Object> seed;
	final List<Map<String, Object>> countries = new ArrayList<Map<String, Object>>();
	final Map<String, List<Map<String, Object>>> statesByCountry = new HashMap<String, List<Map<String, Object>>>();
	final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	final Map<String, Friendship> friendships = new HashMap<String, Friendship>();
	final Set<String> blocks = new HashSet<String>(); // "blocker:blocked"
	final Map<String, StoredFile> files = new HashMap<String, StoredFile>();
	private int nextUserId = 1;
	private final Random random = new Random();

	@SuppressWarnings("unchecked")
	public Backend(File seedFile) throws Exception {
		seed = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(seedFile.toPath()), "UTF-8"));
		for (Object o : (List<Object>) seed.get("countries")) {
			Map<String, Object> country = new LinkedHashMap<String, Object>((Map<String, Object>) o);
			List<Object> seedStates = (List<Object>) country.remove("states");
			List<Map<String, Object>> states = new ArrayList<Map<String, Object>>();
			if (seedStates != null) {
				for (Object s : seedStates) {
					Map<String, Object> state = new LinkedHashMap<String, Object>((Map<String, Object>) s);
					state.put("Country_ID", country.get("Country_ID"));
					states.add(state);
				}
			}
			countries.add(country);
			statesByCountry.put(String.valueOf(country.get("Country_ID")), states);
		}

		add("api_list_country", new Endpoint() {
			public Object handle(Request r) { return countries; }
		});
		add("api_list_states_by_country", new Endpoint() {
			public Object handle(Request r) { return listStates(r); }
		});
		add("api_register", new Endpoint() {
			public Object handle(Request r) throws Exception { return register(r); }
		});
		add("api_login", new Endpoint() {
			public Object handle(Request r) { return login(r); }
		});
		add("api_confirm_registration", new Endpoint() {
			public Object handle(Request r) { return confirmRegistration(r); }
		});
		add("api_resend_confirm_code", new Endpoint() {
			public Object handle(Request r) { return resendConfirmCode(r); }
		});
		add("api_forgot_password", new Endpoint() {
			public Object handle(Request r) { return forgotPassword(r); }
		});
		add("api_add_device_contact_as_friend", new Endpoint() {
			public Object handle(Request r) { return addContactsAsFriends(r); }
		});
		add("api_list_user", new Endpoint() {
			public Object handle(Request r) { return listUser(r); }
		});
		add("api_list_users_detail", new Endpoint() {
			public Object handle(Request r) { return listUsersDetail(r); }
		});
	}

	public void add(String name, Endpoint endpoint) {
		endpoints.put(name, endpoint);
	}

	/** Runs the named script; null when there is none. One request at a time. */
	public synchronized Object call(String name, Request r) throws Exception {
		Endpoint endpoint = endpoints.get(name);
		return endpoint == null ? null : endpoint.handle(r);
	}

	public synchronized StoredFile file(String path) {
		return files.get(path);
	}

	public synchronized String confirmCodeOf(String userName) {
		User u = findByName(userName);
		return u == null ? null : u.confirmCode;
	}

	// ---- replies

	public static Map<String, Object> ok(Object... keyValues) {
		Map<String, Object> reply = Json.obj("status", "ok");
		reply.putAll(Json.obj(keyValues));
		return reply;
	}

	public static Map<String, Object> fail(String message) {
		return Json.obj("status", "fail", "message", message);
	}

	// ---- endpoints

	Object listStates(Request r) {
		List<Map<String, Object>> states = statesByCountry.get(r.get("Country_ID"));
		return states == null ? new ArrayList<Object>() : states;
	}

	Object register(Request r) throws Exception {
		String userName = r.get("User_Name");
		String email = r.get("User_Email");
		String password = r.get("User_Password");
		String name = r.get("Name");
		if (userName.isEmpty() || email.isEmpty() || password.isEmpty() || name.isEmpty())
			return fail("Please fill in user name, email, password and name");
		if (findByName(userName) != null)
			return fail("User name " + userName + " is already taken");
		if (findByEmail(email) != null)
			return fail("Email " + email + " is already registered");
		Map<String, Object> country = country(r.get("Country_ID"));
		if (country == null)
			return fail("Please select a valid country");
		if (state(r.get("Country_ID"), r.get("State_ID")) == null)
			return fail("Please select a valid state");
		String facebookId = r.get("Facebook_Id");
		if (!facebookId.isEmpty()) {
			for (User other : users.values()) {
				if (facebookId.equals(other.facebookId))
					return fail("This Facebook account is already registered");
			}
		}

		User u = new User();
		u.id = nextUserId++;
		u.userName = userName;
		u.email = email;
		u.password = password;
		u.name = name;
		u.mobile = r.get("MobileNo");
		u.countryId = r.get("Country_ID");
		u.stateId = r.get("State_ID");
		u.registerType = r.get("Register_Type").isEmpty() ? "o" : r.get("Register_Type");
		u.facebookId = facebookId;
		u.confirmCode = newConfirmCode();
		Request.Upload photo = r.files.get("Photo");
		if (photo != null && photo.data.length > 0)
			storePicture(u, photo, r.host);
		users.put(u.id, u);
		return ok("message", "Registered; enter the confirmation code", "User_ID", u.id,
				"Confirm_Code", u.confirmCode, "Profile_Picture", u.picture,
				"Profile_Picture_Thumb", u.pictureThumb, "Status", u.status);
	}

	Object login(Request r) {
		String login = r.get("User_Name");
		String password = r.get("User_Password");
		if (login.isEmpty() || password.isEmpty())
			return fail("Please enter your user name and password");
		User u = findByName(login);
		if (u == null)
			u = findByEmail(login);
		if (u == null || !u.password.equals(password))
			return fail("Invalid user name or password");
		Map<String, Object> json = userJson(u, u);
		json.put("IsConfirm", u.confirmed ? "1" : "0");
		json.put("Confirm_Code", u.confirmCode);
		return ok("users", Json.list(json));
	}

	Object confirmRegistration(Request r) {
		User u = users.get(r.getInt("User_ID"));
		if (u == null)
			return fail("No such account");
		String code = r.get("Confirm_Code");
		if (code.isEmpty())
			return fail("Please enter the confirmation code");
		if (!code.equals(u.confirmCode))
			return fail("The confirmation code is not correct");
		u.confirmed = true;
		return ok("message", "Your account is confirmed", "User_ID", u.id);
	}

	Object resendConfirmCode(Request r) {
		User u = users.get(r.getInt("User_ID"));
		if (u == null)
			return fail("No such account");
		if (u.confirmed)
			return fail("Your account is already confirmed");
		u.confirmCode = newConfirmCode();
		return ok("message", "A new confirmation code was sent", "Confirm_Code", u.confirmCode);
	}

	Object forgotPassword(Request r) {
		String email = r.get("User_Email");
		if (email.isEmpty())
			return fail("Please enter your email address");
		User u = findByEmail(email);
		if (u == null)
			return fail("No account is registered with " + email);
		return ok("message", "Your password was sent to " + u.email);
	}

	Object addContactsAsFriends(Request r) {
		User me = users.get(r.getInt("User_ID"));
		if (me == null)
			return fail("No such account");
		Set<String> phones = new HashSet<String>();
		for (String contact : r.get("Contacts").split("[,;]+")) {
			String key = phoneKey(contact);
			if (key != null)
				phones.add(key);
		}
		Set<String> facebookIds = new HashSet<String>();
		for (String id : r.get("Facebookids").split("[,;]+")) {
			if (!id.isEmpty())
				facebookIds.add(id);
		}
		List<Object> added = new ArrayList<Object>();
		for (User other : users.values()) {
			if (other.id == me.id)
				continue;
			String key = phoneKey(other.mobile);
			boolean byPhone = key != null && phones.contains(key);
			boolean byFacebook = !other.facebookId.isEmpty() && facebookIds.contains(other.facebookId);
			if (!byPhone && !byFacebook)
				continue;
			Friendship f = friendship(me.id, other.id);
			if (f == null) {
				f = new Friendship();
				f.senderId = me.id;
				f.receiverId = other.id;
				friendships.put(pairKey(me.id, other.id), f);
			}
			if (!"Accepted".equals(f.status)) {
				f.status = "Accepted";
				added.add(userJson(other, me));
			}
		}
		return ok("message", added.size() + " contacts added as friends", "users", added);
	}

	Object listUser(Request r) {
		User viewer = users.get(r.getInt("User_ID"));
		User u = users.get(r.getInt("Receiver_User_ID"));
		if (u == null)
			return fail("No such user");
		return ok("users", Json.list(userJson(u, viewer)));
	}

	Object listUsersDetail(Request r) {
		User viewer = users.get(r.getInt("User_ID"));
		List<Object> members = new ArrayList<Object>();
		for (String id : r.get("Member_ID").split(",")) {
			id = id.trim();
			User u = id.matches("\\d+") ? users.get(Integer.valueOf(id)) : null;
			if (u != null)
				members.add(userJson(u, viewer));
		}
		return ok("Members", members);
	}

	// ---- the user store

	/** A user as another user (viewer, may be null) sees it: account fields plus the relation. */
	public Map<String, Object> userJson(User u, User viewer) {
		Map<String, Object> json = Json.obj("User_ID", u.id, "User_Name", u.userName,
				"User_Email", u.email, "User_Password", viewer == u ? u.password : "",
				"Name", u.name, "MobileNo", u.mobile, "Status", u.status,
				"Profile_Picture", u.picture, "Profile_Picture_Thumb", u.pictureThumb,
				"Register_Type", u.registerType, "Facebook_Id", u.facebookId);
		Map<String, Object> country = country(u.countryId);
		if (country != null)
			json.putAll(country);
		Map<String, Object> state = state(u.countryId, u.stateId);
		if (state != null)
			json.putAll(state);
		Friendship f = viewer == null ? null : friendship(viewer.id, u.id);
		json.put("Invite_Status", f == null ? "Invite" : f.status);
		json.put("Sender_User_ID", f == null ? "" : String.valueOf(f.senderId));
		json.put("DidHeBlockedMe", viewer != null && blocks.contains(u.id + ":" + viewer.id) ? "1" : "0");
		json.put("DidIBlockedHim", viewer != null && blocks.contains(viewer.id + ":" + u.id) ? "1" : "0");
		return json;
	}

	public User findByName(String userName) {
		for (User u : users.values()) {
			if (u.userName.equalsIgnoreCase(userName))
				return u;
		}
		return null;
	}

	public User findByEmail(String email) {
		for (User u : users.values()) {
			if (u.email.equalsIgnoreCase(email))
				return u;
		}
		return null;
	}

	public Friendship friendship(int a, int b) {
		return friendships.get(pairKey(a, b));
	}

	public static String pairKey(int a, int b) {
		return Math.min(a, b) + ":" + Math.max(a, b);
	}

	public Map<String, Object> country(String id) {
		for (Map<String, Object> c : countries) {
			if (String.valueOf(c.get("Country_ID")).equals(id))
				return c;
		}
		return null;
	}

	public Map<String, Object> state(String countryId, String stateId) {
		List<Map<String, Object>> states = statesByCountry.get(countryId);
		if (states != null) {
			for (Map<String, Object> s : states) {
				if (String.valueOf(s.get("State_ID")).equals(stateId))
					return s;
			}
		}
		return null;
	}

	/** Keeps an uploaded file under /uploads/<folder>/ and returns its URL on the host asked. */
	public String storeFile(String folder, String fileName, Request.Upload upload, String host) {
		String safe = fileName.replaceAll("[^A-Za-z0-9._-]", "_");
		String path = "/uploads/" + folder + "/" + safe;
		StoredFile f = new StoredFile();
		f.data = upload.data;
		f.contentType = URLConnection.guessContentTypeFromName(safe);
		if (f.contentType == null)
			f.contentType = upload.contentType != null ? upload.contentType : "application/octet-stream";
		files.put(path, f);
		return "http://" + hostName(host) + path;
	}

	void storePicture(User u, Request.Upload photo, String host) {
		String ext = photo.fileName.contains(".") ? photo.fileName.substring(photo.fileName.lastIndexOf('.')) : ".jpg";
		u.picture = storeFile("profile", u.id + ext, photo, host);
		Request.Upload thumb = thumbnail(photo.data, 150);
		u.pictureThumb = thumb == null ? u.picture : storeFile("profile", u.id + "_thumb.jpg", thumb, host);
	}

	/** A JPEG at most size pixels wide or high, or null when the bytes are no image. */
	static Request.Upload thumbnail(byte[] data, int size) {
		try {
			BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
			if (src == null)
				return null;
			double scale = Math.min(1.0, (double) size / Math.max(src.getWidth(), src.getHeight()));
			int w = Math.max(1, (int) (src.getWidth() * scale));
			int h = Math.max(1, (int) (src.getHeight() * scale));
			BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = dst.createGraphics();
			g.drawImage(src, 0, 0, w, h, null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(dst, "jpg", out);
			Request.Upload thumb = new Request.Upload();
			thumb.fileName = "thumb.jpg";
			thumb.contentType = "image/jpeg";
			thumb.data = out.toByteArray();
			return thumb;
		} catch (Exception e) {
			return null;
		}
	}

	static String hostName(String host) {
		if (host == null || host.isEmpty())
			return "api.example";
		int colon = host.indexOf(':');
		return colon < 0 ? host : host.substring(0, colon);
	}

	/** The last ten digits of a phone number, or null when it has fewer than six. */
	static String phoneKey(String phone) {
		String digits = phone == null ? "" : phone.replaceAll("\\D", "");
		if (digits.length() < 6)
			return null;
		return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
	}

	private String newConfirmCode() {
		return String.valueOf(100000 + random.nextInt(900000));
	}
}
