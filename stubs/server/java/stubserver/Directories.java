// Stand-in for the backend's directory scripts (api_list_directory_*, api_submit_link_directory;
// reports go to Ads' api_set_spam_message): categories, locations and packages come from seed.json
// ("directory"); submitted links live in memory. A link on a package whose price does not
// start with "FREE" answers with a payment link and stays unpaid, and so unlisted.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Directories {

	private final Backend backend;
	private final List<Map<String, Object>> categories, locations, packages;
	private final List<Map<String, Object>> links = new ArrayList<Map<String, Object>>();

	@SuppressWarnings("unchecked")
	public Directories(final Backend backend) {
		this.backend = backend;
		Map<String, Object> seed = (Map<String, Object>) backend.seed.get("directory");
		categories = (List<Map<String, Object>>) seed.get("categories");
		locations = (List<Map<String, Object>>) seed.get("locations");
		packages = (List<Map<String, Object>>) seed.get("packages");

		backend.add("api_list_directory_packages", new Backend.Endpoint() {
			public Object handle(Request r) { return Backend.ok("packages", packages); }
		});
		backend.add("api_list_directory_categories", new Backend.Endpoint() {
			public Object handle(Request r) { return children(categories, r.get("Category_ID"), "title"); }
		});
		backend.add("api_list_directory_locations", new Backend.Endpoint() {
			public Object handle(Request r) { return children(locations, r.get("Location_ID"), "name"); }
		});
		backend.add("api_list_directory_main_cat_loc_pack_data", new Backend.Endpoint() {
			public Object handle(Request r) {
				return Backend.ok("categories", children(categories, "0", "title"),
						"location", children(locations, "0", "name"), "packages", packages);
			}
		});
		backend.add("api_list_directory_listings", new Backend.Endpoint() {
			public Object handle(Request r) { return listings(r); }
		});
		backend.add("api_submit_link_directory", new Backend.Endpoint() {
			public Object handle(Request r) { return submit(r); }
		});
	}

	/** The rows under a parent ("0": the top level) as {id, <label>}; "id.n" marks a row with n children. */
	private List<Object> children(List<Map<String, Object>> rows, String parent, String label) {
		List<Object> list = new ArrayList<Object>();
		for (Map<String, Object> row : rows) {
			if (String.valueOf(row.get("parent")).equals(parent)) {
				int n = 0;
				for (Map<String, Object> c : rows) {
					if (c.get("parent").equals(row.get("id")))
						n++;
				}
				list.add(Json.obj("id", row.get("id") + (n > 0 ? "." + n : ""), label, row.get(label)));
			}
		}
		return list;
	}

	/** True when id is ancestor or the same row, following the parent links. */
	private static boolean within(List<Map<String, Object>> rows, String id, String ancestor) {
		while (id != null && !id.equals("0")) {
			if (id.equals(ancestor))
				return true;
			String parent = null;
			for (Map<String, Object> row : rows) {
				if (row.get("id").equals(id))
					parent = String.valueOf(row.get("parent"));
			}
			id = parent;
		}
		return false;
	}

	private Map<String, Object> pack(String id) {
		for (Map<String, Object> p : packages) {
			if (p.get("id").equals(id))
				return p;
		}
		return null;
	}

	Object listings(Request r) {
		String packId = r.get("Package_ID"), locId = r.get("Location_ID"), catId = r.get("Category_ID");
		String keyword = r.get("Keyword").toLowerCase();
		List<Object> list = new ArrayList<Object>();
		for (int i = links.size() - 1; i >= 0; i--) { // latest first
			Map<String, Object> link = links.get(i);
			if (!"active".equals(link.get("status")))
				continue;
			if (!packId.isEmpty() && !packId.equals("-1") && !packId.equals(((Map<?, ?>) link.get("package")).get("id")))
				continue;
			if (!locId.isEmpty() && !within(locations, (String) link.get("location"), locId))
				continue;
			if (!catId.isEmpty() && !within(categories, (String) link.get("link_category"), catId))
				continue;
			if (!keyword.isEmpty() && !(link.get("title") + " " + link.get("description")).toLowerCase().contains(keyword))
				continue;
			Map<String, Object> row = new LinkedHashMap<String, Object>(link);
			Backend.User poster = backend.findByEmail((String) link.get("email"));
			row.put("isUser", poster == null ? "0" : "1");
			if (poster != null)
				row.put("UserDetail", backend.userJson(poster, backend.users.get(r.getInt("User_ID"))));
			list.add(row);
		}
		return Backend.ok("listings", list);
	}

	Object submit(Request r) {
		Map<String, Object> pack = pack(r.get("Package_ID"));
		if (pack == null)
			return Backend.fail("Unknown package");
		for (String field : new String[] { "Category_ID", "Title", "URL", "Name", "Email" }) {
			if (r.get(field).isEmpty())
				return Backend.fail(field + " is required");
		}
		String id = String.valueOf(links.size() + 1);
		boolean free = String.valueOf(pack.get("price")).startsWith("FREE");
		String image = "", thumb = "";
		Request.Upload upload = r.files.get("Image");
		if (upload != null) {
			image = backend.storeFile("directory", id + "_" + upload.fileName, upload, r.host);
			Request.Upload small = Backend.thumbnail(upload.data, 150);
			thumb = small == null ? image : backend.storeFile("directory", id + "_thumb.jpg", small, r.host);
		}
		Map<String, Object> link = Json.obj("id", id, "code", "D" + id, "title", r.get("Title"),
				"url", r.get("URL"), "description", r.get("Description"), "name", r.get("Name"),
				"email", r.get("Email"), "link_category", r.get("Category_ID"), "location", r.get("Location_ID"),
				"date", System.currentTimeMillis() / 1000, "dofollow", pack.get("follow"),
				"featured", pack.get("featured"), "images", image, "images_thumb", thumb, "ip", "127.0.0.1",
				"status", free ? "active" : "unpaid", "package", pack,
				"payment_link", free ? "" : "http://" + Backend.hostName(r.host) + "/pay/directory/" + id);
		links.add(link);
		return Backend.ok("listings", Json.list(link));
	}
}
