package io.nekohasekai.ipvxcore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONObject;

/**
 * Signed bundles. A bundle is a JSON object whose last member, ,"sig":"<base64>", is an Ed25519
 * signature over the exact bytes of the object without it; the key is base64 of the raw 32 bytes.
 */
final class Bundles {
	static final long DIAL_WINDOW_SECONDS = 3L * 24 * 3600;
	private static final String SIG = ",\"sig\":\"";
	private static final String DISMISSED = "update_dismissed.txt";

	private Bundles() {
	}

	/** Whether the text's trailing sig member signs the rest of it, byte for byte. */
	static boolean signed(String text, String pub) {
		text = text.trim();
		int at = text.lastIndexOf(SIG);
		if (at < 0 || !text.endsWith("\"}")) return false;
		try {
			byte[] sig = Base64.getDecoder().decode(text.substring(at + SIG.length(), text.length() - 2));
			byte[] body = (text.substring(0, at) + "}").getBytes(StandardCharsets.UTF_8);
			Ed25519Signer v = new Ed25519Signer();
			v.init(false, new Ed25519PublicKeyParameters(Base64.getDecoder().decode(pub.trim())));
			v.update(body, 0, body.length);
			return v.verifySignature(sig);
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** "ok" or why the bundle may not be used; a null accountID skips the account check. */
	static String verdict(String text, String pub, String accountID, long floorEpoch) {
		JSONObject o = parse(text);
		if (o == null) return "malformed";
		if (!signed(text, pub)) return "bad_signature";
		if (accountID != null && !accountID.equals(o.optString("account_id"))) return "wrong_account";
		if (epoch(o) < floorEpoch) return "too_old";
		return "ok";
	}

	/** The text as a JSON object, or null. */
	static JSONObject parse(String text) {
		try {
			return new JSONObject(text);
		} catch (Exception e) {
			return null;
		}
	}

	static long epoch(JSONObject o) {
		JSONObject d = o.optJSONObject("directory_snapshot");
		return d == null ? 0 : d.optLong("epoch", 0);
	}

	static String choose(String live, String oob, String pub, String accountID, long nowSec, long floorEpoch) {
		boolean l = "ok".equals(verdict(live, pub, accountID, floorEpoch));
		boolean b = "ok".equals(verdict(oob, pub, accountID, floorEpoch));
		if (l && b) return epoch(parse(oob)) > epoch(parse(live)) ? "oob" : "live";
		return l ? "live" : b ? "oob" : "";
	}

	static String importCheck(String text, String pub, String accountID, long nowSec, long floorEpoch) {
		String v = verdict(text, pub, accountID, floorEpoch);
		// A copy already past its dial window could not be dialled.
		if (v.equals("ok") && !withinWindow(text, nowSec, DIAL_WINDOW_SECONDS)) return "too_old";
		return v;
	}

	private static boolean withinWindow(String text, long nowSec, long window) {
		return nowSec - parse(text).optLong("issued_at", 0) <= window;
	}

	static String dialStatus(String bundle, String pub, long nowSec, long windowSeconds, long floorEpoch) {
		String reason = verdict(bundle, pub, null, floorEpoch);
		if (reason.equals("ok")) {
			long window = windowSeconds < 0 ? DIAL_WINDOW_SECONDS : windowSeconds;
			reason = withinWindow(bundle, nowSec, window) ? "" : "window_passed";
		}
		return "{\"dialable\":" + reason.isEmpty() + ",\"reason\":" + JSONObject.quote(reason) + "}";
	}

	static String updateAdvice(String bundle, String pub, String appVersion, String filesDir, long floorEpoch) {
		String level = "", target = "", reason = "";
		JSONObject u = null;
		if (!appVersion.trim().isEmpty() && verdict(bundle, pub, null, floorEpoch).equals("ok")) {
			u = parse(bundle).optJSONObject("update");
		}
		if (u != null) {
			String latest = u.optString("latest"), minimum = u.optString("minimum");
			if (!minimum.isEmpty() && compare(appVersion, minimum) < 0) {
				level = "critical";
				target = latest.isEmpty() ? minimum : latest;
			} else if (!latest.isEmpty() && compare(appVersion, latest) < 0 && !latest.equals(dismissed(filesDir))) {
				level = "available";
				target = latest;
			}
			if (!level.isEmpty()) reason = u.optString("reason");
		}
		return "{\"level\":" + JSONObject.quote(level) + ",\"target\":" + JSONObject.quote(target) + ",\"reason\":"
			+ JSONObject.quote(reason) + "}";
	}

	static void dismissUpdate(String filesDir, String version) {
		try {
			write(new File(filesDir, DISMISSED), version);
		} catch (Exception e) {
			// Unsaved, the banner simply shows again.
		}
	}

	static void forgetDismissed(String filesDir) {
		new File(filesDir, DISMISSED).delete();
	}

	private static String dismissed(String filesDir) {
		try {
			return read(new File(filesDir, DISMISSED));
		} catch (Exception e) {
			return "";
		}
	}

	/** The file's text, trimmed. */
	static String read(File f) throws java.io.IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
	}

	static void write(File f, String text) throws java.io.IOException {
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Compares dotted versions numerically, part by part (a missing part counts as 0). */
	static int compare(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length ? number(x[i]) : 0, q = i < y.length ? number(y[i]) : 0;
			if (p != q) return Long.compare(p, q);
		}
		return 0;
	}

	private static long number(String part) {
		int n = 0;
		while (n < part.length() && n < 18 && Character.isDigit(part.charAt(n))) n++;
		return n == 0 ? 0 : Long.parseLong(part.substring(0, n));
	}
}
