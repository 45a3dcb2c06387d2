package local.ipvx.android

import io.nekohasekai.ipvxcore.Ipvxcore
import java.net.ServerSocket
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The core's config builder, recovery state and tunnel check rules (plain JVM). */
class CoreRulesTest {
    private val nodes = JSONObject().put("nodes", JSONArray()
        .put(JSONObject("""{"id":"a","addr":"127.0.0.1","port":1001,"transport":"trojan","password":"p"}"""))
        .put(JSONObject("""{"id":"b","addr":"127.0.0.1","port":1002,"transport":"vless-reality","uuid":"u"}""")))
        .toString()

    private fun build(opts: String, nodesJson: String = nodes) =
        JSONObject(Ipvxcore.buildSingBoxConfig(nodesJson, opts))

    private fun split(on: Boolean, appsInclude: Boolean, sitesInclude: Boolean) =
        """{"socks_port":1080,"final_tag":"node-1","split":{"enabled":$on,"apps_include":$appsInclude,
            "apps":["org.x"],"sites_include":$sitesInclude,"sites":["*.example.org","10.0.0.0/8","1.2.3.4"]}}"""

    @Test
    fun configBuilderRules() {
        // One outbound per node, the selector defaulting to final_tag, then direct.
        val c = build(split(false, false, false))
        val obs = c.getJSONArray("outbounds")
        assertEquals(listOf("node-0", "node-1", "select", "direct"), (0 until obs.length()).map { obs.getJSONObject(it).getString("tag") })
        assertEquals(1002, obs.getJSONObject(1).getInt("server_port"))
        assertEquals("node-1", obs.getJSONObject(2).getString("default"))
        // Split off: no package lists, no site rule, everything through the selector.
        val tunOff = c.getJSONArray("inbounds").getJSONObject(0)
        assertFalse(tunOff.has("include_package") || tunOff.has("exclude_package"))
        assertEquals(2, c.getJSONObject("route").getJSONArray("rules").length())
        assertEquals("select", c.getJSONObject("route").getString("final"))

        // Exclude mode: listed apps and sites bypass the tunnel.
        val ex = build(split(true, false, false))
        assertEquals("org.x", ex.getJSONArray("inbounds").getJSONObject(0).getJSONArray("exclude_package").getString(0))
        val exRule = ex.getJSONObject("route").getJSONArray("rules").getJSONObject(2)
        assertEquals("direct", exRule.getString("outbound"))
        assertEquals("""["example.org"]""", exRule.getJSONArray("domain_suffix").toString())
        assertEquals("""["10.0.0.0\/8","1.2.3.4\/32"]""", exRule.getJSONArray("ip_cidr").toString())
        assertEquals("select", ex.getJSONObject("route").getString("final"))
        // Include mode: only listed apps and sites use the tunnel.
        val inc = build(split(true, true, true))
        assertEquals("org.x", inc.getJSONArray("inbounds").getJSONObject(0).getJSONArray("include_package").getString(0))
        assertEquals("select", inc.getJSONObject("route").getJSONArray("rules").getJSONObject(2).getString("outbound"))
        assertEquals("direct", inc.getJSONObject("route").getString("final"))
        // The app's own check and probes (the mixed inbound) test the selected node, ahead of the site rules.
        val own = inc.getJSONObject("route").getJSONArray("rules").getJSONObject(1)
        assertEquals("""{"inbound":["mixed-in"],"outbound":"select"}""", own.toString())

        // alt_tls: IPvX names go to the helper's SOCKS listener.
        val alt = build("""{"socks_port":1080,"alt_tls":{"socks_port":1090,"suffixes":[".ipvx"]}}""")
        val helper = alt.getJSONArray("outbounds").getJSONObject(4)
        assertEquals("ipvx-internet", helper.getString("tag"))
        assertEquals(1090, helper.getInt("server_port"))
        val altRule = alt.getJSONObject("route").getJSONArray("rules").getJSONObject(1)
        assertEquals("ipvx-internet", altRule.getString("outbound"))
        assertEquals(".ipvx", altRule.getJSONArray("domain_suffix").getString(0))

        // No nodes: refused.
        val refused = runCatching { build("""{"socks_port":1080}""", """{"nodes":[]}""") }.exceptionOrNull()
        assertTrue(refused is IllegalArgumentException)
    }

    @Test
    fun recoveryRules() {
        val r = Ipvxcore.newRecovery()
        val other = Ipvxcore.newRecovery()
        // One dead observation only starts probing; the second in a row starts recovery.
        assertFalse(r.observed(false, 1_000))
        assertTrue(r.probing())
        assertTrue(r.observed(false, 2_000))
        // An alive observation breaks the run.
        assertFalse(r.observed(true, 3_000))
        assertFalse(r.observed(false, 4_000))
        r.succeeded()
        assertFalse(r.probing())
        // The tunnel is left at most once a minute.
        assertTrue(r.mayLeaveTunnel(10_000))
        r.noteLeftTunnel(10_000)
        assertFalse(r.mayLeaveTunnel(69_999))
        assertTrue(r.mayLeaveTunnel(70_000))
        // Each Recovery keeps its own state.
        assertFalse(other.probing())
        assertTrue(other.mayLeaveTunnel(10_001))

        // Pool look-ups the recovery walks with.
        assertEquals("""["a"]""", Ipvxcore.candidateNodeIDs(nodes, "b"))
        assertEquals(1L, Ipvxcore.nodeIndexByID(nodes, "b"))
        assertEquals(-1L, Ipvxcore.nodeIndexByID(nodes, "gone"))
        assertFalse(Ipvxcore.activeNodeChanged(nodes, nodes, "a"))
        assertTrue(Ipvxcore.activeNodeChanged(nodes, nodes.replace("1001", "2001"), "a"))
    }

    @Test
    fun checkWithoutProxyIsUnavailableAndKeepsRecoveringMarker() {
        val closed = ServerSocket(0).use { it.localPort }
        val v = JSONObject(Ipvxcore.checkTunnel("""{"socks_port":$closed,"timeout_ms":2000}"""))
        assertEquals(TunnelHealth.CHECK_UNAVAILABLE, v.getString("kind"))
        assertFalse(v.getBoolean("ok"))

        // A late, unforced check must not overwrite the recovery marker; a forced one does.
        val dir = Files.createTempDirectory("health").toFile()
        TunnelHealth.markRecovering(dir)
        TunnelHealth.check(dir, timeoutMs = 2000)
        assertEquals(TunnelHealth.RECOVERING, TunnelHealth.kind(dir))
        TunnelHealth.check(dir, timeoutMs = 2000, force = true)
        assertTrue(TunnelHealth.settled(TunnelHealth.kind(dir)))
        dir.deleteRecursively()
    }
}
