/*
 * Exercises the core's local root lifecycle and its IPvX Internet helper against a temporary state
 * dir. The first test walks from no root through create, confirm-installed, re-create, remove and
 * an opt-out marker file, reading the status flags after each step. The second starts the helper
 * untrusted, then restarts it with a confirmed root and a zone list version. It then reads the
 * helper's event log to see that the restart stopped the first instance before the second started.
 */
package local.ipvx.android

import io.nekohasekai.ipvxcore.Ipvxcore
import java.io.File
import java.net.InetAddress
import java.net.Socket
import java.nio.file.Files
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** The core's local root and IPvX Internet helper rules (plain JVM). */
class CoreTrustTest {
    private val dir = Files.createTempDirectory("trust").toFile().absolutePath

    private fun status() = JSONObject(Ipvxcore.trustStatus(dir))

    /**
     * fail raises an AssertionError, an Error rather than an Exception, so it is not swallowed
     * here.
     */
    private fun throws(call: () -> Unit) = try { call(); fail("no exception") } catch (_: Exception) {}

    @Test
    fun trustStatusFollowsTheRoot() {
        // No root: offered, nothing exists; calls on the root throw.
        status().let { assertTrue(it.getBoolean("offered")); assertFalse(it.getBoolean("exists")); assertEquals("", it.getString("fingerprint")) }
        throws { Ipvxcore.trustRootPEM(dir) }
        throws { Ipvxcore.trustConfirmInstalled(dir) }
        throws { Ipvxcore.trustGuide("ios", "AA") }

        // The fingerprint from creation is the one status then reports.
        val fp = JSONObject(Ipvxcore.trustCreate(dir)).getString("fingerprint")
        status().let { assertTrue(it.getBoolean("exists")); assertFalse(it.getBoolean("active")); assertEquals(fp, it.getString("fingerprint")) }
        assertTrue(Ipvxcore.trustGuide("android", fp).contains(fp))

        Ipvxcore.trustConfirmInstalled(dir)
        assertTrue(status().getBoolean("active"))
        // A new root is not installed yet.
        val fp2 = JSONObject(Ipvxcore.trustCreate(dir)).getString("fingerprint")
        // Creating again replaces the root with a new fingerprint and clears active until
        // installation is confirmed again.
        assertTrue(fp2 != fp)
        assertFalse(status().getBoolean("active"))

        Ipvxcore.trustRemove(dir)
        assertFalse(status().getBoolean("exists"))
        // The file's presence alone, even empty, switches offered off.
        File(dir, "trust_not_offered").writeText("")
        assertFalse(status().getBoolean("offered"))
    }

    @Test
    fun ipvxInternetHelperReportsTrustAndRestarts() {
        val opts = JSONObject().put("state_dir", dir).put("socks_port", 1080)
        // Drains earlier entries so the later read holds only this test's events.
        Ipvxcore.ipvxInternetLog()
        try {
            val first = JSONObject(Ipvxcore.startIpvxInternet(opts.toString()))
            assertFalse(first.getBoolean("trusted"))
            // One note, for the missing zone list.
            assertEquals(1, first.getJSONArray("notes").length()) // no zone list yet
            val port = first.getInt("socks_port")
            // Connecting proves the helper listens on the port it reported.
            Socket(InetAddress.getLoopbackAddress(), port).close()

            Ipvxcore.trustCreate(dir); Ipvxcore.trustConfirmInstalled(dir)
            // Starting while the first helper runs is a restart.
            val second = JSONObject(Ipvxcore.startIpvxInternet(opts.put("zone_list_version", 7).toString()))
            assertTrue(second.getBoolean("trusted"))
            assertEquals(0, second.getJSONArray("notes").length())
            assertEquals("ipvx", second.getJSONArray("suffixes").getString(0))
            Ipvxcore.stopIpvxInternet()
            // The restart stopped the first helper before starting the second.
            val log = Ipvxcore.ipvxInternetLog().trim().lines()
            // The fourth space-separated word of each line is the event.
            assertEquals(listOf("started", "stopped", "started", "stopped"), log.map { it.split(" ")[3] })
            assertTrue(log[2].contains("zone list 7, local root trusted"))
            // Reading the log empties it.
            assertEquals("", Ipvxcore.ipvxInternetLog())
        } finally {
            // Runs again if an assertion failed, so no helper outlives the test.
            Ipvxcore.stopIpvxInternet()
        }
    }
}
