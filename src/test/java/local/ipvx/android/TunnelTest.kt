/*
 * Runs the real IpvxVpnService and engine under Robolectric against a local ControlPlane, with
 * loopback sockets serving as nodes. setUp starts the control plane on a free port and points the
 * ipvx.check_url property at its generate_204 path. tearDown destroys the service, closes every
 * node socket and stops the control plane. Robolectric only records started services, so each test
 * enrolls nodes, clicks Connect and passes each recorded intent to the service through deliver.
 * The engine works on other threads, so await polls files and the app log with real sleeps while
 * it advances the main looper. Tests kill or revive nodes by closing or reopening sockets, and
 * they steer recovery by changing account fields on the control plane mid-test.
 */
package local.ipvx.android

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import local.ipvx.android.host.ControlPlane
import local.ipvx.android.host.ShadowVpnServiceBuilder
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowVpnService
import kotlin.concurrent.thread

/**
 * The tunnel from the main screen to the engine and back: connect, switch, split, select, health,
 * recovery and wake triggers. MainActivity reads System.currentTimeMillis for the 120 s health
 * grace, so it is instrumented to read the looper clock instead.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["local.ipvx.android.MainActivity"])
class TunnelTest {
    /**
     * These are getters, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val files get() = app.filesDir
    private lateinit var cp: ControlPlane
    /**
     * Holds every socket opened for a node, keyed by node id, with dead nodes keyed by id plus "
     * (dead)". A test closes one to kill that node, and tearDown closes the rest.
     */
    private val nodes = mutableMapOf<String, Closeable>()
    /**
     * The one live service: deliver creates it on first use and drops it after a DISCONNECT.
     */
    private var svc: ServiceController<IpvxVpnService>? = null

    @Before
    fun setUp() {
        // Port 0 lets the system pick a free port.
        cp = ControlPlane(0)
        // The app's health check fetches this URL; checkVerdictKinds changes the property for each
        // probe.
        System.setProperty("ipvx.check_url", cp.url + "/generate_204")
    }

    @After
    fun tearDown() {
        // Runs even after a failed test, so no service or socket outlives it.
        svc?.destroy()
        nodes.values.forEach { it.close() }
        cp.stop()
    }

    /**
     * A node as JSON. A live node accepts on a loopback port; a dead one's port stays bound, so no
     * other node takes it, but refuses.
     */
    private fun node(id: String, live: Boolean = true): String {
        // A live node listens on a fresh port. A dead node binds a plain client socket that never
        // listens, so connects to its port are refused.
        val port = if (live) listen(id, 0)
            else Socket().also { nodes["$id (dead)"] = it }.apply { bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) }.localPort
        // The country is the id's first two letters in upper case, so nl-1 gives NL; the picker's
        // search for DE matches on this.
        return """{"id":"$id","addr":"127.0.0.1","port":$port,"transport":"trojan","password":"p","country":"${id.take(2).uppercase()}"}"""
    }

    /** Node id answers on port: each connection is accepted and dropped, so the backlog never fills. */
    private fun listen(id: String, port: Int): Int {
        val s = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
        nodes[id] = s
        // A daemon thread, so it never holds the JVM open; once the socket is closed, accept
        // throws and runCatching ends the loop quietly.
        thread(isDaemon = true) { runCatching { while (true) s.accept().close() } }
        return s.localPort
    }

    /** The control plane serves these nodes; its enrollment config is imported. */
    private fun enroll(vararg n: String) {
        // Joins the node JSON strings into one array for the account; writeConfig then puts that
        // account's enrollment config into filesDir.
        cp.account("acc").nodes = n.joinToString(",", "[", "]")
        cp.writeConfig("acc", files)
    }

    /** Hands the next service intent the app started to the service, as Android would. */
    private fun deliver(): Intent {
        val i = shadowOf(app).nextStartedService
        // Reuses the live service, so later intents reach the same instance, as they would on a
        // device.
        val s = svc ?: Robolectric.buildService(IpvxVpnService::class.java, i).create().also { svc = it }
        s.withIntent(i).startCommand(0, 1)
        // A stopped service is destroyed.
        if (i.action == IpvxVpnService.ACTION_DISCONNECT) { s.destroy(); svc = null }
        return i
    }

    /**
     * Advances the main looper clock by ms and runs whatever falls due; with 0 it runs only what
     * is already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The timeout uses the wall clock because the engine runs on real threads. Each pass sleeps 50
     * ms of real time and advances the looper by 100 ms, so a 30 s wait can move looper time by up
     * to about 60 s.
     */
    private fun await(what: String, seconds: Int = 30, cond: () -> Boolean) {
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (!cond()) {
            check(System.nanoTime() < end) { "timed out waiting for $what\n${log()}" }
            Thread.sleep(50)
            idle(100)
        }
    }

    /** Screen-on broadcasts wake the watcher until it starts a recovery. */
    private fun pokeUntilRecovering() = await("recovery") {
        // The run block sends the broadcast and yields false, so the loop keeps poking until the
        // log shows that recovery has started.
        log().contains("recovery: the tunnel carries nothing") ||
            run { app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON)); idle(); false }
    }

    /**
     * A missing file reads as empty, so checks on a file fail until it is written.
     */
    private fun file(name: String) = File(files, name).let { if (it.exists()) it.readText().trim() else "" }
    private fun log() = AppLog.read(app)
    private fun kind() = TunnelHealth.kind(files)
    private fun statusText(a: Activity) = a.findViewById<TextView>(R.id.statusText).text.toString()
    /**
     * Lists the view and all its descendants in pre-order.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }

    /** Main screen, Connect clicked (consent granted), CONNECT handed to the service, bundle fetched. */
    private fun connected(): ActivityController<MainActivity> {
        // A null prepare result means VPN consent is already granted, so Connect skips the consent
        // screen.
        ShadowVpnService.setPrepareResult(null)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().findViewById<View>(R.id.connectButton).performClick()
        deliver()
        // Waits for the service's start check in tun.txt and for the fetched bundle; one more
        // second of looper time lets the screen update.
        await("start") { file("tun.txt").contains("tunnel check (start)") && File(files, "bundle.json").exists() }
        idle(1000)
        return main
    }

    @Test
    fun connectShowsProtectedAndDisconnectStops() {
        // The node's port must come back as the server port of the first outbound in the config
        // handed to the service.
        val port = JSONObject(node("nl-1").also { enroll(it) }).getInt("port")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<View>(R.id.connectButton).performClick()
        // VPN consent asked first; granted, the tunnel starts.
        val consent = shadowOf(a).peekNextStartedActivityForResult()
        shadowOf(a).receiveResult(consent.intent, Activity.RESULT_OK, null)
        val start = deliver()
        assertEquals(IpvxVpnService.ACTION_CONNECT, start.action)
        val cfg = JSONObject(start.getStringExtra(IpvxVpnService.EXTRA_CONFIG)!!)
        assertEquals(port, cfg.getJSONArray("outbounds").getJSONObject(0).getInt("server_port"))
        await("verdict") { kind() == TunnelHealth.OK }
        assertEquals("Connected", file("status.txt"))
        // ShadowVpnServiceBuilder keeps the last interface established, here with a /30 IPv4
        // address.
        assertTrue(ShadowVpnServiceBuilder.established.addresses.contains("172.19.0.1/30"))
        // The tun has an IPv6 address too, so IPv6 is routed into it as well.
        assertTrue(ShadowVpnServiceBuilder.established.routes.containsAll(listOf("0.0.0.0/0", "::/0")))
        // Two seconds of looper time let the screen refresh its status text.
        idle(2000)
        assertEquals(a.getString(R.string.status_protected), statusText(a))

        a.findViewById<View>(R.id.connectButton).performClick()
        assertEquals(IpvxVpnService.ACTION_DISCONNECT, deliver().action)
        idle(1000)
        assertEquals("Disconnected", file("status.txt"))
        assertEquals(a.getString(R.string.status_not_protected), statusText(a))
    }

    @Test
    fun rejectedConfigLeavesNoServerBehind() {
        enroll(node("nl-1"))
        // Sends a CONNECT with an empty JSON config straight to the service, bypassing the screen.
        app.startService(Intent(app, IpvxVpnService::class.java).setAction(IpvxVpnService.ACTION_CONNECT)
            .putExtra(IpvxVpnService.EXTRA_CONFIG, "{}"))
        deliver()
        await("refused") { file("status.txt") == "Disconnected" }
        // The control port is free again, so the next start works.
        connected()
        assertEquals(TunnelHealth.OK, kind())
    }

    @Test
    fun losingAnotherNetworkKeepsTheDefaultInterface() {
        enroll(node("nl-1"))
        connected()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Two networks are created, and only wifi gets an interface name.
        val (wifi, cell) = ShadowNetwork.newInstance(100) to ShadowNetwork.newInstance(101)
        shadowOf(cm).setLinkProperties(wifi, LinkProperties().apply { interfaceName = "wlan0" })
        // The service must register exactly one network callback; single() fails otherwise.
        val cb = shadowOf(cm).networkCallbacks.single()
        cb.onAvailable(wifi)
        // Losing cell, which is not the default network, must not clear the interface. Losing wifi
        // afterwards clears it, and the log shows an empty name with index -1.
        cb.onLost(cell)
        assertTrue(file("box.log").contains("default interface: wlan0"))
        assertFalse(file("box.log").contains("default interface:  (-1)"))
        cb.onLost(wifi)
        assertTrue(file("box.log").contains("default interface:  (-1)"))
    }

    @Test
    fun pickedNodeReconnectsLiveTunnel() {
        enroll(node("nl-1"), node("de-1"))
        val main = connected()
        // Asks for a pick; the test builds NodePickerActivity itself from that intent and feeds
        // its result back to the main screen.
        main.get().findViewById<View>(R.id.nodeRow).performClick()
        val req = shadowOf(main.get()).peekNextStartedActivityForResult()
        val picker = Robolectric.buildActivity(NodePickerActivity::class.java, req.intent).setup().get()
        val groups = picker.findViewById<ViewGroup>(R.id.groups)
        // Premium (de-1 is paid in the bundle) before free; search narrows the list.
        assertEquals(listOf(picker.getString(R.string.group_premium), picker.getString(R.string.group_free)),
            texts(groups).filter { !it.contains("\n") })
        // Index 1 is the first node row, just after the Premium header. Node rows hold the id, a
        // newline and more text, which is how the filter above tells headers apart from them.
        assertTrue(texts(groups)[1].startsWith("de-1\n"))
        picker.findViewById<EditText>(R.id.search).setText("DE")
        // After searching for DE, the Premium header and de-1's row remain.
        assertEquals(2, groups.childCount)
        groups.getChildAt(1).performClick()
        shadowOf(main.get()).receiveResult(req.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)

        // Picking a node on a live tunnel reconnects it: DISCONNECT comes at once, and CONNECT
        // comes after a delay that 4 s of looper time covers.
        assertEquals(IpvxVpnService.ACTION_DISCONNECT, deliver().action)
        idle(4000)
        assertEquals(IpvxVpnService.ACTION_CONNECT, deliver().action)
        // de-1 is the second enrolled node, which the engine config tags node-1.
        await("switch") { file("tun.txt").contains("pin enforced: node-1") && kind() == TunnelHealth.OK }
        assertEquals("de-1", file("active_node.txt"))
    }

    @Test
    fun savedSplitReachesNextTunnel() {
        val pkg = "org.example.browser"
        // Registers a launcher activity for another package so the split screen can list it as an
        // app.
        val cn = ComponentName(pkg, "$pkg.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(cn)
        shadowOf(app.packageManager).addIntentFilterForActivity(cn,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        enroll(node("nl-1"))
        val main = connected()

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Finds the row by its label on every call, so the summary is read from the current views.
        fun row() = views(settings.findViewById(R.id.items)).first {
            it.findViewById<TextView>(R.id.itemLabel)?.text == settings.getString(R.string.tool_split_full)
        }
        row().performClick()
        val req = shadowOf(settings).peekNextStartedActivityForResult()
        val split = Robolectric.buildActivity(SplitActivity::class.java, req.intent).setup().get()
        val all = views(split.window.decorView)
        // The split screen's two switches, in tree order: enable split, then sites mode.
        val (enable, sitesMode) = all.filterIsInstance<Switch>()
        enable.isChecked = true
        sitesMode.isChecked = true
        // One site per line: a domain and a CIDR.
        all.filterIsInstance<EditText>().single().setText("example.org\n10.0.0.0/8")
        all.filterIsInstance<CheckBox>().first { it.text == pkg }.isChecked = true
        // The last view in tree order is the save control.
        all.last().performClick()
        shadowOf(settings).receiveResult(req.intent, shadowOf(split).resultCode, null)
        // The summary reads as all apps but the one checked, and only the two listed sites.
        assertEquals("all but 1 app, only 2 sites", row().findViewById<TextView>(R.id.itemSummary).text)

        // Back on the main screen the live tunnel is rebuilt with the new split.
        main.pause().resume()
        assertEquals(IpvxVpnService.ACTION_DISCONNECT, deliver().action)
        idle(4000)
        val cfg = JSONObject(deliver().getStringExtra(IpvxVpnService.EXTRA_CONFIG)!!)
        await("rebuilt") { kind() == TunnelHealth.OK }
        assertEquals(listOf(pkg), ShadowVpnServiceBuilder.established.disallowedApplications)
        // Rule 2 sends the listed suffixes and CIDRs to select, and final sends all other traffic
        // direct.
        val rule = cfg.getJSONObject("route").getJSONArray("rules").getJSONObject(2)
        assertEquals("select", rule.getString("outbound"))
        assertEquals("example.org", rule.getJSONArray("domain_suffix").getString(0))
        assertEquals("10.0.0.0/8", rule.getJSONArray("ip_cidr").getString(0))
        assertEquals("direct", cfg.getJSONObject("route").getString("final"))

        // A bundle whose entitlements turn split off hides the editor.
        cp.account("acc").splitEnabled = false
        // Fetches the bundle now; with split turned off in its entitlements, the Settings row
        // disappears.
        BundleRefresh.refreshNow(app)
        val hidden = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertTrue(hidden.getString(R.string.tool_split_full) !in texts(hidden.findViewById(R.id.items)))

        // Only the listed sites use the tunnel, yet the app's own check still tests the selected node.
        nodes.remove("nl-1")!!.close()
        assertEquals(TunnelHealth.NO_TRAFFIC, TunnelHealth.probe(files, 3000))
    }

    @Test
    fun checkVerdictKinds() {
        enroll(node("nl-1"))
        connected()
        fun probe(url: String): String {
            System.setProperty("ipvx.check_url", url)
            return TunnelHealth.probe(files, 3000)
        }
        // Binds a port and closes it at once, leaving a port that refuses connections.
        val closed = ServerSocket(0).use { it.localPort }
        assertEquals(TunnelHealth.OK, probe(cp.url + "/generate_204"))
        // The /bundle path answers, but not as the check expects, so the verdict is WRONG_ANSWER;
        // the closed port gives NO_TRAFFIC.
        assertEquals(TunnelHealth.WRONG_ANSWER, probe(cp.url + "/bundle"))
        assertEquals(TunnelHealth.NO_TRAFFIC, probe("http://127.0.0.1:$closed/generate_204"))
    }

    @Test
    fun selectedSilentNodeIsReportedThenImportOfferedAfterGrace() {
        // The first node, nl-1, is live, so the tunnel comes up even though de-1 is dead.
        enroll(node("nl-1"), node("de-1", live = false))
        val a = connected().get()
        val tun = ShadowVpnServiceBuilder.established
        // ACTION_SELECT moves the engine's selector to the node-1 tag, which is de-1.
        app.startService(Intent(app, IpvxVpnService::class.java).setAction(IpvxVpnService.ACTION_SELECT)
            .putExtra(IpvxVpnService.EXTRA_NODE_TAG, "node-1"))
        deliver()
        // The live selector switches without a restart, and the new node carries nothing.
        await("switch") { log().contains("Selector switched to node-1") && kind() == TunnelHealth.NO_TRAFFIC }
        // The same established interface object shows that the tunnel was not rebuilt.
        assertSame(tun, ShadowVpnServiceBuilder.established)
        assertTrue(file("box.log").contains("outbound select -> node-1"))
        idle(2000)
        assertEquals(a.getString(R.string.status_no_traffic), statusText(a))
        assertTrue(log().contains("Tunnel check: no_traffic"))
        // No dialog yet: the import offer waits out the 120 s grace, and the instrumented clock
        // lets idle(120_000) pass it.
        assertNull(ShadowDialog.getLatestDialog())
        idle(120_000)
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(texts(d.window!!.decorView).contains(a.getString(R.string.health_no_traffic_title)))
        // Accepting the dialog opens the document picker so a config can be imported.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(a).peekNextStartedActivityForResult().intent.action)
    }

    @Test
    fun recoveryWalksPoolThenReturnsToChosenNodeWithNewSettings() {
        val de = node("de-1")
        // The chosen node nl-1 is dead and de-1 is live, so recovery first moves to de-1.
        enroll(node("nl-1", live = false), de)
        connected()
        // The control plane has moved the chosen node to a port that answers.
        cp.account("acc").nodes = "[" + node("nl-1") + "," + de + "]"
        pokeUntilRecovering()
        await("settled") { log().contains("recovery: settled on nl-1") }
        assertTrue(log().contains("recovery: de-1 carries traffic"))
        assertTrue(log().contains("recovery: back on nl-1 with its new settings"))
        assertEquals(TunnelHealth.OK, kind())
        assertEquals("nl-1", file("chosen_node.txt"))
    }

    @Test
    fun failedReturnStaysOnNodeThatCarries() {
        // nl-1 stays dead here, so the return fails and recovery stays on de-1, leaving
        // chosen_node.txt empty or absent.
        enroll(node("nl-1", live = false), node("de-1"))
        connected()
        pokeUntilRecovering()
        await("settled") { log().contains("recovery: settled on de-1") }
        assertTrue(log().contains("recovery: nl-1 still carries nothing"))
        assertEquals(TunnelHealth.OK, kind())
        assertEquals("de-1", file("active_node.txt"))
        assertEquals("", file("chosen_node.txt"))
    }

    @Test
    fun deafPoolFetchesDirectlyAndRebuilds() {
        // With both nodes dead, recovery drops the tunnel, fetches the bundle directly and
        // rebuilds on fr-1.
        enroll(node("nl-1", live = false), node("de-1", live = false))
        connected()
        // The control plane now lists a node that answers.
        cp.account("acc").nodes = "[" + node("fr-1") + "]"
        pokeUntilRecovering()
        await("rebuild") { log().contains("recovery: reconnected around the tunnel") }
        assertTrue(log().contains("recovery: no node answers — dropping the tunnel"))
        assertEquals(TunnelHealth.OK, kind())
        assertEquals("fr-1", JSONObject(file("bundle.json")).getJSONArray("nodes").getJSONObject(0).getString("id"))
    }

    @Test
    fun watcherEndedWithDroppedTunnelIsReplacedOnConnect() {
        val nl = node("nl-1", live = false)
        enroll(nl, node("de-1", live = false))
        val main = connected()
        // The secret is kept so it can be restored later; while it is wrong, the control plane
        // refuses and recovery gives up.
        val secret = cp.account("acc").secret
        cp.account("acc").secret = "refused"
        pokeUntilRecovering()
        await("given up") { log().contains("recovery: the control plane cannot be reached either") }
        // The node is back and the control plane answers: Connect on the same service.
        cp.account("acc").secret = secret
        nodes.remove("nl-1 (dead)")!!.close()
        // Reopens nl-1 on its original port, which its config still names.
        listen("nl-1", JSONObject(nl).getInt("port"))
        main.get().findViewById<View>(R.id.connectButton).performClick()
        // CONNECT reaches the same service instance, because deliver still holds it.
        assertEquals(IpvxVpnService.ACTION_CONNECT, deliver().action)
        await("connected") { file("status.txt") == "Connected" && kind() == TunnelHealth.OK }
        // The node dies again: a watcher sees it.
        nodes.remove("nl-1")!!.close()
        // Counts earlier recoveries, so the wait below needs a new one from the watcher that this
        // connect started.
        val seen = log().split("recovery: the tunnel carries nothing").size
        await("second recovery") {
            log().split("recovery: the tunnel carries nothing").size > seen ||
                run { app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON)); idle(); false }
        }
    }

    @Test
    fun screenOnPokesWatcher() {
        enroll(node("nl-1"))
        connected()
        assertEquals(TunnelHealth.OK, kind())
        nodes.remove("nl-1")!!.close()
        // The node is killed first, then the broadcast is sent; tun.txt must record the wake
        // trigger with the screen-on action.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        idle()
        // The watcher would otherwise sleep 20 s before looking again.
        await("probe", seconds = 5) { kind() == TunnelHealth.RECOVERING }
        assertTrue(file("tun.txt").contains("wake trigger: android.intent.action.SCREEN_ON"))
    }
}
