// Stand-in for the IPvX Internet helper: it opens a local listener on loopback that accepts and
// closes connections, reports its port and the IPvX suffixes for the tunnel's config, and logs.
package io.nekohasekai.ipvxcore;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;

final class IpvxInternet {
	private static ServerSocket server;
	private static Thread acceptor;
	private static final StringBuilder logged = new StringBuilder();

	private IpvxInternet() {
	}

	/** Starts the helper (restarting a running one) and returns what the config builder needs. */
	static synchronized String start(String optsJSON) throws Exception {
		JSONObject opts = new JSONObject(optsJSON);
		String stateDir = opts.getString("state_dir");
		long zones = opts.optLong("zone_list_version", 0);
		stop();
		ServerSocket s = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		server = s;
		Thread t = new Thread(() -> {
			while (!s.isClosed()) {
				try {
					// Accepted and closed: the stand-in resolves nothing.
					s.accept().close();
				} catch (IOException e) {
					// Closed by stop(), or one failed accept.
				}
			}
		}, "ipvx-internet");
		t.setDaemon(true);
		t.start();
		acceptor = t;
		boolean trusted = Trust.active(stateDir);
		JSONArray notes = new JSONArray();
		if (zones == 0) notes.put("IPvX Internet: no zone list version in the bundle yet");
		log("IPvX Internet helper started on port " + s.getLocalPort() + " (zone list " + zones
			+ ", " + (trusted ? "local root trusted" : "per-site certificate warnings") + ")");
		return new JSONObject().put("trusted", trusted).put("notes", notes)
			.put("socks_port", s.getLocalPort()).put("suffixes", new JSONArray().put("ipvx")).toString();
	}

	static synchronized void stop() {
		if (server == null) return;
		try {
			server.close();
		} catch (IOException e) {
			// Closing is all that is left to do.
		}
		server = null;
		try {
			// Stopped means the port is released when this returns.
			acceptor.join(2000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		log("IPvX Internet helper stopped");
	}

	/** The lines logged since the last call, "" when none. */
	static synchronized String log() {
		String s = logged.toString();
		logged.setLength(0);
		return s;
	}

	private static void log(String line) {
		logged.append(line).append('\n');
	}
}
