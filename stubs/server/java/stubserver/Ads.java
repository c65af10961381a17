// Stand-in for the backend's advertising scripts (/apis/API2/, any host): the ad packages of
// seed.json, the orders users place for them, their banners and the ad bar's calls (regional
// banner, impressions, reports, the admin web banner). Billing: an order is kept UNPAID and its
// reply carries a payment link; nothing here pays it, only a test's own call to markPaid does.
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class Ads {

	/** An order of something sold (an ad package here): unpaid until a test calls markPaid. */
	public static class Order {
		public String id, kind, itemId;
		public int userId;
		public long time;
		public boolean paid;
		public long paidTime;
	}

	private static final Map<String, Order> orders = new LinkedHashMap<String, Order>();

	/** Records a new unpaid order; time in unix seconds. */
	public static synchronized Order newOrder(String kind, int userId, String itemId, long time) {
		Order o = new Order();
		o.id = String.valueOf(orders.size() + 1);
		o.kind = kind;
		o.userId = userId;
		o.itemId = itemId;
		o.time = time;
		orders.put(o.id, o);
		return o;
	}

	public static synchronized Order order(String id) {
		return orders.get(id);
	}

	/** For tests only: the payment of the order arrived. False when there is no such order. */
	public static synchronized boolean markPaid(String orderId) {
		Order o = orders.get(orderId);
		if (o == null)
			return false;
		o.paid = true;
		o.paidTime = System.currentTimeMillis() / 1000;
		return true;
	}

	/** Where the user pays the order (a page of the payment provider). */
	public static String paymentLink(Order o) {
		return "https://payments.example/pay?order=" + o.kind + "-" + o.id;
	}

	private static class Banner {
		String id, link, image, thumb, countries;
		Order order;
		int userId, refreshRate, impressions;
	}

	private final Backend backend;
	private final List<Map<String, Object>> packages = new ArrayList<Map<String, Object>>();
	private final List<Banner> banners = new ArrayList<Banner>();
	private final List<Map<String, Object>> reports = new ArrayList<Map<String, Object>>();
	private final Map<String, Object> webBanner;
	private int nextBannerId = 1;
	private int served;
	/** The instance of the running server, for tests. */
	public static Ads current;

	@SuppressWarnings("unchecked")
	public Ads(Backend b) throws Exception {
		backend = b;
		current = this;
		for (Object o : (List<Object>) b.seed.get("ads_packages"))
			packages.add((Map<String, Object>) o);
		webBanner = (Map<String, Object>) b.seed.get("web_banner");

		b.add("api_advertisement_package_list", new Backend.Endpoint() {
			public Object handle(Request r) { return packageList(r); }
		});
		b.add("api_purchase_advertisement_package", new Backend.Endpoint() {
			public Object handle(Request r) { return purchase(r); }
		});
		b.add("api_list_my_advertisements", new Backend.Endpoint() {
			public Object handle(Request r) { return myBanners(r); }
		});
		b.add("api_add_advertisement_banner", new Backend.Endpoint() {
			public Object handle(Request r) { return addBanner(r); }
		});
		b.add("api_remove_advertisement_banner", new Backend.Endpoint() {
			public Object handle(Request r) { return removeBanner(r); }
		});
		b.add("api_list_advertisements_by_region", new Backend.Endpoint() {
			public Object handle(Request r) { return byRegion(r); }
		});
		b.add("api_update_impression", new Backend.Endpoint() {
			public Object handle(Request r) { return impression(r); }
		});
		b.add("api_set_spam_message", new Backend.Endpoint() {
			public Object handle(Request r) { return report(r); }
		});
		b.add("api_list_web_banner", new Backend.Endpoint() {
			public Object handle(Request r) throws Exception { return webBanner(r); }
		});
	}

	private Map<String, Object> pack(String id) {
		for (Map<String, Object> p : packages) {
			if (String.valueOf(p.get("Package_ID")).equals(id))
				return p;
		}
		return null;
	}

	private static int num(Object o) {
		return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(String.valueOf(o));
	}

	/** Unix seconds when a paid time-based order runs out; 0 when it never does (impressions). */
	private long expiry(Order o) {
		Map<String, Object> p = pack(o.itemId);
		String term = String.valueOf(p.get("Package_Term"));
		int field = term.equals("w") ? Calendar.WEEK_OF_YEAR : term.equals("m") ? Calendar.MONTH
				: term.equals("y") ? Calendar.YEAR : -1;
		if (!o.paid || field < 0)
			return 0;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(o.paidTime * 1000);
		c.add(field, num(p.get("Duration_Value")));
		return c.getTimeInMillis() / 1000;
	}

	private int bannersOf(Order o) {
		int n = 0;
		for (Banner b : banners) {
			if (b.order == o)
				n++;
		}
		return n;
	}

	private int impressionsOf(Order o) {
		int n = 0;
		for (Banner b : banners) {
			if (b.order == o)
				n += b.impressions;
		}
		return n;
	}

	/** Why the order cannot run a banner now, or null when it can. */
	private String unusable(Order o) {
		if (!o.paid)
			return "This package is not paid yet";
		long end = expiry(o);
		if (end > 0 && end < System.currentTimeMillis() / 1000)
			return "This package has expired";
		Map<String, Object> p = pack(o.itemId);
		if (num(p.get("Package_Type")) == 2 && impressionsOf(o) >= num(p.get("Duration_Value")))
			return "This package has used all its impressions";
		return null;
	}

	Object packageList(Request r) {
		if (!r.get("isAll").equals("0"))
			return Backend.ok("packages", packages);
		List<Object> mine = new ArrayList<Object>();
		synchronized (Ads.class) {
			for (Order o : orders.values()) {
				if (o.userId != r.getInt("User_ID") || !o.kind.equals("ads"))
					continue;
				Map<String, Object> p = pack(o.itemId);
				Map<String, Object> json = new LinkedHashMap<String, Object>(p);
				int max = num(p.get("Max_Allowed_Banners"));
				int available = Math.max(0, max - bannersOf(o));
				long end = expiry(o);
				json.put("Package_Order_ID", o.id);
				json.put("Purchased_Date_Time", date(o.time));
				json.put("Expired_Date", end > 0 ? "Expires on: " + date(end) : "");
				json.put("Payment_Link", o.paid ? "" : paymentLink(o));
				json.put("Available_Banners", available);
				json.put("isUsed", available == 0 || (o.paid && unusable(o) != null) ? "1" : "0");
				mine.add(json);
			}
		}
		return Backend.ok("packages", mine);
	}

	private static String date(long unixSeconds) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(unixSeconds * 1000));
	}

	Object purchase(Request r) {
		if (backend.users.get(r.getInt("User_ID")) == null)
			return Backend.fail("No such account");
		if (pack(r.get("Package_ID")) == null)
			return Backend.fail("No such package");
		long time = r.getInt("PurchaseTime") > 0 ? r.getInt("PurchaseTime") : System.currentTimeMillis() / 1000;
		Order o = newOrder("ads", r.getInt("User_ID"), r.get("Package_ID"), time);
		return Backend.ok("message", "Your order is placed; it is active once paid",
				"Package_Order_ID", o.id, "Payment_Link", paymentLink(o));
	}

	private Map<String, Object> json(Banner b) {
		return Json.obj("Banner_ID", b.id, "Banner_Image", b.image, "Banner_Image_Thumb", b.thumb,
				"Banner_Link", b.link, "Refresh_Rate", b.refreshRate, "Package_Order_ID", b.order.id,
				"Country_IDs", b.countries);
	}

	Object myBanners(Request r) {
		List<Object> mine = new ArrayList<Object>();
		for (Banner b : banners) {
			if (b.userId == r.getInt("User_ID"))
				mine.add(json(b));
		}
		return Backend.ok("advertisements", mine);
	}

	Object addBanner(Request r) {
		Order o = order(r.get("Package_Order_ID"));
		if (o == null || o.userId != r.getInt("User_ID") || !o.kind.equals("ads"))
			return Backend.fail("Please choose one of your packages");
		String why = unusable(o);
		if (why != null)
			return Backend.fail(why);
		if (bannersOf(o) >= num(pack(o.itemId).get("Max_Allowed_Banners")))
			return Backend.fail("This package has no banners left");
		Request.Upload image = r.files.get("Banner_Image");
		if (image == null || image.data.length == 0)
			return Backend.fail("Please choose a banner image");
		if (r.get("Banner_Link").isEmpty())
			return Backend.fail("Please enter the banner link");
		int rate = r.getInt("Refresh_Rate");
		if (rate < 30000 || rate > 60000)
			return Backend.fail("The refresh rate must be between 30 and 60 seconds");
		if (r.get("Country_IDs").replace(",", "").isEmpty())
			return Backend.fail("Please select a country");
		Banner b = new Banner();
		b.id = String.valueOf(nextBannerId++);
		b.userId = o.userId;
		b.order = o;
		b.link = r.get("Banner_Link");
		b.refreshRate = rate;
		b.countries = r.get("Country_IDs");
		b.image = backend.storeFile("banners", "banner_" + b.id + ".png", image, r.host);
		Request.Upload thumb = Backend.thumbnail(image.data, 150);
		b.thumb = thumb == null ? b.image : backend.storeFile("banners", "banner_" + b.id + "_thumb.jpg", thumb, r.host);
		banners.add(b);
		return Backend.ok("message", "Your banner is submitted", "advertisement", json(b));
	}

	Object removeBanner(Request r) {
		for (Banner b : banners) {
			if (b.id.equals(r.get("Banner_ID"))) {
				banners.remove(b);
				return Backend.ok("message", "The banner is removed");
			}
		}
		return Backend.fail("No such banner");
	}

	/** The next banner (in turn) of the asked package type that runs in the user's country. */
	Object byRegion(Request r) {
		Backend.User u = backend.users.get(r.getInt("User_ID"));
		String country = "," + (u == null ? "" : u.countryId) + ",";
		List<Banner> running = new ArrayList<Banner>();
		for (Banner b : banners) {
			if (num(pack(b.order.itemId).get("Package_Type")) == r.getInt("Package_Type")
					&& unusable(b.order) == null
					&& (b.countries.contains(",-1,") || b.countries.contains(country)))
				running.add(b);
		}
		if (running.isEmpty())
			return Backend.fail("No advertisement for your region");
		return Backend.ok("advertisements", json(running.get(served++ % running.size())));
	}

	Object impression(Request r) {
		for (Banner b : banners) {
			if (b.id.equals(r.get("Banner_ID"))) {
				b.impressions++;
				return Backend.ok("Impressions", b.impressions);
			}
		}
		return Backend.fail("No such banner");
	}

	/** Reports of any content; for Content_Type "A" the content is a banner. */
	Object report(Request r) {
		if (backend.users.get(r.getInt("User_ID")) == null)
			return Backend.fail("No such account");
		int type = r.getInt("Report_Type");
		String message = r.get("Report Message").isEmpty() ? r.get("Report_Message") : r.get("Report Message");
		if (type < 1)
			return Backend.fail("Please choose a report type");
		if (r.get("Content_Type").equals("A") && banner(r.get("Content_ID")) == null)
			return Backend.fail("No such banner");
		reports.add(Json.obj("User_ID", r.getInt("User_ID"), "Content_ID", r.get("Content_ID"),
				"Content_Type", r.get("Content_Type"), "Report_Type", type, "Report_Message", message));
		return Backend.ok("message", "Thank you, your report is sent");
	}

	private Banner banner(String id) {
		for (Banner b : banners) {
			if (b.id.equals(id))
				return b;
		}
		return null;
	}

	/** For tests: the reports received so far. */
	public synchronized List<Map<String, Object>> reports() {
		return new ArrayList<Map<String, Object>>(reports);
	}

	/** For tests: impressions counted for the banner, or -1. */
	public int impressions(String bannerId) {
		Banner b = banner(bannerId);
		return b == null ? -1 : b.impressions;
	}

	/** The site's own banner: a plain image (drawn once) and its link, as in seed.json. */
	Object webBanner(Request r) throws Exception {
		String path = "/uploads/admin/web_banner.png";
		if (backend.file(path) == null) {
			BufferedImage img = new BufferedImage(num(webBanner.get("Width")), num(webBanner.get("Height")),
					BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(new Color(0x3F51B5));
			g.fillRect(0, 0, img.getWidth(), img.getHeight());
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			Request.Upload upload = new Request.Upload();
			upload.contentType = "image/png";
			upload.data = out.toByteArray();
			backend.storeFile("admin", "web_banner.png", upload, r.host);
		}
		return Backend.ok("Banner_Image", "http://" + Backend.hostName(r.host) + path,
				"Banner_Link", webBanner.get("Banner_Link"));
	}
}
