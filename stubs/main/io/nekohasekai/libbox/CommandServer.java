// Stand-in for the sing-box engine (libbox): only what IpvxVpnService uses. It holds the command
// port, opens the tun through the platform, and serves the mixed inbound as a SOCKS5 server that
// relays CONNECTs straight to their target while the route's node answers on its server port.
package io.nekohasekai.libbox;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CommandServer {
	private static final int DIAL_TIMEOUT_MS = 2000;

	private final CommandServerHandler handler;
	private final PlatformInterface platform;
	private final List<String> logs = new CopyOnWriteArrayList<>();
	private final List<CommandClient> subscribers = new CopyOnWriteArrayList<>();
	private final Set<Socket> open = ConcurrentHashMap.newKeySet();
	private ServerSocket command;
	private volatile ServerSocket mixed;
	private InterfaceUpdateListener monitor;
	private volatile Map<String, JSONObject> outbounds = new HashMap<>();
	private volatile JSONArray rules = new JSONArray();
	private volatile String finalTag;
	private volatile String mixedTag;
	private volatile String selected;

	CommandServer(CommandServerHandler handler, PlatformInterface platform) {
		this.handler = handler;
		this.platform = platform;
	}

	/** Binds the command port; fails while another server holds it. */
	public void start() throws Exception {
		command = new ServerSocket(Libbox.setup.getCommandServerListenPort(), 50, InetAddress.getLoopbackAddress());
		Libbox.live = this;
	}

	public synchronized void startOrReloadService(String configContent, OverrideOptions options) throws Exception {
		closeService();
		try {
			JSONObject config = new JSONObject(configContent);
			Map<String, JSONObject> obs = new HashMap<>();
			JSONArray list = config.getJSONArray("outbounds");
			for (int i = 0; i < list.length(); i++) obs.put(list.getJSONObject(i).getString("tag"), list.getJSONObject(i));
			JSONObject route = config.optJSONObject("route");
			rules = route != null && route.has("rules") ? route.getJSONArray("rules") : new JSONArray();
			finalTag = route != null && route.has("final") ? route.getString("final") : list.getJSONObject(0).getString("tag");
			selected = null;
			for (JSONObject o : obs.values())
				if (o.optString("type").equals("selector")) selected = o.optString("default", o.getJSONArray("outbounds").getString(0));
			outbounds = obs;
			JSONArray inbounds = config.getJSONArray("inbounds");
			JSONObject mixedIn = null;
			for (int i = 0; i < inbounds.length(); i++) {
				JSONObject in = inbounds.getJSONObject(i);
				if (in.optString("type").equals("tun")) log("inbound/tun: opened fd " + platform.openTun(new TunOptions(in)));
				if (in.optString("type").equals("mixed")) mixedIn = in;
			}
			monitor = (name, index, expensive, constrained) -> log("default interface: " + name + " (" + index + ")");
			platform.startDefaultInterfaceMonitor(monitor);
			if (mixedIn != null) {
				ServerSocket ss = new ServerSocket(mixedIn.getInt("listen_port"), 50, InetAddress.getByName(mixedIn.getString("listen")));
				mixed = ss;
				mixedTag = mixedIn.optString("tag");
				Thread t = new Thread(() -> accept(ss), "libbox-mixed");
				t.setDaemon(true);
				t.start();
				log("inbound/mixed: listening on " + ss.getLocalSocketAddress());
			}
			log("started; outbound select -> " + selected);
		} catch (Exception e) {
			closeService();
			throw e;
		}
	}

	/** Stops the service: listener, open connections and the interface monitor. */
	public synchronized void closeService() throws Exception {
		ServerSocket ss = mixed;
		mixed = null;
		if (ss != null) ss.close();
		for (Socket s : open) s.close();
		open.clear();
		if (monitor != null) {
			platform.closeDefaultInterfaceMonitor(monitor);
			log("stopped");
		}
		monitor = null;
	}

	/** Stops the service and releases the command port. */
	public void close() throws Exception {
		closeService();
		if (Libbox.live == this) Libbox.live = null;
		if (command != null) command.close();
		for (CommandClient c : subscribers) c.handler.disconnected("closed");
		subscribers.clear();
	}

	synchronized void select(String group, String tag) throws Exception {
		JSONObject g = outbounds.get(group);
		if (mixed == null || g == null || !g.optString("type").equals("selector")) throw new Exception("no selector " + group + " running");
		JSONArray members = g.getJSONArray("outbounds");
		for (int i = 0; i < members.length(); i++) {
			if (members.getString(i).equals(tag)) {
				selected = tag;
				log("outbound " + group + " -> " + tag);
				return;
			}
		}
		throw new Exception("outbound not found: " + tag);
	}

	void subscribe(CommandClient c) {
		subscribers.add(c);
		c.handler.writeLogs(new LogIterator(new ArrayList<>(logs)));
	}

	void unsubscribe(CommandClient c) {
		subscribers.remove(c);
	}

	private void log(String line) {
		logs.add(line);
		for (CommandClient c : subscribers) c.handler.writeLogs(new LogIterator(Arrays.asList(line)));
	}

	private void accept(ServerSocket ss) {
		try {
			while (true) {
				Socket c = ss.accept();
				open.add(c);
				Thread t = new Thread(() -> serve(c), "libbox-conn");
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			// The listener was closed.
		}
	}

	/** One SOCKS5 client: no auth, CONNECT only. */
	private void serve(Socket c) {
		Socket t = null;
		try {
			DataInputStream in = new DataInputStream(c.getInputStream());
			OutputStream out = c.getOutputStream();
			if (in.readUnsignedByte() != 5) return;
			in.readFully(new byte[in.readUnsignedByte()]);
			out.write(new byte[] {5, 0});
			byte[] req = new byte[4];
			in.readFully(req);
			byte[] addr = new byte[req[3] == 1 ? 4 : req[3] == 4 ? 16 : in.readUnsignedByte()];
			in.readFully(addr);
			String host = req[3] == 3 ? new String(addr, StandardCharsets.US_ASCII) : InetAddress.getByAddress(addr).getHostAddress();
			int port = in.readUnsignedShort();
			try {
				if (req[1] != 1) throw new IOException("command " + req[1] + " not supported");
				t = dial(host, port);
			} catch (IOException e) {
				log("connection to " + host + ":" + port + " failed: " + e);
				out.write(new byte[] {5, 1, 0, 1, 0, 0, 0, 0, 0, 0});
				return;
			}
			open.add(t);
			out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
			Socket target = t;
			Thread up = new Thread(() -> copy(c, target), "libbox-relay");
			up.setDaemon(true);
			up.start();
			copy(target, c);
		} catch (IOException e) {
			// The client went away.
		} finally {
			close(c);
			if (t != null) close(t);
		}
	}

	/** Connects to host:port through the outbound the route picks. */
	private Socket dial(String host, int port) throws IOException {
		JSONObject o = outbounds.get(route(host));
		if (o.optString("type").equals("selector")) o = outbounds.get(selected);
		String tag = o.optString("tag");
		JSONObject hop = o.has("detour") ? outbounds.get(o.optString("detour")) : o;
		Socket s = new Socket();
		try {
			if (o.optString("type").equals("socks")) {
				s.connect(new InetSocketAddress(o.optString("server"), o.optInt("server_port")), DIAL_TIMEOUT_MS);
				socksConnect(s, host, port);
			} else {
				if (!o.optString("type").equals("direct")) {
					try (Socket probe = new Socket()) {
						probe.connect(new InetSocketAddress(hop.optString("server"), hop.optInt("server_port")), DIAL_TIMEOUT_MS);
					} catch (IOException e) {
						throw new IOException("outbound/" + tag + ": node " + hop.optString("server") + ":" + hop.optInt("server_port") + " does not answer");
					}
				}
				s.connect(new InetSocketAddress(host, port), DIAL_TIMEOUT_MS);
			}
		} catch (IOException e) {
			s.close();
			throw e;
		}
		log("outbound/" + tag + ": connection to " + host + ":" + port);
		return s;
	}

	/** The outbound of the first rule matching host on the mixed inbound, else the route's final. */
	private String route(String host) {
		for (int i = 0; i < rules.length(); i++) {
			JSONObject r = rules.optJSONObject(i);
			if (r == null || !r.has("outbound")) continue;
			JSONArray inbound = r.optJSONArray("inbound");
			if (inbound != null) {
				boolean on = false;
				for (int j = 0; j < inbound.length(); j++) on |= inbound.optString(j).equals(mixedTag);
				if (!on) continue;
				if (!r.has("domain_suffix") && !r.has("ip_cidr")) return r.optString("outbound");
			}
			JSONArray suffixes = r.optJSONArray("domain_suffix");
			for (int j = 0; suffixes != null && j < suffixes.length(); j++) {
				String s = suffixes.optString(j).toLowerCase();
				String h = host.toLowerCase();
				if (s.startsWith(".") ? h.endsWith(s) : h.equals(s) || h.endsWith("." + s)) return r.optString("outbound");
			}
			JSONArray cidrs = r.optJSONArray("ip_cidr");
			for (int j = 0; cidrs != null && j < cidrs.length(); j++)
				if (inCidr(host, cidrs.optString(j))) return r.optString("outbound");
		}
		return finalTag;
	}

	private static boolean inCidr(String host, String cidr) {
		if (!host.matches("[0-9.]+|[0-9a-fA-F:]*:[0-9a-fA-F:.]*")) return false;
		try {
			byte[] a = InetAddress.getByName(host).getAddress();
			String[] parts = cidr.split("/");
			byte[] n = InetAddress.getByName(parts[0]).getAddress();
			int bits = parts.length > 1 ? Integer.parseInt(parts[1]) : n.length * 8;
			if (a.length != n.length) return false;
			for (int i = 0; i < bits; i++)
				if (((a[i / 8] ^ n[i / 8]) & (0x80 >> (i % 8))) != 0) return false;
			return true;
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}

	/** SOCKS5 CONNECT to host:port on an upstream SOCKS server. */
	private static void socksConnect(Socket s, String host, int port) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();
		out.write(new byte[] {5, 1, 0});
		in.readFully(new byte[2]);
		byte[] h = host.getBytes(StandardCharsets.US_ASCII);
		byte[] req = Arrays.copyOf(new byte[] {5, 1, 0, 3, (byte) h.length}, 7 + h.length);
		System.arraycopy(h, 0, req, 5, h.length);
		req[5 + h.length] = (byte) (port >> 8);
		req[6 + h.length] = (byte) port;
		out.write(req);
		byte[] reply = new byte[4];
		in.readFully(reply);
		if (reply[1] != 0) throw new IOException("upstream SOCKS refused: " + reply[1]);
		in.readFully(new byte[(reply[3] == 1 ? 4 : reply[3] == 4 ? 16 : in.readUnsignedByte()) + 2]);
	}

	private static void copy(Socket from, Socket to) {
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			byte[] buf = new byte[16384];
			for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
			to.shutdownOutput();
		} catch (IOException e) {
			// Either side closed.
		}
	}

	private void close(Socket s) {
		open.remove(s);
		try {
			s.close();
		} catch (IOException e) {
			// Already closed.
		}
	}
}
