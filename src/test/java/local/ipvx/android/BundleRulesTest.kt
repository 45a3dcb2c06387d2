/*
 * Checks the core's bundle rules on the plain JVM against a local ControlPlane, whose signing key
 * is passed as the trusted key. A helper signs a bundle for an account with a chosen epoch and
 * issue time. Variants come from editing the signed text afterwards or from signing with a second
 * plane. The tests compare the core's verdict strings or JSON fields for import, the dial window,
 * the live versus out-of-band preference, update advice and its dismissal kept under dir, the
 * displaced-limit parse, and fetch refusals, including a delivered control address pinned to a
 * key.
 */
package local.ipvx.android

import io.nekohasekai.ipvxcore.Ipvxcore
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import local.ipvx.android.host.ControlPlane
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The core's bundle and control-plane rules (plain JVM). */
class BundleRulesTest {
    /**
     * Port 0 lets the system pick a free port; the plane is stopped after each test.
     */
    private val cp = ControlPlane(0)
    private val pub = cp.publicKey
    /**
     * JUnit builds a new instance per test, so each test gets its own state dir.
     */
    private val dir = Files.createTempDirectory("core").toFile().path
    /**
     * Unix seconds; every bundle and check uses this one instant, so offsets such as now - 3 days
     * are exact.
     */
    private val now = System.currentTimeMillis() / 1000
    private val day = 86_400L

    @After fun stop() = cp.stop()

    /**
     * Sets the epoch on the plane's account first, so the signed bundle carries it.
     */
    private fun bundle(epoch: Long = 1, at: Long = now, account: String = "alice") =
        cp.account(account).run { this.epoch = epoch; cp.bundle(account, at) }

    /**
     * Editing after signing leaves the signature stale; the bundle text must contain "port":8443
     * for this to change anything.
     */
    private fun tampered(b: String) = b.replaceFirst("\"port\":8443", "\"port\":8445")

    /**
     * A second plane is created only for its key and is stopped at once.
     */
    private fun otherKey() = ControlPlane(0).run { stop(); publicKey }

    @Test fun importVerdicts() {
        // floor is the lowest epoch accepted; the default of 1 lets epoch-1 bundles pass.
        fun check(b: String, floor: Long = 1) = Ipvxcore.importCheck(b, pub, "", "alice", now, floor)
        assertEquals("ok", check(bundle()))
        assertEquals("bad_signature", check(tampered(bundle())))
        assertEquals("bad_signature", Ipvxcore.importCheck(bundle(), otherKey(), "", "alice", now, 1))
        assertEquals("wrong_account", check(bundle(account = "bob")))
        assertEquals("too_old", check(bundle(epoch = 3), floor = 4))
        // Issued three days and a minute ago, the same age that dialWindow reports as
        // window_passed.
        assertEquals("too_old", check(bundle(at = now - 3 * day - 60)))
        assertEquals("malformed", check("{\"sig\":"))
    }

    @Test fun dialWindow() {
        fun status(b: String, window: Long = -1, floor: Long = -1) =
            JSONObject(Ipvxcore.dialStatus(b, pub, "", now, window, floor)).run { "${getBoolean("dialable")} ${getString("reason")}" }
        // With window and floor at -1 the three-day limit applies: 60 s inside it is dialable with
        // an empty reason.
        assertEquals("true ", status(bundle(at = now - 3 * day + 60)))
        assertEquals("false window_passed", status(bundle(at = now - 3 * day - 60)))
        // An explicit 60 s window rejects a bundle issued 120 s ago.
        assertEquals("false window_passed", status(bundle(at = now - 120), window = 60))
        assertEquals("false too_old", status(bundle(epoch = 2), floor = 3))
        assertEquals("false bad_signature", status(tampered(bundle())))
    }

    @Test fun chooseBundlePreference() {
        fun choose(live: String, oob: String, floor: Long = -1) = Ipvxcore.chooseBundle(live, oob, pub, "", "alice", now, floor)
        val live = bundle(1)
        val newer = bundle(2)
        // Equal epochs keep the live bundle, and a higher epoch wins from either side.
        assertEquals("live", choose(live, bundle(1)))
        assertEquals("oob", choose(live, newer))
        assertEquals("live", choose(newer, live))
        // An invalid or wrong-account live bundle loses to a valid out-of-band one, but an
        // out-of-band bundle for another account loses even with epoch 5.
        assertEquals("oob", choose(tampered(newer), live))
        assertEquals("oob", choose(bundle(account = "bob"), live))
        assertEquals("live", choose(live, bundle(5, account = "bob")))
        // Floor 2 rules out the epoch-1 live bundle.
        assertEquals("oob", choose(live, newer, floor = 2))
        // With neither bundle usable the answer is "".
        assertEquals("", choose("", tampered(live)))
    }

    @Test fun updateAdvice() {
        val acc = cp.account("alice").apply { latestVersion = "0.13.10"; updateReason = "security" }
        // Joins level, target and reason and trims, so "no advice" reads as "".
        fun advice(version: String, b: String = cp.bundle("alice", now)) =
            JSONObject(Ipvxcore.updateAdvice(b, pub, "", version, dir, -1))
                .run { "${getString("level")} ${getString("target")} ${getString("reason")}".trim() }
        assertEquals("available 0.13.10 security", advice("0.13.9"))
        assertEquals("", advice("0.13.10"))
        assertEquals("", advice("0.13.9", tampered(cp.bundle("alice", now))))
        // A dismissal stored in dir silences only that version; advice for 0.14 appears again.
        Ipvxcore.dismissUpdate(dir, "0.13.10")
        assertEquals("", advice("0.13.9"))
        acc.latestVersion = "0.14"
        assertEquals("available 0.14 security", advice("0.13.9"))
        Ipvxcore.dismissUpdate(dir, "0.14")
        acc.minimumVersion = "0.13.10"
        // A minimum above the running version turns the advice critical despite the 0.14
        // dismissal.
        assertEquals("critical 0.14 security", advice("0.13.9"))
        // Signing out forgets the dismissal.
        acc.minimumVersion = ""
        Ipvxcore.signedOut(dir)
        assertEquals("available 0.14 security", advice("0.13.9"))
    }

    @Test fun displacedLimit() {
        // The count follows the DISPLACED prefix; other text or a non-number after it gives -1.
        assertEquals(3L, Ipvxcore.displacedLimit(ControlPlane.DISPLACED + 3))
        assertEquals(-1L, Ipvxcore.displacedLimit("control plane refused: wrong credentials"))
        assertEquals(-1L, Ipvxcore.displacedLimit(ControlPlane.DISPLACED + "many"))
    }

    @Test fun fetchAnswersAndDeliveredAddress() {
        val acc = cp.account("alice")
        fun fetch(secret: String = acc.secret, key: String = pub, floor: Long = -1) =
            Ipvxcore.fetchBundle(cp.url, "", "alice", secret, key, "", "0.13.0", dir, now, floor)
        // Yields the exception message, or "" when the call succeeds.
        fun refusal(f: () -> Unit) = try { f(); "" } catch (e: Exception) { e.message }
        assertEquals("control plane refused: wrong credentials", refusal { fetch(secret = "guess") })
        assertEquals("control plane answer rejected: bad_signature", refusal { fetch(key = otherKey()) })
        acc.epoch = 2
        assertEquals("control plane answer rejected: too_old", refusal { fetch(floor = 3) })

        // A delivered address goes first; when it cannot be reached the configured one answers.
        val host = InetAddress.getLoopbackAddress().hostAddress
        // The port is closed as soon as it is read, so nothing listens at the delivered address.
        acc.controlAddress = ServerSocket(0).use { "http://$host:${it.localPort}" }
        // Stores the delivered address in dir.
        fetch()
        fun address(key: String = pub) = JSONObject(Ipvxcore.controlAddress(dir, cp.url, key, "", -1))
        assertEquals(acc.controlAddress, address().getString("url"))
        // The fetch still succeeds by answering from cp.url.
        assertTrue(fetch().contains("\"account_id\":\"alice\""))
        // It is pinned to the key it came under: a config with another key drops it.
        val other = otherKey()
        // Asked under another key, the stored address is ignored and the configured URL comes
        // back.
        assertEquals(cp.url, address(other).getString("url"))
        // Importing a config under the same key answers false and keeps the address; under another
        // key it answers true and the address is gone.
        assertFalse(Ipvxcore.importedConfig(dir, pub))
        assertTrue(address().getBoolean("delivered"))
        assertTrue(Ipvxcore.importedConfig(dir, other))
        assertFalse(address().getBoolean("delivered"))
    }
}
