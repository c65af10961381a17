// Stand-in for the backend's storage packages (api_list_storage_packages, api_purchase_storage_package):
// the packages come from seed.json ("storage_packages"); every user starts on the smallest. A purchase
// is an unpaid Ads.Order answered with its payment link; only a test's call of Ads.markPaid pays it,
// and only then is the user on the package bought.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Storage {

	final Backend backend;
	final List<Map<String, Object>> packages = new ArrayList<Map<String, Object>>();
	final List<Ads.Order> orders = new ArrayList<Ads.Order>();

	@SuppressWarnings("unchecked")
	Storage(Backend backend) {
		this.backend = backend;
		for (Object o : (List<Object>) backend.seed.get("storage_packages"))
			packages.add((Map<String, Object>) o);
		backend.add("api_list_storage_packages", new Backend.Endpoint() {
			public Object handle(Request r) { return list(r); }
		});
		backend.add("api_purchase_storage_package", new Backend.Endpoint() {
			public Object handle(Request r) { return purchase(r); }
		});
	}

	static int megabytes(Map<String, Object> pack) {
		return ChatRelay.intOf(pack.get("Max_Storage_MB"));
	}

	Map<String, Object> pack(String id) {
		for (Map<String, Object> p : packages) {
			if (String.valueOf(p.get("Package_ID")).equals(id))
				return p;
		}
		return null;
	}

	/** The biggest package the user has paid for, else the smallest. */
	Map<String, Object> packageOf(int userId) {
		Map<String, Object> mine = null;
		for (Map<String, Object> p : packages) {
			if (mine == null || megabytes(p) < megabytes(mine))
				mine = p;
		}
		for (Ads.Order o : orders) {
			if (o.userId == userId && o.paid && megabytes(pack(o.itemId)) > megabytes(mine))
				mine = pack(o.itemId);
		}
		return mine;
	}

	Object list(Request r) {
		int userId = r.getInt("User_ID");
		if (!backend.users.containsKey(userId))
			return Backend.fail("Unknown user");
		Map<String, Object> mine = packageOf(userId);
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> p : packages) {
			Map<String, Object> row = new LinkedHashMap<String, Object>(p);
			row.put("Is_Purchased", p == mine);
			if (p == mine) {
				row.put("Storage_Capacity", megabytes(p) + " MB");
				row.put("Storage_Available", megabytes(p) + " MB");
			}
			rows.add(row);
		}
		return Backend.ok("Packages", rows);
	}

	Object purchase(Request r) {
		int userId = r.getInt("User_ID");
		if (!backend.users.containsKey(userId))
			return Backend.fail("Unknown user");
		Map<String, Object> p = pack(r.get("Package_ID"));
		if (p == null)
			return Backend.fail("No such storage package");
		if (megabytes(p) <= megabytes(packageOf(userId)))
			return Backend.fail("Please choose a package larger than your current storage");
		Ads.Order order = Ads.newOrder("storage", userId, r.get("Package_ID"), System.currentTimeMillis() / 1000);
		orders.add(order);
		return Backend.ok("Order_ID", order.id, "payment_link", Ads.paymentLink(order));
	}
}
