/*
 * Fetches a signed bundle from the control plane and keeps the little state that goes with it in
 * filesDir: a random device id that persists across fetches and the control address a bundle
 * delivered, pinned to the signing key. fetchBundle tries the delivered address first, then the
 * configured one, optionally through a front, and validates the answer with Bundles.verdict before
 * persisting any new address. The static label and reclaim flag are shared across threads.
 * setDeviceLabel and reclaim only affect the next fetch. signedOut clears the delivered address,
 * the dismissed update and any pending reclaim.
 */
package io.nekohasekai.ipvxcore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Talks to the control plane: POST <control>/bundle with a form (account, secret, device, label,
 * app_version, reclaim). 200 is a signed bundle; 409 is a displacement whose body reads
 * "displaced: device limit N"; any other answer is a refusal whose body is the reason.
 */
final class Control {
	static final String VERSION = "1.0.0";
	/**
	 * A 409 answer's trimmed body becomes the exception message verbatim, so callers can pass that
	 * message here to recover N.
	 */
	private static final String DISPLACED = "displaced: device limit ";
	// Names the real control host when the request goes through a front.
	private static final String FRONT_HEADER = "X-Ipvx-Control";
	private static final String DELIVERED = "control_address.json";
	private static final String DEVICE_ID = "device_id.txt";

	/**
	 * Volatile so a label set on another thread is read by the next form built in fetchBundle.
	 */
	private static volatile String label = "";
	/**
	 * Set by reclaim(), sent as reclaim=1 on the next fetch, and cleared once some target answers
	 * at all or on sign-out.
	 */
	private static volatile boolean reclaimPending;

	private Control() {
	}

	static void setDeviceLabel(String l) {
		label = l;
	}

	static void reclaim() {
		reclaimPending = true;
	}

	/**
	 * For example "displaced: device limit 3" gives 3. Null, another prefix or a non-numeric tail
	 * give -1.
	 */
	static long displacedLimit(String message) {
		if (message == null || !message.startsWith(DISPLACED)) return -1;
		try {
			return Long.parseLong(message.substring(DISPLACED.length()).trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** The delivered control address pinned to pub, or null. */
	private static String delivered(String filesDir, String pub) {
		try {
			// A missing or unparsable file, an empty url, or a pub that differs from the current
			// key all yield null, so a key change silently drops the old address.
			JSONObject d = new JSONObject(Bundles.read(new File(filesDir, DELIVERED)));
			String url = d.optString("url");
			return d.optString("pub").equals(pub) && !url.isEmpty() ? url : null;
		} catch (Exception e) {
			return null;
		}
	}

	static String controlAddress(String filesDir, String controlURL, String pub, long floorEpoch) {
		String d = delivered(filesDir, pub);
		// Reports the delivered address when one is pinned to pub, else the configured one, with a
		// flag saying which.
		return "{\"url\":" + JSONObject.quote(d != null ? d : controlURL) + ",\"delivered\":" + (d != null) + "}";
	}

	static boolean importedConfig(String filesDir, String pub) {
		File f = new File(filesDir, DELIVERED);
		// Short-circuits so a valid pinned file is never deleted. It returns true only when a
		// stale or unreadable file existed and its delete succeeded.
		return f.exists() && delivered(filesDir, pub) == null && f.delete();
	}

	static void signedOut(String filesDir) {
		new File(filesDir, DELIVERED).delete();
		Bundles.forgetDismissed(filesDir);
		reclaimPending = false;
	}

	/**
	 * Reuses a non-empty stored id. A missing or empty file gets a fresh random UUID written back,
	 * and a write failure surfaces as IOException.
	 */
	private static String deviceID(String filesDir) throws IOException {
		File f = new File(filesDir, DEVICE_ID);
		if (f.exists()) {
			String id = Bundles.read(f);
			if (!id.isEmpty()) return id;
		}
		String id = UUID.randomUUID().toString();
		Bundles.write(f, id);
		return id;
	}

	static String fetchBundle(String controlURL, String frontURL, String identityID, String identitySecret, String pub,
			String appVersion, String filesDir, long nowSec, long floorEpoch) throws Exception {
		// Read once: a reclaim() requested after this point survives this answer unless this
		// request already carried one.
		boolean reclaiming = reclaimPending;
		String form = "account=" + enc(identityID) + "&secret=" + enc(identitySecret) + "&device="
			+ enc(deviceID(filesDir)) + "&label=" + enc(label) + "&app_version=" + enc(appVersion)
			+ (reclaiming ? "&reclaim=1" : "");
		// The delivered address first; the configured one is the fallback when it cannot be reached.
		List<String> targets = new ArrayList<>();
		String d = delivered(filesDir, pub);
		// Skipping a delivered address equal to the configured one avoids dialling the same place
		// twice.
		if (d != null && !d.equals(controlURL)) targets.add(d);
		targets.add(controlURL);
		IOException unreachable = null;
		for (String target : targets) {
			HttpURLConnection c;
			int code;
			String body;
			try {
				// With a front, every request goes to the front, and the header names the actual
				// target.
				String base = frontURL.isEmpty() ? target : frontURL;
				c = (HttpURLConnection) new URL(strip(base) + "/bundle").openConnection();
				if (!frontURL.isEmpty()) c.setRequestProperty(FRONT_HEADER, target);
				c.setConnectTimeout(10_000);
				c.setReadTimeout(20_000);
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream o = c.getOutputStream()) {
					o.write(form.getBytes(StandardCharsets.UTF_8));
				}
				code = c.getResponseCode();
				// Statuses of 400 and above come from the error stream, which may be null and then
				// reads as "".
				InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
				body = in == null ? "" : readAll(in);
				c.disconnect();
			} catch (IOException e) {
				// Only I/O failures move on to the next target. The last one is kept for the final
				// message.
				unreachable = e;
				continue;
			}
			// Answered: a pending reclaim has been delivered.
			if (reclaiming) reclaimPending = false;
			// The body is kept unprefixed so displacedLimit can parse it.
			if (code == HttpURLConnection.HTTP_CONFLICT) throw new Exception(body.trim());
			if (code != HttpURLConnection.HTTP_OK) throw new Exception("control plane refused: " + body.trim());
			// Passing identityID also rejects a bundle issued for another account.
			String v = Bundles.verdict(body, pub, identityID, floorEpoch);
			if (!v.equals("ok")) throw new Exception("control plane answer rejected: " + v);
			String addr = new JSONObject(body).optString("control_address");
			// An empty control_address leaves any earlier pinned file in place.
			if (!addr.isEmpty()) {
				Bundles.write(new File(filesDir, DELIVERED), new JSONObject().put("url", addr).put("pub", pub).toString());
			}
			return body;
		}
		// Reached only when every target threw IOException. targets always holds controlURL, so
		// unreachable is set here.
		throw new Exception("control plane unreachable: " + unreachable.getMessage(), unreachable);
	}

	private static String strip(String url) {
		// Only one trailing slash is removed.
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	private static String enc(String s) throws IOException {
		// Null encodes as an empty value.
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// Reads until read returns 0 or -1, then closes the stream itself.
		for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
		in.close();
		return b.toString("UTF-8");
	}
}
