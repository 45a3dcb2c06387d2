// Stand-in for the sing-box engine (libbox): only what IpvxVpnService uses.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** What the tun inbound asks of the platform's tun device. */
public final class TunOptions {
	private final JSONObject inbound;

	TunOptions(JSONObject inbound) {
		this.inbound = inbound;
	}

	public boolean getAutoRoute() {
		return inbound.optBoolean("auto_route");
	}

	public int getMTU() {
		return inbound.optInt("mtu", 9000);
	}

	public Iterator<RoutePrefix> getInet4Address() {
		return prefixes("address", false);
	}

	public Iterator<RoutePrefix> getInet6Address() {
		return prefixes("address", true);
	}

	public Iterator<RoutePrefix> getInet4RouteAddress() {
		return prefixes("route_address", false);
	}

	public Iterator<RoutePrefix> getInet6RouteAddress() {
		return prefixes("route_address", true);
	}

	/** The address after the first inet4 address, where the engine answers DNS. */
	public StringBox getDNSServerAddress() {
		// Adds one to the last octet as text, with no carry past 255, where the real engine takes
		// the next address after the first inet4 address.
		Iterator<RoutePrefix> a4 = getInet4Address();
		if (!a4.hasNext()) return new StringBox(null);
		String a = a4.next().address();
		int dot = a.lastIndexOf('.');
		return new StringBox(a.substring(0, dot + 1) + (Integer.parseInt(a.substring(dot + 1)) + 1));
	}

	public StringIterator getIncludePackage() {
		return strings(inbound.optJSONArray("include_package"));
	}

	public StringIterator getExcludePackage() {
		return strings(inbound.optJSONArray("exclude_package"));
	}

	private Iterator<RoutePrefix> prefixes(String key, boolean v6) {
		List<RoutePrefix> out = new ArrayList<>();
		JSONArray a = inbound.optJSONArray(key);
		for (int i = 0; a != null && i < a.length(); i++) {
			String cidr = a.optString(i);
			if (cidr.contains(":") == v6) out.add(new RoutePrefix(cidr));
		}
		return out.iterator();
	}

	private static StringIterator strings(JSONArray a) {
		List<String> items = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) items.add(a.optString(i));
		Iterator<String> it = items.iterator();
		return new StringIterator() {
			public int len() {
				return items.size();
			}

			public boolean hasNext() {
				return it.hasNext();
			}

			public String next() {
				return it.next();
			}
		};
	}
}
