// Stand-in for the backend's people-by-place and own-profile scripts: the users of a state, the
// ready-made statuses (seed.json "statuses"), and changes to one's name, password, status and
// profile picture, kept on the Backend's accounts.
package stubserver;

import java.util.ArrayList;
import java.util.List;

public class Profile {

	private final Backend backend;

	public Profile(Backend backend) {
		this.backend = backend;
		backend.add("api_list_users_by_state", new Backend.Endpoint() {
			public Object handle(Request r) { return usersOfState(r); }
		});
		backend.add("api_status", new Backend.Endpoint() {
			public Object handle(Request r) { return backend.seed.get("statuses"); }
		});
		backend.add("api_update_profile", new Backend.Endpoint() {
			public Object handle(Request r) { return updateProfile(r); }
		});
		backend.add("api_update_status", new Backend.Endpoint() {
			public Object handle(Request r) { return updateStatus(r); }
		});
		backend.add("api_update_picture", new Backend.Endpoint() {
			public Object handle(Request r) { return updatePicture(r); }
		});
	}

	/** Users other than the viewer who registered in the state. */
	Object usersOfState(Request r) {
		Backend.User viewer = backend.users.get(r.getInt("User_ID"));
		String stateId = r.get("State_ID");
		if (stateId.isEmpty())
			return Backend.fail("Please choose a state");
		List<Object> users = new ArrayList<Object>();
		for (Backend.User u : backend.users.values()) {
			if (u != viewer && stateId.equals(u.stateId))
				users.add(backend.userJson(u, viewer));
		}
		return Backend.ok("users", users);
	}

	/** A new name (letters and spaces) or a new password (at least 8 characters, no spaces). */
	Object updateProfile(Request r) {
		Backend.User u = backend.users.get(r.getInt("User_ID"));
		if (u == null)
			return Backend.fail("No such account");
		if (r.params.containsKey("Name")) {
			if (!r.get("Name").matches("[a-zA-Z ]*[a-zA-Z][a-zA-Z ]*"))
				return Backend.fail("The name may contain only letters and spaces");
			u.name = r.get("Name").trim();
		}
		if (r.params.containsKey("User_Password")) {
			String password = r.get("User_Password");
			if (password.length() < 8 || password.contains(" "))
				return Backend.fail("The password must have at least 8 characters and no spaces");
			u.password = password;
		}
		return Backend.ok("message", "Profile updated");
	}

	Object updateStatus(Request r) {
		Backend.User u = backend.users.get(r.getInt("User_ID"));
		if (u == null)
			return Backend.fail("No such account");
		if (r.get("Status").trim().isEmpty())
			return Backend.fail("Status cannot be empty");
		u.status = r.get("Status").trim();
		return Backend.ok("message", "Status updated");
	}

	/** A multipart Photo becomes the new picture (and its thumbnail); Photo="" removes it. */
	Object updatePicture(Request r) {
		Backend.User u = backend.users.get(r.getInt("User_ID"));
		if (u == null)
			return Backend.fail("No such account");
		Request.Upload photo = r.files.get("Photo");
		if (photo != null && photo.data.length > 0) {
			backend.storePicture(u, photo, r.host);
		} else if (r.params.containsKey("Photo") && r.get("Photo").isEmpty()) {
			u.picture = "";
			u.pictureThumb = "";
		} else {
			return Backend.fail("Please choose a photo");
		}
		return Backend.ok("message", "Profile picture updated", "Profile_Picture", u.picture,
				"Profile_Picture_Thumb", u.pictureThumb);
	}
}
