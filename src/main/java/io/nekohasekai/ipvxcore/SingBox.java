/*
 * Turns a node pool plus build options into a sing-box JSON config, looks nodes up by id in bundle
 * JSON, and probes the running tunnel. build makes a tun inbound and a loopback mixed inbound. It
 * adds one outbound per node, tagged node-i by pool index, a selector over those tags, a direct
 * outbound and optionally a SOCKS outbound to the IPvX helper. Route rules are order-sensitive:
 * sniffing, then IPvX suffixes, then mixed-in to the selector, then the optional site rule, then
 * the final outbound. checkTunnel goes through the mixed inbound's port, so it tests the node the
 * selector currently points at.
 */
package io.nekohasekai.ipvxcore;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The sing-box config from the node pool and build options, pool look-ups, and the tunnel check. */
final class SingBox {
	private SingBox() {
	}

	/**
	 * opts: socks_port, final_tag ("node-N"), split {enabled, apps_include, apps, sites_include, sites},
	 * alt_tls {socks_port, suffixes} (optional).
	 */
	static String build(String nodesJSON, String optsJSON) throws JSONException {
		// Missing or empty nodes raise IllegalArgumentException. Malformed JSON raises
		// JSONException instead.
		JSONArray nodes = new JSONObject(nodesJSON).optJSONArray("nodes");
		if (nodes == null || nodes.length() == 0) throw new IllegalArgumentException("no nodes to build a config from");
		JSONObject opts = new JSONObject(optsJSON);
		JSONObject split = opts.optJSONObject("split");
		// With split disabled, any listed apps and sites are ignored.
		boolean splitOn = split != null && split.optBoolean("enabled");

		// The tun inbound's addresses, MTU and stack are fixed here, not taken from opts.
		JSONObject tun = new JSONObject().put("type", "tun").put("tag", "tun-in")
			.put("address", new JSONArray().put("172.19.0.1/30").put("fdfe:dcba:9876::1/126"))
			.put("mtu", 9000).put("auto_route", true).put("strict_route", true).put("stack", "mixed");
		JSONArray apps = splitOn ? split.optJSONArray("apps") : null;
		// apps_include true tunnels only the listed packages. False tunnels every package except
		// them. An empty list adds neither key.
		if (apps != null && apps.length() > 0) tun.put(split.optBoolean("apps_include") ? "include_package" : "exclude_package", apps);
		// socks_port is required (getInt throws without it), and checkTunnel must be given the
		// same port.
		JSONObject mixed = new JSONObject().put("type", "mixed").put("tag", "mixed-in")
			.put("listen", "127.0.0.1").put("listen_port", opts.getInt("socks_port"));

		JSONArray outbounds = new JSONArray();
		JSONArray tags = new JSONArray();
		// Tags follow pool order, so node-i means the node at index i, as returned by
		// nodeIndexByID.
		for (int i = 0; i < nodes.length(); i++) {
			outbound(nodes.getJSONObject(i), "node-" + i, outbounds);
			tags.put("node-" + i);
		}
		// Without final_tag the selector defaults to node-0. The tag must match one built above.
		outbounds.put(new JSONObject().put("type", "selector").put("tag", "select").put("outbounds", tags)
			.put("default", opts.optString("final_tag", "node-0")));
		outbounds.put(new JSONObject().put("type", "direct").put("tag", "direct"));

		// Sniffing comes first so later rules can match domain names read from the traffic.
		JSONArray rules = new JSONArray().put(new JSONObject().put("action", "sniff"));
		JSONObject alt = opts.optJSONObject("alt_tls");
		// When alt_tls is present its socks_port is required.
		if (alt != null) {
			// IPvX names go to the IPvX Internet helper's local SOCKS listener.
			outbounds.put(new JSONObject().put("type", "socks").put("tag", "ipvx-internet")
				.put("server", "127.0.0.1").put("server_port", alt.getInt("socks_port")).put("version", "5"));
			JSONArray suffixes = alt.optJSONArray("suffixes");
			// An empty suffix list leaves the helper outbound in place but routes nothing to it.
			if (suffixes != null && suffixes.length() > 0) rules.put(new JSONObject().put("domain_suffix", suffixes).put("outbound", "ipvx-internet"));
		}
		// The app's own health check and probes enter on the mixed inbound: they always test the selected node.
		rules.put(new JSONObject().put("inbound", new JSONArray().put("mixed-in")).put("outbound", "select"));
		// Traffic that no rule matches goes through the selected node unless site include mode
		// changes this below.
		String fin = "select";
		// siteRule returns null when no usable entry is listed, which leaves the final outbound as
		// the selector.
		JSONObject sites = splitOn ? siteRule(split.optJSONArray("sites")) : null;
		if (sites != null) {
			// Include: only the listed sites use the tunnel. Exclude: the listed sites go direct.
			boolean include = split.optBoolean("sites_include");
			rules.put(sites.put("outbound", include ? "select" : "direct"));
			// In include mode unlisted traffic must bypass the tunnel, so the final outbound
			// becomes direct.
			if (include) fin = "direct";
		}
		return new JSONObject()
			.put("log", new JSONObject().put("level", "info"))
			.put("inbounds", new JSONArray().put(tun).put(mixed))
			.put("outbounds", outbounds)
			.put("route", new JSONObject().put("rules", rules).put("final", fin).put("auto_detect_interface", true))
			.toString();
	}

	/**
	 * One node as sing-box outbound(s) tagged tag. Node fields: addr, port, transport, and by transport
	 * uuid, flow, sni, public_key, short_id, service_name, path, password, method, shadowtls_password.
	 */
	private static void outbound(JSONObject n, String tag, JSONArray out) throws JSONException {
		// A node without a transport is treated as vless-reality. addr and port are required and
		// throw when absent.
		String transport = n.optString("transport", "vless-reality");
		JSONObject o = new JSONObject().put("tag", tag).put("server", n.getString("addr")).put("server_port", n.getInt("port"));
		// A missing sni yields an empty server_name. The same TLS object is reused by whichever
		// branch runs.
		JSONObject tls = new JSONObject().put("enabled", true).put("server_name", n.optString("sni"));
		switch (transport) {
		case "vless-reality":
			// A missing flow defaults to xtls-rprx-vision. The TLS block adds a chrome uTLS
			// fingerprint and the node's reality key and short id.
			o.put("type", "vless").put("uuid", n.optString("uuid")).put("flow", n.optString("flow", "xtls-rprx-vision"))
				.put("tls", tls.put("utls", new JSONObject().put("enabled", true).put("fingerprint", "chrome"))
					.put("reality", new JSONObject().put("enabled", true).put("public_key", n.optString("public_key")).put("short_id", n.optString("short_id"))));
			break;
		case "vless-grpc":
			o.put("type", "vless").put("uuid", n.optString("uuid")).put("tls", tls)
				.put("transport", new JSONObject().put("type", "grpc").put("service_name", n.optString("service_name")));
			break;
		case "vless-ws":
			o.put("type", "vless").put("uuid", n.optString("uuid")).put("tls", tls)
				.put("transport", new JSONObject().put("type", "ws").put("path", n.optString("path", "/")));
			break;
		case "anytls":
		case "trojan":
			// anytls and trojan share one shape, with the transport name used directly as the
			// outbound type.
			o.put("type", transport).put("password", n.optString("password")).put("tls", tls);
			break;
		case "ss-shadowtls":
			// Shadowsocks rides on a ShadowTLS v3 hop to the node.
			out.put(o.put("type", "shadowtls").put("tag", tag + "-shadowtls").put("version", 3)
				.put("password", n.optString("shadowtls_password")).put("tls", tls));
			// The first object was already appended as the ShadowTLS hop under tag-shadowtls. The
			// Shadowsocks outbound keeps the node's own tag and detours through it, so node-2
			// yields node-2-shadowtls followed by node-2.
			o = new JSONObject().put("type", "shadowsocks").put("tag", tag).put("method", n.optString("method", "2022-blake3-aes-128-gcm"))
				.put("password", n.optString("password")).put("detour", tag + "-shadowtls");
			break;
		default:
			// One unknown transport aborts the whole build, and also any dial-settings comparison
			// for that node.
			throw new IllegalArgumentException("unknown transport " + transport + " on node " + n.optString("id"));
		}
		// Appended last, so a ShadowTLS hop always precedes its Shadowsocks outbound.
		out.put(o);
	}

	/** A route rule matching the listed sites (domain suffixes, IPs / CIDRs), or null when none are listed. */
	private static JSONObject siteRule(JSONArray sites) throws JSONException {
		JSONArray domains = new JSONArray();
		JSONArray cidrs = new JSONArray();
		// A null list skips the loop and ends in null below.
		for (int i = 0; sites != null && i < sites.length(); i++) {
			// Entries are trimmed and lowercased before classification, and empty ones are
			// dropped. Digits and dots mean IPv4, and a bare one gets /32. Hex with at least one
			// colon means IPv6, and a bare one gets /128. Anything else is a domain suffix with
			// one leading "*." or "." removed.
			String s = sites.getString(i).trim().toLowerCase(Locale.ROOT);
			if (s.matches("[0-9.]+(/\\d+)?")) cidrs.put(s.contains("/") ? s : s + "/32");
			else if (s.matches("[0-9a-f:]*:[0-9a-f:]*(/\\d+)?")) cidrs.put(s.contains("/") ? s : s + "/128");
			else if (!s.isEmpty()) domains.put(s.replaceFirst("^\\*?\\.", ""));
		}
		// Null rather than an empty rule, because an empty match would affect every connection.
		if (domains.length() == 0 && cidrs.length() == 0) return null;
		JSONObject rule = new JSONObject();
		// Domains and CIDRs share one rule, so a match on either sends the connection to the same
		// outbound.
		if (domains.length() > 0) rule.put("domain_suffix", domains);
		if (cidrs.length() > 0) rule.put("ip_cidr", cidrs);
		return rule;
	}

	/** The other node ids of the bundle, in bundle order; the active one is left out. */
	static String candidateNodeIDs(String bundleJSON, String activeID) throws JSONException {
		// A bundle without a nodes array throws JSONException.
		JSONArray nodes = new JSONObject(bundleJSON).getJSONArray("nodes");
		JSONArray ids = new JSONArray();
		for (int i = 0; i < nodes.length(); i++) {
			String id = nodes.getJSONObject(i).optString("id");
			// Nodes without an id are skipped, and duplicate ids are kept as they appear.
			if (!id.isEmpty() && !id.equals(activeID)) ids.put(id);
		}
		return ids.toString();
	}

	/**
	 * Returns the first matching index, or -1. An empty nodeID matches the first node that has no
	 * id.
	 */
	static long nodeIndexByID(String bundleJSON, String nodeID) throws JSONException {
		JSONArray nodes = new JSONObject(bundleJSON).getJSONArray("nodes");
		for (int i = 0; i < nodes.length(); i++)
			if (nodes.getJSONObject(i).optString("id").equals(nodeID)) return i;
		return -1;
	}

	/** True when the node's dial settings (its outbounds) differ between the two bundles. */
	static boolean activeNodeChanged(String previousJSON, String freshJSON, String nodeID) throws JSONException {
		// A node absent from both bundles compares as unchanged. A node present in only one counts
		// as changed.
		return !dialSettings(previousJSON, nodeID).equals(dialSettings(freshJSON, nodeID));
	}

	private static String dialSettings(String bundleJSON, String nodeID) throws JSONException {
		long i = nodeIndexByID(bundleJSON, nodeID);
		if (i < 0) return "";
		JSONArray out = new JSONArray();
		// The fixed tag "node" makes a node that only moved position in the pool compare equal.
		outbound(new JSONObject(bundleJSON).getJSONArray("nodes").getJSONObject((int) i), "node", out);
		return out.toString();
	}

	/**
	 * Fetches the check address (System property ipvx.check_url) through the local SOCKS proxy and
	 * judges the answer: 204 ok, another answer wrong_answer, no answer no_traffic, and
	 * check_unavailable when the proxy itself does not answer.
	 */
	static String checkTunnel(String optsJSON) throws JSONException {
		JSONObject opts = new JSONObject(optsJSON);
		// The timeout, 8000 ms unless given, applies separately to the proxy probe, the HTTP
		// connect and the read.
		int timeout = (int) opts.optLong("timeout_ms", 8000);
		InetSocketAddress proxy = new InetSocketAddress(InetAddress.getLoopbackAddress(), opts.optInt("socks_port", 1080));
		String url = System.getProperty("ipvx.check_url", "http://connectivitycheck.gstatic.com/generate_204");
		long t0 = System.currentTimeMillis();
		// A bare TCP connect first tells "local proxy not listening" apart from "tunnel carries
		// nothing".
		try (Socket s = new Socket()) {
			s.connect(proxy, timeout);
		} catch (IOException e) {
			return verdict("check_unavailable", "The connection could not be checked",
				"The tunnel's local proxy on port " + proxy.getPort() + " does not answer, so nothing was tested.", "", t0, e);
		}
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(new Proxy(Proxy.Type.SOCKS, proxy));
			c.setConnectTimeout(timeout);
			c.setReadTimeout(timeout);
			c.setUseCaches(false);
			// Redirects are not followed, so a captive portal's redirect surfaces as wrong_answer
			// with its 3xx code.
			c.setInstanceFollowRedirects(false);
			c.setRequestProperty("Connection", "close");
			int code = c.getResponseCode();
			c.disconnect();
			// Only exactly 204 counts as proof that traffic reached the check server.
			if (code == 204) return verdict("ok", "Protected — traffic flows through the tunnel", "", "", t0, null);
			return verdict("wrong_answer", "Something answered, but not the check server",
				"The check address answered HTTP " + code + " instead of 204: a login page or a filter is in the way.",
				"Open a browser to sign in to this network, or pick another node.", t0, null);
		} catch (IOException e) {
			// Any I/O failure through the proxy, including a timeout, lands here.
			return verdict("no_traffic", "The tunnel carries no traffic",
				"The check request got no answer through the tunnel.",
				"Wait while the app tries other nodes, or pick another node.", t0, e);
		}
	}

	/**
	 * took_ms counts from before the proxy probe. error holds the exception message, or its class
	 * name when the message is null, or "" with no exception.
	 */
	private static String verdict(String kind, String headline, String detail, String whoseMove, long t0, Exception e) throws JSONException {
		return new JSONObject().put("ok", kind.equals("ok")).put("kind", kind).put("headline", headline)
			.put("detail", detail).put("whose_move", whoseMove).put("took_ms", System.currentTimeMillis() - t0)
			.put("error", e == null ? "" : e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName())
			.toString();
	}
}
