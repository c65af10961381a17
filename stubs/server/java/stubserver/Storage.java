// Stand-in for the backend's storage packages (api_list_storage_packages, api_purchase_storage_package):
// the packages come from seed.json ("storage_packages"); every user starts on the smallest. A purchase
// is an order kept unpaid and answered with a payment link; only a test's call of pay() marks it paid,
// and only then does the user's package change.
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Storage {

	final Backend backend;
	final List<Map<String, Object>> packages = new ArrayList<Map<String, Object>>();
	final Map<Integer, Map<String, Object>> current = new HashMap<Integer, Map<String, Object>>();
	final Map<Integer, Order> orders = new HashMap<Integer, Order>();

	static class Order {
		int userId;
		Map<String, Object> pack;
		boolean paid;
	}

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

	/** For tests: marks an order paid, which moves its user to the package bought. */
	public void pay(int orderId) {
		synchronized (backend) {
			Order order = orders.get(orderId);
			order.paid = true;
			current.put(order.userId, order.pack);
		}
	}

	static int megabytes(Map<String, Object> pack) {
		return ChatRelay.intOf(pack.get("Max_Storage_MB"));
	}

	Map<String, Object> packageOf(int userId) {
		Map<String, Object> mine = current.get(userId);
		if (mine != null)
			return mine;
		for (Map<String, Object> p : packages) {
			if (mine == null || megabytes(p) < megabytes(mine))
				mine = p;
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
		for (Map<String, Object> p : packages) {
			if (String.valueOf(p.get("Package_ID")).equals(r.get("Package_ID"))) {
				if (megabytes(p) <= megabytes(packageOf(userId)))
					return Backend.fail("Please choose a package larger than your current storage");
				Order order = new Order();
				order.userId = userId;
				order.pack = p;
				int id = orders.size() + 1;
				orders.put(id, order);
				return Backend.ok("Order_ID", id, "payment_link", "https://api.example/pay/storage/" + id);
			}
		}
		return Backend.fail("No such storage package");
	}
}
