/*
 * Exposes the core's entry points as one static facade. Loading the class first initializes the
 * Seq binding runtime. Each public method then either calls a native implementation or forwards to
 * a package class such as Control, Bundles, SingBox, Trust, IpvxInternet or Recovery. Forwarding
 * methods pass their arguments on in order, sometimes a subset, and return the delegate's result
 * unchanged, so exceptions from delegates reach the caller as they are. No state is kept here; any
 * state lives in the delegates.
 */
package io.nekohasekai.ipvxcore;

import go.Seq;

/**
 * Abstract with only a private constructor, so it cannot be instantiated or subclassed from
 * outside this class; every member is static.
 */
public abstract class Ipvxcore {
	static {
		// Touching Seq first runs the binding runtime's static initializer, then the core's _init.
		Seq.touch();
		_init();
	}

	private Ipvxcore() {
	}

	/**
	 * Has an empty body: calling it only forces this class to load, which runs the static block
	 * once, so Seq.touch and _init come before any use. Recovery relies on this in its own static
	 * block.
	 */
	public static void touch() {
	}

	private static void _init() {
	}

	public static String ipvxInternetLog() { return IpvxInternet.log(); }

	/**
	 * Native methods have no Java body; the JVM links each one to a loaded native library on first
	 * call and throws UnsatisfiedLinkError if none provides it.
	 */
	public static native boolean ipvxInternetRunning();

	public static String controlAddress(String filesDir, String controlURL, String pub, String governancePub, long floorEpoch) { return Control.controlAddress(filesDir, controlURL, pub, floorEpoch); }

	public static native String controlURL(String subscriptionURL, String token, String name, long subscriptionID);

	public static native String portalURL(String checkURL, String token, String audience, String role, String name, long ttl);

	public static void setDeviceLabel(String label) { Control.setDeviceLabel(label); }

	public static void signedOut(String filesDir) { Control.signedOut(filesDir); }

	public static native String deviceLabel();

	public static String buildSingBoxConfig(String nodesJSON, String optsJSON) throws Exception { return SingBox.build(nodesJSON, optsJSON); }

	public static String dialStatus(String bundle, String pub, String governancePub, long nowSec, long windowSeconds, long floorEpoch) { return Bundles.dialStatus(bundle, pub, nowSec, windowSeconds, floorEpoch); }

	public static native long dialWindowSeconds();

	public static String startIpvxInternet(String optsJSON) throws Exception { return IpvxInternet.start(optsJSON); }

	public static void stopIpvxInternet() { IpvxInternet.stop(); }

	/**
	 * Each call gives a new tracker with its own counters and reference number, so separate
	 * callers never share dead-run or leave state.
	 */
	public static Recovery newRecovery() { return new Recovery(); }

	/**
	 * Static, so it needs no tracker; the dead_run and leave_gap_ms values in the JSON come from
	 * Recovery's constants.
	 */
	public static String recoveryTimingJSON() { return Recovery.timingJSON(); }

	public static String fetchBundle(String controlURL, String frontURL, String identityID, String identitySecret, String pub, String governancePub, String appVersion, String filesDir, long nowSec, long floorEpoch) throws Exception { return Control.fetchBundle(controlURL, frontURL, identityID, identitySecret, pub, appVersion, filesDir, nowSec, floorEpoch); }

	public static String chooseBundle(String live, String oob, String pub, String governancePub, String accountID, long nowSec, long floorEpoch) { return Bundles.choose(live, oob, pub, accountID, nowSec, floorEpoch); }

	/**
	 * Declared to throw Exception, so a failed check can surface as an exception rather than only
	 * as a false result.
	 */
	public static native boolean verifyBundle(String bundleJSON, String signature, String publicKey, long now, long maxAge, long maxFuture) throws Exception;

	public static boolean importedConfig(String filesDir, String pub) { return Control.importedConfig(filesDir, pub); }

	public static String candidateNodeIDs(String bundleJSON, String activeID) throws Exception { return SingBox.candidateNodeIDs(bundleJSON, activeID); }

	public static long nodeIndexByID(String bundleJSON, String nodeID) throws Exception { return SingBox.nodeIndexByID(bundleJSON, nodeID); }

	public static boolean activeNodeChanged(String previousJSON, String freshJSON, String nodeID) throws Exception { return SingBox.activeNodeChanged(previousJSON, freshJSON, nodeID); }

	public static String trustStatus(String path) throws Exception { return Trust.status(path); }

	public static String trustConsent() throws Exception { return Trust.consent(); }

	public static String trustCreate(String path) throws Exception { return Trust.create(path); }

	public static String trustRemove(String path) throws Exception { return Trust.remove(path); }

	public static String trustConfirmInstalled(String path) throws Exception { return Trust.confirmInstalled(path); }

	public static String trustRootPEM(String path) throws Exception { return Trust.rootPEM(path); }

	public static String trustGuide(String os, String fingerprint) throws Exception { return Trust.guide(os, fingerprint); }

	public static String updateAdvice(String bundle, String pub, String governancePub, String appVersion, String filesDir, long floorEpoch) { return Bundles.updateAdvice(bundle, pub, appVersion, filesDir, floorEpoch); }

	public static void dismissUpdate(String filesDir, String version) { Bundles.dismissUpdate(filesDir, version); }

	public static String importCheck(String bundleJSON, String pub, String governancePub, String accountID, long nowSec, long floorEpoch) { return Bundles.importCheck(bundleJSON, pub, accountID, nowSec, floorEpoch); }

	public static native String fetchBundleVia(String baseURL, String caPEM, String token, String accountID, String nodeID, String deviceLabel, String publicKey, String subscriptionID, String includeSSID, long accountVersion, long accountValidUntil) throws Exception;

	public static void reclaim() { Control.reclaim(); }

	public static long displacedLimit(String message) { return Control.displacedLimit(message); }

	public static String checkTunnel(String optsJSON) throws Exception { return SingBox.checkTunnel(optsJSON); }

	/**
	 * Returns the Control.VERSION constant without going through native code.
	 */
	public static String version() { return Control.VERSION; }

}
