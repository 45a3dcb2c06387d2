/*
 * Drives MainActivity and SettingsActivity under Robolectric against a local ControlPlane. Results
 * are checked through files in the app's files dir, the app log, view visibility and text,
 * dialogs, and the service intents sent. Background work is awaited with until, which polls while
 * running posted main-thread tasks. Document pickers are answered with files written to the cache
 * dir. Control-address delivery is read straight from the core with delivered, and coreFetch acts
 * as another device by using a different dir.
 */
package local.ipvx.android

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import io.nekohasekai.ipvxcore.Ipvxcore
import java.io.File
import local.ipvx.android.host.ControlPlane
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService

/** Enrollment and bundle jobs through MainActivity (J2, J3, J6-J9, J12, J20). */
@RunWith(RobolectricTestRunner::class)
class EnrollmentTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var cp: ControlPlane

    @Before fun start() {
        cp = ControlPlane(0)
        // Set before any activity starts, so the tunnel check reaches the local plane.
        System.setProperty("ipvx.check_url", cp.url + "/generate_204")
    }

    /**
     * runCatching because a test may already have stopped the plane.
     */
    @After fun stop() { runCatching { cp.stop() } }

    private fun now() = System.currentTimeMillis() / 1000
    private fun file(name: String) = File(app.filesDir, name)
    private fun log() = AppLog.read(app)
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * setup drives the activity through create, start and resume.
     */
    private fun main(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    private fun <T : View> Activity.v(id: Int): T = findViewById(id)
    private fun text(a: Activity, id: Int) = a.v<TextView>(id).text.toString()
    /**
     * Pops the next started service intent; null when none was sent.
     */
    private fun nextService() = shadowOf(app).nextStartedService

    /** Waits (bounded) for background work, running what it posts to the main thread. */
    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            // Gives up after 15 s, putting the app log in the failure message.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what\n${log()}" }
            // Idling each pass lets main-thread callbacks posted by background work run and make
            // cond true.
            Thread.sleep(20); idle()
        }
    }

    private var picked = 0
    /**
     * A new file name per call, so earlier picks are not overwritten.
     */
    private fun uri(text: String): Uri = Uri.fromFile(File(app.cacheDir, "pick${picked++}.json").apply { writeText(text) })

    /** Answers the document picker the activity opened, as Android would. */
    private fun pick(a: Activity, text: String): Uri {
        val req = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.action)
        // Delivers the file URI as the picker result and idles so the import finishes before
        // returning.
        return uri(text).also { shadowOf(a).receiveResult(req, Activity.RESULT_OK, Intent().setData(it)); idle() }
    }

    /** The message of the dialog shown last, which is then closed. */
    private fun dialogMessage(): String {
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        // Dismissed so the next call reads a newer dialog.
        return d.findViewById<TextView>(android.R.id.message)!!.text.toString().also { d.dismiss() }
    }

    /**
     * The configured URL is a placeholder; only the delivered flag is read.
     */
    private fun delivered(pub: String) =
        JSONObject(Ipvxcore.controlAddress(app.filesDir.path, "http://unused", pub, "", -1)).getBoolean("delivered")

    /** Fetches for the account straight through the core, as a device with this files dir. */
    private fun coreFetch(plane: ControlPlane, dir: File) = Ipvxcore.fetchBundle(
        plane.url, "", "alice", plane.account("alice").secret, plane.publicKey, "", "0.13.0", dir.path, now(), -1)

    @Test fun j2ImportConfigFromPicker() {
        // A control address delivered under another signing key.
        val other = ControlPlane(0)
        other.account("alice").controlAddress = other.url
        coreFetch(other, app.filesDir)
        other.stop()
        assertTrue(delivered(other.publicKey))

        val a = main().get()
        a.v<View>(R.id.importButton).performClick()
        // An empty file and then non-JSON text are each refused with their own message.
        pick(a, "")
        assertEquals(a.getString(R.string.import_empty), dialogMessage())
        a.v<View>(R.id.importButton).performClick()
        pick(a, "bootstrap_nodes: none")
        assertEquals(a.getString(R.string.import_not_json), dialogMessage())
        // A file that is gone by the time it is read is refused, not a crash.
        a.v<View>(R.id.importButton).performClick()
        val req = shadowOf(a).nextStartedActivityForResult.intent
        // The file is never created, so reading it fails.
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(app.cacheDir, "gone.json"))))
        assertTrue(dialogMessage().contains("gone.json"))
        // No failed attempt writes a config.
        assertFalse(file("config.json").exists())

        val cfg = File(app.cacheDir, "enroll.json").also { cp.writeConfig("alice", it) }.readText()
        a.v<View>(R.id.importButton).performClick()
        pick(a, cfg)
        // The config is stored byte for byte.
        assertEquals(cfg, file("config.json").readText())
        assertEquals(View.VISIBLE, a.v<View>(R.id.mainGroup).visibility)
        assertEquals(View.GONE, a.v<View>(R.id.importGroup).visibility)
        val host = java.net.URI(cp.url).host
        // The row shows the node id, then transport, host:port and country, with the host taken
        // from the plane's URL.
        assertEquals("○ nl-1\n    RE · $host:8443 · NL", text(a, R.id.nodeName))
        // Importing a config under the plane's key drops the address delivered under the other
        // key.
        assertTrue("Delivered control address dropped" in log())
        assertFalse(delivered(other.publicKey))
    }

    @Test fun j3ImportSignedBundleOutOfBand() {
        val c = main()
        val bundle = cp.account("alice").run { epoch = 5; cp.bundle("alice", now()) }
        c.newIntent(Intent(MainActivity.ACTION_IMPORT_FILE, uri(bundle)))
        // A bundle is refused while no config exists.
        assertEquals(c.get().getString(R.string.import_bundle_needs_config), dialogMessage())

        cp.writeConfig("alice", app.filesDir)
        // With a config for alice, a bundle for bob is refused and nothing is stored.
        c.newIntent(Intent(MainActivity.ACTION_IMPORT_FILE, uri(cp.bundle("bob", now()))))
        assertEquals(c.get().getString(R.string.import_wrong_account), dialogMessage())
        assertFalse(file("oob_bundle.json").exists())

        c.newIntent(Intent(MainActivity.ACTION_IMPORT_FILE, uri(bundle)))
        assertEquals(bundle, file("oob_bundle.json").readText())
        assertTrue("Import: ${app.getString(R.string.import_bundle_in_use)}" in log())
        // Built with no governance key, the epoch floor stays at the compiled-in -1.
        assertFalse(file("last_seen_epoch.txt").exists())
        // The node row now reads the bundle's tiers.
        assertTrue(text(c.get(), R.id.nodeName).startsWith("○ nl-1\n    FREE"))
    }

    @Test fun j6LiveRefreshOnBecomingConnected() {
        cp.writeConfig("alice", app.filesDir)
        cp.account("alice").epoch = 7
        // Written before start, so the activity sees a live tunnel and fetches at once.
        file("status.txt").writeText("Connected") // the service's report of a live tunnel
        val a = main().get()
        until("the fetch") { "Fetched live bundle: 2 node(s)" in log() }
        assertTrue("Control plane: ${cp.url} (from your config)" in log())
        val live = file("bundle.json").readText()
        // The stored bundle passes with floor 7, so it carries epoch 7.
        assertEquals("ok", Ipvxcore.importCheck(live, cp.publicKey, "", "alice", now(), 7))
        assertTrue(text(a, R.id.nodeName).contains("FREE"))
    }

    @Test fun j7StaleListRefreshedBeforeConnect() {
        cp.writeConfig("alice", app.filesDir)
        // Four days old, past the three-day dial window.
        val stale = cp.bundle("alice", now() - 4 * 86_400)
        file("bundle.json").writeText(stale)
        // A null prepare result means VPN permission is already granted, so connect needs no
        // consent screen.
        ShadowVpnService.setPrepareResult(null)
        val a = main().get()
        a.v<View>(R.id.connectButton).performClick()
        until("the refresh") { "Refreshed — connecting" in log() }
        assertTrue("past its 3-day dial window (window_passed)" in log())
        // The refreshed bundle was issued within the last minute.
        assertTrue(JSONObject(file("bundle.json").readText()).getLong("issued_at") > now() - 60)
        assertEquals(IpvxVpnService.ACTION_CONNECT, nextService().action)

        // Stale again and the control plane gone: explained, nothing started.
        file("bundle.json").writeText(stale)
        // With the plane gone the refresh fails, and no service intent is sent.
        cp.stop()
        a.v<View>(R.id.connectButton).performClick()
        until("the failure") { "Could not refresh (control plane unreachable" in log() }
        assertNull(nextService())
    }

    @Test fun j8DisplacedThenReclaim() {
        cp.writeConfig("alice", app.filesDir)
        file("status.txt").writeText("Connected")
        ShadowVpnService.setPrepareResult(null)
        val c = main()
        val a = c.get()
        until("the first fetch") { "Fetched live bundle" in log() }
        // A second device takes the plan's only place.
        coreFetch(cp, File(app.cacheDir, "other").apply { mkdirs() })
        c.pause().resume() // resuming while connected refreshes
        until("the displacement") { file("displaced.txt").exists() }
        // Displacement sends a disconnect to the service.
        val stop = nextService()
        assertEquals(IpvxVpnService.ACTION_DISCONNECT, stop.action)
        assertEquals(View.VISIBLE, a.v<View>(R.id.displacedBanner).visibility)
        assertEquals(a.getString(R.string.displaced_with_limit, 1), text(a, R.id.displacedText))
        // Running that intent through a real service instance is what writes Disconnected.
        Robolectric.buildService(IpvxVpnService::class.java, stop).create().startCommand(0, 1)
        assertEquals("Disconnected", file("status.txt").readText())

        // Reclaiming clears the marker file, hides the banner and connects again.
        a.v<View>(R.id.displacedReclaim).performClick()
        until("the reclaim") { "This device has its place back" in log() }
        assertFalse(file("displaced.txt").exists())
        assertEquals(View.GONE, a.v<View>(R.id.displacedBanner).visibility)
        assertEquals(IpvxVpnService.ACTION_CONNECT, nextService().action)
    }

    @Test fun j9UpdateBanner() {
        cp.writeConfig("alice", app.filesDir)
        val acc = cp.account("alice").apply { latestVersion = "0.14.0"; updateReason = "nodes" }
        file("bundle.json").writeText(cp.bundle("alice", now()))
        // var because the activity is rebuilt to check that the banner state persists.
        var a: Activity = main().get()
        assertEquals(View.VISIBLE, a.v<View>(R.id.updateBanner).visibility)
        // The reason "nodes" appends its own sentence after the version line.
        assertEquals(a.getString(R.string.update_available, "0.14.0") + a.getString(R.string.update_why_nodes),
            text(a, R.id.updateText))
        a.v<View>(R.id.updateGet).performClick()
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The test locale reads as "en", so the English download page opens.
        assertEquals(Portal.downloadUrl("en"), view.dataString)
        a.v<View>(R.id.updateDismiss).performClick()
        assertEquals(View.GONE, a.v<View>(R.id.updateBanner).visibility)
        // A fresh activity still hides the banner, so the dismissal persists.
        a = main().get()
        assertEquals(View.GONE, a.v<View>(R.id.updateBanner).visibility)

        acc.minimumVersion = "0.14.0"
        file("bundle.json").writeText(cp.bundle("alice", now()))
        a = main().get()
        assertEquals(View.VISIBLE, a.v<View>(R.id.updateBanner).visibility)
        assertTrue(text(a, R.id.updateText).startsWith(a.getString(R.string.update_critical, "0.14.0")))
        // A critical update offers no dismiss button.
        assertEquals(View.GONE, a.v<View>(R.id.updateDismiss).visibility)
    }

    @Test fun j12LogoutFromTopBar() {
        cp.writeConfig("alice", app.filesDir)
        // Config, both bundles and a delivered address all exist before logout.
        cp.account("alice").controlAddress = cp.url
        val b = coreFetch(cp, app.filesDir)
        file("bundle.json").writeText(b)
        file("oob_bundle.json").writeText(b)
        val a = main().get()
        // Marked connected, so logout must also stop the tunnel.
        file("status.txt").writeText("Connected")
        a.v<View>(R.id.topLogoutButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(IpvxVpnService.ACTION_DISCONNECT, nextService().action)
        for (f in listOf("config.json", "bundle.json", "oob_bundle.json")) assertFalse(f, file(f).exists())
        assertEquals(View.VISIBLE, a.v<View>(R.id.importGroup).visibility)
        assertEquals(View.GONE, a.v<View>(R.id.topLogoutButton).visibility)
        // The delivered address is forgotten along with the files.
        assertFalse(delivered(cp.publicKey))
    }

    @Test fun j20SettingsImportHandsFileToMain() {
        val c = main()
        val s = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val rows = s.v<LinearLayout>(R.id.items)
        (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.itemLabel).text == s.getString(R.string.settings_import_config) }
            .performClick()
        val cfg = File(app.cacheDir, "enroll.json").also { cp.writeConfig("alice", it) }.readText()
        val picked = pick(s, cfg)
        val handed = shadowOf(s).nextStartedActivity
        assertEquals(MainActivity.ACTION_IMPORT_FILE, handed.action)
        assertEquals(picked, handed.data)
        assertEquals(MainActivity::class.java.name, handed.component?.className)
        // CLEAR_TOP lets the MainActivity already below be reused.
        assertTrue(handed.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertTrue(s.isFinishing)
        // MainActivity is singleTop at the root, so the intent arrives through onNewIntent.
        c.newIntent(handed)
        assertEquals(cfg, file("config.json").readText())
        assertEquals(View.VISIBLE, c.get().v<View>(R.id.mainGroup).visibility)
    }
}
