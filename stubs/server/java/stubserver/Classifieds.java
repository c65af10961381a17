// Part of the stand-in for the app's backend: the classifieds scripts. Categories, locations and
// packages come from the "classifieds" key of seed.json; posted ads (with their images) are kept
// in memory (reports go to Ads' api_set_spam_message). An ad on a package whose price does not start with "FREE" gets a
// payment link and stays unpaid, and unlisted, until paid; nothing here marks it paid.
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Classifieds {

	/** One posted ad, with the fields the submit form sends. */
	static class Ad {
		int id;
		String code, title, description, name, email, phone, categoryId, locationId, packageId, ip;
		long date;
		boolean paid;
		Backend.User user;
		List<Object> images = new ArrayList<Object>();
	}

	private final Backend backend;
	private final List<Map<String, Object>> categories, locations, packages;
	private final List<Ad> ads = new ArrayList<Ad>();

	@SuppressWarnings("unchecked")
	public Classifieds(Backend b) {
		backend = b;
		Map<String, Object> seed = (Map<String, Object>) b.seed.get("classifieds");
		categories = (List<Map<String, Object>>) seed.get("categories");
		locations = (List<Map<String, Object>>) seed.get("locations");
		packages = (List<Map<String, Object>>) seed.get("packages");

		b.add("api_list_classifieds_packages", new Backend.Endpoint() {
			public Object handle(Request r) { return Backend.ok("packages", packages); }
		});
		b.add("api_list_classifieds_categories", new Backend.Endpoint() {
			public Object handle(Request r) { return children(categories, r.get("Category_ID")); }
		});
		b.add("api_list_classifieds_locations", new Backend.Endpoint() {
			public Object handle(Request r) { return children(locations, r.get("Location_ID")); }
		});
		b.add("api_list_classifieds_listings", new Backend.Endpoint() {
			public Object handle(Request r) { return listings(r); }
		});
		b.add("api_submit_link_classifieds", new Backend.Endpoint() {
			public Object handle(Request r) { return submit(r); }
		});
	}

	/** The entries under parent as the app reads them: {id, title}, id "12.3" when 12 has 3 children. */
	static List<Object> children(List<Map<String, Object>> tree, String parent) {
		List<Object> list = new ArrayList<Object>();
		for (Map<String, Object> e : tree) {
			if (!String.valueOf(e.get("parent")).equals(parent.isEmpty() ? "0" : parent))
				continue;
			String id = String.valueOf(e.get("id"));
			int n = children(tree, id).size();
			list.add(Json.obj("id", n > 0 ? id + "." + n : id, "title", e.get("title")));
		}
		return list;
	}

	/** True when id is ancestor or the same entry. */
	static boolean under(List<Map<String, Object>> tree, String id, String ancestor) {
		while (id != null && !id.equals("0")) {
			if (id.equals(ancestor))
				return true;
			Map<String, Object> e = find(tree, id);
			id = e == null ? null : String.valueOf(e.get("parent"));
		}
		return false;
	}

	static Map<String, Object> find(List<Map<String, Object>> list, String id) {
		for (Map<String, Object> e : list) {
			if (String.valueOf(e.get("id")).equals(id))
				return e;
		}
		return null;
	}

	Object listings(Request r) {
		Backend.User viewer = backend.users.get(r.getInt("User_ID"));
		String pack = r.get("Package_ID"), location = r.get("Location_ID"), category = r.get("Category_ID");
		String keyword = r.params.containsKey("Keyword") && !r.get("Keyword").equals("null")
				? r.get("Keyword").toLowerCase() : "";
		List<Object> list = new ArrayList<Object>();
		for (Ad ad : ads) {
			if (!ad.paid || (!pack.isEmpty() && !pack.equals("-1") && !pack.equals(ad.packageId))
					|| (!location.isEmpty() && !under(locations, ad.locationId, location))
					|| (location.isEmpty() && !category.isEmpty() && !under(categories, ad.categoryId, category))
					|| !(ad.title + " " + ad.description).toLowerCase().contains(keyword))
				continue;
			Map<String, Object> loc = find(locations, ad.locationId);
			Map<String, Object> json = Json.obj("id", String.valueOf(ad.id), "code", ad.code, "date", ad.date,
					"title", ad.title, "description", ad.description, "name", ad.name, "email", ad.email,
					"phone", ad.phone, "ip", ad.ip, "link_category", ad.categoryId,
					"location", loc == null ? "" : loc.get("title"), "status", "1", "dofollow", "0",
					"featured", find(packages, ad.packageId).get("featured"), "images", ad.images,
					"package", find(packages, ad.packageId), "isUser", ad.user == null ? "0" : "1");
			if (ad.user != null)
				json.put("UserDetail", backend.userJson(ad.user, viewer));
			list.add(json);
		}
		Collections.reverse(list);
		return Backend.ok("listings", list);
	}

	Object submit(Request r) {
		Map<String, Object> pack = find(packages, r.get("Package_ID"));
		if (r.get("Title").isEmpty() || r.get("Name").isEmpty())
			return Backend.fail("Please fill in the title and your name");
		if (find(categories, r.get("Category_ID")) == null)
			return Backend.fail("Please select a valid category");
		if (!r.get("Location_ID").isEmpty() && find(locations, r.get("Location_ID")) == null)
			return Backend.fail("Please select a valid location");
		if (pack == null)
			return Backend.fail("Please select a package");
		Ad ad = new Ad();
		ad.id = ads.size() + 1;
		ad.code = "C" + (1000 + ad.id);
		ad.date = System.currentTimeMillis() / 1000;
		ad.title = r.get("Title");
		ad.description = r.get("Description");
		ad.name = r.get("Name");
		ad.email = r.get("Email");
		ad.phone = r.get("Phone");
		ad.categoryId = r.get("Category_ID");
		ad.locationId = r.get("Location_ID");
		ad.packageId = r.get("Package_ID");
		ad.ip = "127.0.0.1";
		// An ad posted by an app user ("UserType" 1) belongs to the account with that email.
		if (r.get("UserType").equals("1"))
			ad.user = backend.findByEmail(ad.email);
		for (String field : r.get("ImageFields").split(",")) {
			Request.Upload image = r.files.get(field.trim());
			if (image == null)
				continue;
			String original = backend.storeFile("classifieds", ad.code + "_" + field.trim() + ".jpg", image, r.host);
			Request.Upload thumb = Backend.thumbnail(image.data, 150);
			String thumbUrl = thumb == null ? original
					: backend.storeFile("classifieds", ad.code + "_" + field.trim() + "_thumb.jpg", thumb, r.host);
			ad.images.add(Json.obj("original_url", original, "thumb_url", thumbUrl));
		}
		ad.paid = String.valueOf(pack.get("price")).startsWith("FREE");
		ads.add(ad);
		String payLink = ad.paid ? "" : "http://" + Backend.hostName(r.host) + "/pay/classifieds/" + ad.code;
		return Backend.ok("message", "Your ad is saved", "listings",
				Json.list(Json.obj("id", String.valueOf(ad.id), "payment_link", payLink)));
	}
}
