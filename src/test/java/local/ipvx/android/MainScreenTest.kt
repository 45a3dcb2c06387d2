/*
 * Drives MainActivity under Robolectric from files the VPN service would otherwise write into the
 * app's files directory: config.json for enrollment, status.txt and health.json for a live tunnel,
 * and leftover diagnostic files. Each test writes those files before building the activity, then
 * clicks buttons and checks which activities and services start, and with which actions and
 * extras. The Lopux Internet tests also drive the Ipvxcore trust store and a real IpvxVpnService
 * start, and they stop the helper in a finally block so it cannot outlive the test. The app-start
 * test puts back the default uncaught exception handler that it replaces.
 */
package local.ipvx.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatDelegate
import org.robolectric.RuntimeEnvironment
import io.nekohasekai.ipvxcore.Ipvxcore
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * The test application must be IpvxApp, or this cast throws; the last test relies on that type
     * to call onCreate again.
     */
    private val app = RuntimeEnvironment.getApplication() as IpvxApp
    private val dir = app.filesDir
    /**
     * A minimal enrolled config: an identity id, which the invite text embeds, and one bootstrap
     * node on loopback.
     */
    private val config = """{"identity_id":"acct-1","bootstrap_nodes":[{"id":"n1","addr":"127.0.0.1","port":443,"transport":"trojan"}]}"""

    /** A live tunnel as the service leaves it: status and a settled health verdict. */
    private fun tunnelUp() {
        File(dir, "status.txt").writeText("Connected")
        File(dir, "health.json").writeText("""{"kind":"ok"}""")
    }

    /** The main screen of an enrolled app over a live tunnel. */
    private fun connectedScreen(): ActivityController<MainActivity> {
        File(dir, "config.json").writeText(config)
        tunnelUp()
        // setup runs create, start and resume, so the screen has already read the files written
        // above when the controller is returned.
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @Test
    fun lopuxInternetNeedsTrustThenReconnectsWithTheHelper() {
        val ctl = connectedScreen()
        val a = ctl.get()
        val button = a.findViewById<Button>(R.id.lopuxNetButton)
        button.performClick()
        // With no installed trust root, the first click opens TrustActivity instead of
        // reconnecting.
        assertEquals(TrustActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)

        // Creates the root and marks it installed, as the trust screen would; pausing and resuming
        // makes the screen read that state again, so the button now offers to connect.
        Ipvxcore.trustCreate(dir.absolutePath); Ipvxcore.trustConfirmInstalled(dir.absolutePath)
        ctl.pause().resume()
        assertEquals(a.getString(R.string.lopux_internet_connect), button.text)
        try {
            button.performClick()
            assertTrue(AppSettings.lopuxInternetOn(app))
            assertTrue(AppLog.read(app).contains("Lopux Internet: turning on…"))
            // The button stays disabled while the reconnect is in flight.
            assertFalse(button.isEnabled)
            val stop = shadowOf(app).nextStartedService
            assertEquals("local.ipvx.android.DISCONNECT", stop.action)
            // Running the DISCONNECT through a real service lets the app see the tunnel go down.
            // Four seconds of main-looper time then let the app's delayed reconnect run, and that
            // reconnect starts CONNECT.
            Robolectric.buildService(IpvxVpnService::class.java, stop).create().startCommand(0, 1)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
            val start = shadowOf(app).nextStartedService
            assertEquals("local.ipvx.android.CONNECT", start.action)
            // The rebuilt config carries an ipvx-internet outbound, and build_opts.json records
            // alt_tls as trusted.
            assertTrue(start.getStringExtra("config")!!.contains("\"ipvx-internet\""))
            val alt = JSONObject(File(dir, "build_opts.json").readText()).getJSONObject("alt_tls")
            assertTrue(alt.getBoolean("trusted"))

            // Up again (as the service reports it): the button turns the helper off with another reconnect.
            tunnelUp()
            // One second of looper time lets the screen notice the rewritten status and health
            // files.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(a.getString(R.string.lopux_internet_disconnect), button.text)
            assertTrue(button.isEnabled)
            button.performClick()
            assertFalse(AppSettings.lopuxInternetOn(app))
            assertEquals("local.ipvx.android.DISCONNECT", shadowOf(app).nextStartedService.action)
        } finally {
            // Stops the helper that Ipvxcore started, even when an assertion fails, so it does not
            // leak into later tests.
            Ipvxcore.stopIpvxInternet()
        }
    }

    @Test
    fun certificateChangeWhileConnectedReconnectsOnce() {
        val ctl = connectedScreen()
        val a = ctl.get()
        // With no trust root yet, this click opens TrustActivity for a result.
        a.findViewById<Button>(R.id.lopuxNetButton).performClick()
        val trust = shadowOf(a).peekNextStartedActivityForResult().intent
        // Back from the certificate screen: the result arrives, then the screen resumes.
        ctl.pause()
        // The order matters: the result arrives while the screen is paused, and resume runs after
        // it. This pair must cause exactly one DISCONNECT and no second service start.
        shadowOf(a).receiveResult(trust, Activity.RESULT_OK, null)
        ctl.resume()
        assertEquals("local.ipvx.android.DISCONNECT", shadowOf(app).nextStartedService.action)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun inviteSharesAndRegisterOpensThePortal() {
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = ctl.get()
        a.findViewById<View>(R.id.registerButton).performClick()
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // Register works before any config exists. Writing config.json and then pausing and
        // resuming lets the screen pick up the identity id that the invite text appends.
        assertEquals("https://portal.ipvx.example", view.dataString)

        File(dir, "config.json").writeText(config)
        ctl.pause().resume()
        a.findViewById<View>(R.id.inviteButton).performClick()
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the SEND intent in EXTRA_INTENT. This untyped getParcelableExtra
        // overload is deprecated on newer SDKs, hence the suppression.
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Join me on IPvX, a private VPN: https://portal.ipvx.example?identity_id=acct-1", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun leftDiagnosticsAreLoggedOnceThenDeleted() {
        // Each leftover file tests one logging rule: tun.txt is logged whole, crash.txt from its
        // panic line on, box.log is trimmed at both ends, and a blank stderr.log is skipped. All
        // four files are deleted afterwards, so a second start logs tun.txt only once.
        File(dir, "tun.txt").writeText("tun open failed")
        File(dir, "crash.txt").writeText("noise before\npanic: boom\ngoroutine 1")
        File(dir, "box.log").writeText("a".repeat(2000) + "MIDDLE" + "z".repeat(2000))
        File(dir, "stderr.log").writeText(" ")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val log = AppLog.read(app)
        assertTrue(log.contains("── tun.txt ──\ntun open failed"))
        assertTrue(log.contains("── crash.txt ──\npanic: boom\ngoroutine 1") && !log.contains("noise before"))
        // The file holds 2000 a's, MIDDLE and 2000 z's, 4006 characters in all. Only the first and
        // last 1400 are kept, joined by an ellipsis line, so MIDDLE is dropped.
        assertTrue(log.contains("── box.log ──\n" + "a".repeat(1400) + "\n…\n" + "z".repeat(1400)) && !log.contains("MIDDLE"))
        assertFalse(log.contains("stderr.log"))
        for (n in listOf("tun.txt", "box.log", "crash.txt", "stderr.log")) assertFalse(n, File(dir, n).exists())
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Splitting on the header and subtracting one counts how many times it appears.
        assertEquals(1, AppLog.read(app).split("── tun.txt ──").size - 1)
    }

    @Test
    fun appStartAppliesThemeAndCapturesCrashes() {
        // commit writes synchronously, so the onCreate below already sees dark.
        app.getSharedPreferences("app", 0).edit().putString("theme_mode", "dark").commit()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        try {
            // Calling onCreate again applies the stored theme and installs the crash handler under
            // test.
            app.onCreate()
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
            // Invokes the handler directly instead of throwing, so the test thread survives.
            // crash.txt must start with the thread name, then the exception's toString.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
            val crash = File(dir, "crash.txt").readText()
            assertTrue(crash, crash.startsWith("thread=${Thread.currentThread().name}\njava.lang.IllegalStateException: boom"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }
}
