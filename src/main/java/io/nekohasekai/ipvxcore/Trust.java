/*
 * Manages a device-local certificate authority for IPvX HTTPS: an EC key and a self-signed CA
 * certificate stored as PEM files in the given directory. A marker file records the user's
 * confirmation that Android now trusts the root, and active requires both the root and that
 * marker. The expected order is create, user installation following guide, then confirmInstalled.
 * Both create and remove delete the marker, so a replaced or removed root never counts as
 * installed. status, consent and guide return JSON with user-facing texts, and fingerprint ties
 * the guide's check to the stored certificate.
 */
package io.nekohasekai.ipvxcore;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/** The local HTTPS root: an EC key and a self-signed CA certificate kept in filesDir. */
final class Trust {
	/**
	 * The three file names live directly in the directory passed to each method.
	 */
	private static final String ROOT = "trust_root.pem";
	private static final String KEY = "trust_root_key.pem";
	/**
	 * The marker stores the fingerprint at confirmation time, but only its existence is checked.
	 */
	private static final String INSTALLED = "trust_installed.txt";
	// Present when the service does not offer the local root on this device.
	private static final String NOT_OFFERED = "trust_not_offered";
	/**
	 * Ten years of 365-day years, in milliseconds.
	 */
	private static final long VALID_MS = 10L * 365 * 24 * 3600 * 1000;

	private Trust() {
	}

	static String status(String dir) throws Exception {
		// Nothing in this class creates the not-offered marker. It is only tested for absence.
		boolean offered = !new File(dir, NOT_OFFERED).exists();
		boolean exists = new File(dir, ROOT).exists();
		boolean installed = active(dir);
		JSONArray notes = new JSONArray();
		// Only the first matching note is given, checked in this order: not offered, no root, not
		// installed, trusted.
		if (!offered) notes.put("The service does not offer a local certificate on this device.");
		else if (!exists) notes.put("No local certificate yet. IPvX sites open with a certificate warning per site.");
		else if (!installed) notes.put("The certificate exists, but Android does not trust it until you install it.");
		else notes.put("Android trusts this certificate, so IPvX sites get an ordinary padlock.");
		// active and installed always carry the same value. The fingerprint is computed only when
		// the root exists, and an unreadable root throws.
		return new JSONObject().put("offered", offered).put("exists", exists).put("active", installed)
			.put("installed", installed).put("fingerprint", exists ? fingerprint(dir) : "").put("notes", notes).toString();
	}

	/** True when the root exists and its installation was confirmed. */
	static boolean active(String dir) {
		// Because create deletes the marker, a freshly generated root is inactive until confirmed
		// again.
		return new File(dir, ROOT).exists() && new File(dir, INSTALLED).exists();
	}

	static String consent() throws Exception {
		JSONArray consent = new JSONArray()
			.put("This creates a certificate authority that exists only on this device. Its private key never leaves the app.")
			.put("Once you install it in Android's settings, IPvX sites open with an ordinary padlock instead of a warning.")
			.put("Android will then trust certificates this key signs, so install it only if you trust this app on this device.");
		return new JSONObject().put("consent", consent)
			.put("decline", "Without it IPvX sites still open, with a certificate warning per site.")
			.put("removal", "You can remove it at any time here and in Android's settings.").toString();
	}

	static String create(String dir) throws Exception {
		BouncyCastleProvider bc = new BouncyCastleProvider();
		KeyPairGenerator gen = KeyPairGenerator.getInstance("EC", bc);
		// The key is generated on the NIST P-256 curve.
		gen.initialize(new ECGenParameterSpec("secp256r1"), new SecureRandom());
		KeyPair kp = gen.generateKeyPair();
		X500Name name = new X500Name("CN=IPvX local root, O=IPvX");
		long now = System.currentTimeMillis();
		// The serial is a random non-negative 64-bit number. Validity starts an hour back so a
		// device clock slightly behind still accepts the root. Issuer and subject are the same
		// name, which makes it self-signed.
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, new BigInteger(64, new SecureRandom()),
			new Date(now - 3600_000L), new Date(now + VALID_MS), name, kp.getPublic())
			.addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
			.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		// The certificate is signed with its own private key using SHA-256 ECDSA.
		X509CertificateHolder cert = b.build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider(bc).build(kp.getPrivate()));
		// These writes overwrite any existing key and root, so calling create again replaces the
		// earlier authority.
		write(dir, KEY, kp.getPrivate());
		write(dir, ROOT, cert);
		// A new root has not been installed yet.
		new File(dir, INSTALLED).delete();
		return new JSONObject().put("created", true).put("fingerprint", fingerprint(dir)).toString();
	}

	static String guide(String os, String fingerprint) throws Exception {
		// Only "android" has a guide. The fingerprint is inserted as given into the last step for
		// the user to compare.
		if (!"android".equals(os)) throw new IllegalArgumentException("no guide for " + os);
		JSONArray limits = new JSONArray()
			.put("Android asks for a screen lock (PIN, pattern or password) before it installs a certificate.")
			.put("Browsers such as Chrome use it; many other apps ignore certificates you install yourself.")
			.put("Android may show a \"network may be monitored\" notice while it is installed.");
		JSONArray steps = new JSONArray()
			.put("Save the certificate with the button above, for example to Downloads.")
			.put("Open Settings > Security & privacy > More security settings > Encryption & credentials.")
			.put("Tap Install a certificate > CA certificate, then Install anyway.")
			.put("Pick the file you saved.")
			.put("Under Trusted credentials > User, open the certificate and check that its SHA-256 fingerprint is " + fingerprint + ".");
		JSONArray removal = new JSONArray()
			.put("In Settings > Security & privacy > More security settings > Encryption & credentials > Trusted credentials > User, open the certificate and tap Remove.")
			.put("Then tap Remove here, which deletes the certificate and its key from this app.");
		return new JSONObject().put("limits", limits).put("steps", steps)
			.put("confirm", "When Android lists the certificate under Trusted credentials > User, confirm it with the button below.")
			.put("removal", removal)
			.put("fallback", "If Android does not let you install it, IPvX sites still open, with a certificate warning per site.").toString();
	}

	static String rootPEM(String dir) throws Exception {
		// Throws IllegalStateException through root() when no root exists.
		return new String(Files.readAllBytes(root(dir).toPath()), StandardCharsets.UTF_8);
	}

	static String confirmInstalled(String dir) throws Exception {
		// Computed first, so with no root the call throws before any marker is written.
		String fp = fingerprint(dir);
		Files.write(new File(dir, INSTALLED).toPath(), fp.getBytes(StandardCharsets.UTF_8));
		return new JSONObject().put("installed", true).put("fingerprint", fp).toString();
	}

	static String remove(String dir) throws Exception {
		// root() throws when no root exists, so remove then deletes neither the key nor the
		// marker.
		root(dir).delete();
		new File(dir, KEY).delete();
		new File(dir, INSTALLED).delete();
		return new JSONObject().put("removed", true).toString();
	}

	/** SHA-256 of the certificate DER, as colon-separated hex. */
	private static String fingerprint(String dir) throws Exception {
		X509CertificateHolder cert;
		// Takes the first PEM object in the file as the certificate.
		try (PEMParser p = new PEMParser(new StringReader(rootPEM(dir)))) {
			cert = (X509CertificateHolder) p.readObject();
		}
		byte[] d = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());
		StringBuilder s = new StringBuilder();
		// Each byte becomes two uppercase hex digits, with a colon before every byte but the
		// first. A 32-byte digest gives 95 characters, for example bytes 0x0A, 0xFF start as
		// "0A:FF".
		for (byte x : d) s.append(s.length() == 0 ? "" : ":").append(String.format("%02X", x));
		return s.toString();
	}

	private static File root(String dir) throws Exception {
		File f = new File(dir, ROOT);
		if (!f.exists()) throw new IllegalStateException("no local root");
		return f;
	}

	/**
	 * PEM-encodes a private key or a certificate holder and overwrites the named file.
	 */
	private static void write(String dir, String name, Object o) throws Exception {
		StringWriter sw = new StringWriter();
		try (JcaPEMWriter w = new JcaPEMWriter(sw)) {
			w.writeObject(o);
		}
		Files.write(new File(dir, name).toPath(), sw.toString().getBytes(StandardCharsets.UTF_8));
	}
}
