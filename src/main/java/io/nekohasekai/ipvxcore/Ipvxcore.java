package io.nekohasekai.ipvxcore;

import go.Seq;

public abstract class Ipvxcore {
	static {
		// Touching Seq first runs its static initializer, which loads the native library. _init is
		// native too, so running it before that would fail to link.
		Seq.touch();
		_init();
	}

	private Ipvxcore() {
	}

	/**
	 * Empty on purpose: calling it only forces this class's static initializer, so callers can
	 * make sure _init has run before they use native code.
	 */
	public static void touch() {
	}

	private static native void _init();

	public static native String ipvxInternetLog();

	public static native boolean ipvxInternetRunning();

	public static native String controlAddress(String token, String address, String name, String testURL, long subscriptionID);

	public static native String controlURL(String subscriptionURL, String token, String name, long subscriptionID);

	public static native String portalURL(String checkURL, String token, String audience, String role, String name, long ttl);

	public static native void setDeviceLabel(String label);

	public static native void signedOut(String token);

	public static native String deviceLabel();

	public static native String buildSingBoxConfig(String configJSON, String nodeID) throws Exception;

	public static native String dialStatus(String statsURL, String nodeID, String testURL, long subscriptionID, long windowSeconds, long elapsedSeconds);

	public static native long dialWindowSeconds();

	/**
	 * Native failures come back as a thrown Exception rather than an error value.
	 */
	public static native String startIpvxInternet(String configJSON) throws Exception;

	public static native void stopIpvxInternet();

	/**
	 * Each call gives a new Recovery proxy for a native object. The Recovery methods act on that
	 * object, not on static state.
	 */
	public static native Recovery newRecovery();

	public static native String recoveryTimingJSON();

	public static native String fetchBundle(String baseURL, String caPEM, String token, String accountID, String nodeID, String deviceLabel, String publicKey, String subscriptionID, long accountVersion, long accountValidUntil) throws Exception;

	public static native String chooseBundle(String statsURL, String accountID, String nodeID, String deviceLabel, String kind, long now, long maxAge);

	public static native boolean verifyBundle(String bundleJSON, String signature, String publicKey, long now, long maxAge, long maxFuture) throws Exception;

	public static native boolean importedConfig(String accountID, String configJSON);

	public static native String candidateNodeIDs(String configJSON, String nodeID) throws Exception;

	public static native long nodeIndexByID(String configJSON, String nodeID) throws Exception;

	public static native boolean activeNodeChanged(String previousJSON, String configJSON, String nodeID) throws Exception;

	public static native String trustStatus(String path) throws Exception;

	public static native String trustConsent() throws Exception;

	public static native String trustCreate(String path) throws Exception;

	public static native String trustRemove(String path) throws Exception;

	public static native String trustConfirmInstalled(String token) throws Exception;

	public static native String trustRootPEM(String path) throws Exception;

	public static native String trustGuide(String os, String path) throws Exception;

	public static native String updateAdvice(String currentVersion, String latestVersion, String latestCode, String minCode, String dismissedVersion, long now);

	public static native void dismissUpdate(String version, String channel);

	public static native String importCheck(String bundleJSON, String accountID, String subscriptionID, String kind, long maxAge, long maxFuture);

	public static native String fetchBundleVia(String baseURL, String caPEM, String token, String accountID, String nodeID, String deviceLabel, String publicKey, String subscriptionID, String includeSSID, long accountVersion, long accountValidUntil) throws Exception;

	public static native void reclaim();

	public static native long displacedLimit(String accountID);

	public static native String checkTunnel(String statsURL) throws Exception;

	public static native String version();

}
