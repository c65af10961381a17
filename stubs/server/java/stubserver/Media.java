// Stand-in for the chat media scripts of the backend (api_upload_image: a chat file kept and served
// back at the path returned; api_download_chat_media: where a received file now lives) and for
// Google's Static Maps (/maps/api/staticmap: a JPEG of the size asked, marker at the centre) and
// Places nearby search (/maps/api/place/nearbysearch/json: the places seeded under "places" in
// seed.json within the radius of the point, nearest first).
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class Media {

	final Backend backend;
	final Chat chat;
	private int nextFile = 1;

	public Media(Backend backend, Chat chat) {
		this.backend = backend;
		this.chat = chat;
		backend.add("api_upload_image", new Backend.Endpoint() {
			public Object handle(Request r) { return upload(r); }
		});
		backend.add("api_download_chat_media", new Backend.Endpoint() {
			public Object handle(Request r) { return downloaded(r); }
		});
		backend.add("/maps/api/staticmap", new Backend.Endpoint() {
			public Object handle(Request r) throws Exception { return staticMap(r); }
		});
		backend.add("/maps/api/place/nearbysearch/json", new Backend.Endpoint() {
			public Object handle(Request r) { return nearby(r); }
		});
	}

	/** Keeps the chat file of a user or group upload; answers its URL as file_path. */
	Object upload(Request r) {
		Request.Upload file = r.files.get("file");
		if (file == null || file.data.length == 0)
			return Backend.fail("No file uploaded");
		int user = r.getInt("User_ID"), group = r.getInt("Group_ID");
		if (user == 0 && group == 0)
			return Backend.fail("User_ID or Group_ID is required");
		String owner = group != 0 ? "group" + group : "user" + user;
		String url = backend.storeFile("chat/" + owner, (nextFile++) + "_" + file.fileName, file, r.host);
		return Backend.ok("file_path", url);
	}

	/** A received file: kept on the device (the server keeps its copy) or left on the server. */
	Object downloaded(Request r) {
		for (Map<String, Object> m : chat.messages) {
			if (String.valueOf(m.get("Message_id")).equals(r.get("Chat_Msg_ID")))
				return Backend.ok("Media_File", m.get("Media_file"), "Storage_Location", r.get("Storage_Location"));
		}
		return Backend.fail("No such message");
	}

	/**
	 * The real Static Maps service renders a map of the requested center and zoom (PNG unless
	 * format says otherwise) with each marker at its own location. This stub always returns a
	 * flat-coloured JPEG, ignores center and zoom, and draws one dot in the middle whenever
	 * markers is non-empty.
	 */
	Backend.StoredFile staticMap(Request r) throws Exception {
		String[] size = (r.get("size").isEmpty() ? "380x200" : r.get("size")).split("x");
		int w = Math.max(1, Math.min(640, Integer.parseInt(size[0])));
		int h = Math.max(1, Math.min(640, Integer.parseInt(size[1])));
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0xE5E3DF));
		g.fillRect(0, 0, w, h);
		if (!r.get("markers").isEmpty()) {
			g.setColor(Color.RED);
			g.fillOval(w / 2 - 5, h / 2 - 5, 10, 10);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		Backend.StoredFile f = new Backend.StoredFile();
		f.contentType = "image/jpeg";
		f.data = out.toByteArray();
		return f;
	}

	@SuppressWarnings("unchecked")
	Object nearby(Request r) {
		String[] at = r.get("location").split(",");
		final double lat = Double.parseDouble(at[0]), lng = Double.parseDouble(at[1]);
		double radius = r.get("radius").isEmpty() ? 1000 : Double.parseDouble(r.get("radius"));
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		Object seeded = backend.seed.get("places");
		for (Map<String, Object> p : seeded == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) seeded) {
			if (metres(lat, lng, num(p.get("lat")), num(p.get("lng"))) <= radius)
				found.add(p);
		}
		Collections.sort(found, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				return Double.compare(metres(lat, lng, num(a.get("lat")), num(a.get("lng"))),
						metres(lat, lng, num(b.get("lat")), num(b.get("lng"))));
			}
		});
		List<Object> results = new ArrayList<Object>();
		for (Map<String, Object> p : found) {
			results.add(Json.obj("name", p.get("name"), "vicinity", p.get("vicinity"),
					"icon", "http://maps.googleapis.com/maps/api/staticmap?size=32x32&center=" + p.get("lat") + "," + p.get("lng"),
					"geometry", Json.obj("location", Json.obj("lat", p.get("lat"), "lng", p.get("lng")))));
		}
		return Json.obj("status", results.isEmpty() ? "ZERO_RESULTS" : "OK", "results", results);
	}

	static double num(Object o) {
		return ((Number) o).doubleValue();
	}

	/** Distance on the earth's surface (haversine). */
	static double metres(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
