/*
 * Runs the VPN tunnel as an Android foreground VpnService backed by a libbox command server,
 * driven by intents that connect, disconnect or switch the selected node. onStartCommand hands
 * connect and select work to background threads, and startTunnelLocked then sets up the library,
 * starts the server with retries, loads the config, and starts the log client, the pulse refresh
 * loop and the recovery watcher. PlatformImpl answers the library's callbacks: it builds the TUN
 * interface, protects outbound sockets, lists interfaces, resolves DNS on the underlying network
 * and tracks the default network. closeBox tears down only the tunnel state, while stopTunnel also
 * stops recovery and ends the service. The running flag and commandServer tell the pulse, recovery
 * and select paths whether a tunnel is live, and diagnostics go to tun.txt, box.log and status.txt
 * under filesDir.
 */
package local.ipvx.android

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import io.nekohasekai.ipvxcore.Ipvxcore
import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.CommandClientHandler
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionEvents
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.ExchangeContext
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.LogIterator
import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.io.File
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.SocketException
import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

class IpvxVpnService : VpnService() {

    /**
     * Non-null only after a server has started and accepted the config; selectNode, rebuildTunnel
     * and the recovery isRunning lambda all use it as the tunnel-is-live test.
     */
    private var commandServer: CommandServer? = null
    /**
     * Descriptor returned by establish() in openTun, kept so closeBox can close it.
     */
    private var tunFd: ParcelFileDescriptor? = null
    private val starting = AtomicBoolean(false)
    private var logClient: CommandClient? = null
    /**
     * The pulse thread and its handler are both null whenever no pulse loop runs, so pulseIfDue
     * posts nothing then.
     */
    private var pulse: HandlerThread? = null
    private var pulseHandler: Handler? = null
    @Volatile private var lastPulseAt = 0L
    private var wakeReceiver: BroadcastReceiver? = null
    /**
     * Replaced by startRecovery and reset to null by stopRecovery; every use goes through ?. so a
     * null watcher is simply skipped.
     */
    var recovery: NodeRecovery? = null

    /**
     * Every branch returns START_NOT_STICKY, so the system does not restart a killed service with
     * a null intent; a null intent here falls through to the config check and stops the service.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_DISCONNECT) {
            stopTunnel()
            return START_NOT_STICKY
        }
        if (intent?.action == ACTION_SELECT) {
            // Node switch without a restart, run off the main thread.
            val tag = intent.getStringExtra(EXTRA_NODE_TAG)
            if (!tag.isNullOrBlank()) {
                Thread({ selectNode(tag) }, "ipvx-select").start()
            }
            return START_NOT_STICKY
        }
        val cfg = intent?.getStringExtra(EXTRA_CONFIG)
        if (cfg.isNullOrBlank()) {
            stopSelf()
            return START_NOT_STICKY
        }
        // The foreground notification is posted on this thread before the start thread exists; if
        // that fails, no tunnel is started at all.
        if (!enterForeground()) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Starting blocks on sleeps, retries and the library, so it runs on its own thread;
        // duplicates are filtered inside startTunnel.
        Thread({ startTunnel(cfg) }, "ipvx-start").start()
        return START_NOT_STICKY
    }

    /** Active recovery is driven by Android connectivity callbacks, screen-on/user-present, and an
     *  inexact idle AlarmManager backstop. */
    private fun startWakeTriggers() {
        // Idempotent: a second call returns without registering again or scheduling another alarm.
        if (wakeReceiver != null) return
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, i: Intent?) {
                appendDiag("wake trigger: ${i?.action}")
                recovery?.pokeNow()
                pulseIfDue()
                // Each receipt, alarm ticks included, schedules the next one-shot alarm, so the
                // alarm turns into a chain repeating about every IDLE_ALARM_MS for as long as the
                // receiver stays registered.
                scheduleIdleAlarm()   // screen-off starvation backstop
            }
        }
        val f = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
            addAction(ALARM_ACTION)
        }
        // RECEIVER_NOT_EXPORTED: other apps must not be able to inject a forged alarm tick.
        ContextCompat.registerReceiver(this, r, f, ContextCompat.RECEIVER_NOT_EXPORTED)
        wakeReceiver = r
        scheduleIdleAlarm()
    }

    private fun stopWakeTriggers() {
        // unregisterReceiver throws for a receiver that is not registered; that error is ignored
        // so teardown can run more than once.
        wakeReceiver?.let { try { unregisterReceiver(it) } catch (_: Throwable) {} }
        wakeReceiver = null
        // cancel matches on an equal PendingIntent (same request code, action and package), which
        // alarmIntent rebuilds identically each time.
        try { (getSystemService(ALARM_SERVICE) as AlarmManager).cancel(alarmIntent()) } catch (_: Throwable) {}
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent identity on every
     * call, so scheduling replaces the pending alarm instead of stacking them. setPackage makes
     * the broadcast explicit to this app, which the not-exported receiver needs.
     */
    private fun alarmIntent(): PendingIntent =
        PendingIntent.getBroadcast(this, 0,
            Intent(ALARM_ACTION).setPackage(packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /** Screen-off starvation backstop: an inexact alarm that may fire while idle. */
    private fun scheduleIdleAlarm() {
        try {
            val am = getSystemService(ALARM_SERVICE) as AlarmManager
            // One-shot, wake-capable alarm on the clock that keeps counting during sleep; for
            // example, at elapsedRealtime 1_000_000 it fires no earlier than 1_060_000, and
            // possibly later while idle.
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + IDLE_ALARM_MS, alarmIntent())
        } catch (_: Throwable) {}
    }

    private fun startRecovery() {
        // A rebuild that reaches startRecovery again keeps a live watcher; one whose loop has ended
        // (the tunnel was dropped) is replaced.
        if (recovery?.alive == true) return
        // dropTunnel maps to closeBox, not stopTunnel, so the watcher can drop the tunnel while
        // the service and the watcher stay up. The select lambda turns any exception into false,
        // and isRunning reads commandServer on each call.
        recovery = NodeRecovery(
            filesDir = filesDir,
            diag = { appendDiag(it); Log.i(TAG, it) },
            select = { tag ->
                try { selectNodeQuietly(tag); true } catch (_: Throwable) { false }
            },
            note = { writeStatus(it) },
            rebuild = { cfg -> rebuildTunnel(cfg) },
            dropTunnel = { closeBox() },
            isRunning = { commandServer != null },
        ).also { it.start() }
        startWakeTriggers()
    }

    /**
     * Wake triggers go first, so no broadcast can poke a watcher that is being stopped.
     */
    private fun stopRecovery() {
        stopWakeTriggers()
        recovery?.stop()
        recovery = null
    }

    /** The non-blank "default" of the "select" outbound in the config, or null. */
    private fun pinnedTagOf(configJson: String): String? = try {
        // A missing outbounds array counts as length 0 and gives null, and malformed JSON is
        // caught below and also gives null.
        val outbounds = JSONObject(configJson).optJSONArray("outbounds")
        var tag: String? = null
        for (i in 0 until (outbounds?.length() ?: 0)) {
            val o = outbounds?.optJSONObject(i) ?: continue
            // The first outbound tagged "select" ends the search even if its default is blank. For
            // example, {"tag":"select","default":"n2"} yields "n2", while "default":"" yields
            // null.
            if (o.optString("tag") == "select") {
                val d = o.optString("default")
                if (d.isNotBlank()) tag = d
                break
            }
        }
        tag
    } catch (_: Throwable) { null }

    /** Selector switch on a fresh short-lived client, without diagnostics or status updates. */
    private fun selectNodeQuietly(tag: String) {
        // Errors from selectOutbound reach the caller, which decides whether they count as
        // failure; only errors from disconnect are swallowed.
        val client = Libbox.newStandaloneCommandClient()
        client.selectOutbound("select", tag)
        try { client.disconnect() } catch (_: Throwable) {}
    }

    /** Restart the tunnel with configJson. Returns false when the tunnel is not running afterwards. */
    private fun rebuildTunnel(configJson: String): Boolean {
        // startTunnelLocked catches its own failures and calls stopTunnel, which clears
        // commandServer, so a failed rebuild usually shows up as false here rather than as an
        // exception.
        try {
            startTunnelLocked(configJson)
            return commandServer != null
        } catch (e: Throwable) {
            Log.e(TAG, "rebuild", e)
            appendDiag("rebuild failed: ${e.message}")
            return false
        }
    }

    private fun startTunnel(configJson: String) {
        // A concurrent duplicate is dropped, not queued; the flag is cleared in finally, so a
        // failed start does not block the next one.
        if (!starting.compareAndSet(false, true)) {
            appendDiag("start already in progress; ignoring duplicate"); return
        }
        try { startTunnelLocked(configJson) } finally { starting.set(false) }
    }

    /**
     * The lock on the service instance keeps an intent-driven start and a watcher rebuild from
     * interleaving their teardown and setup.
     */
    @Synchronized
    private fun startTunnelLocked(configJson: String) {
        // Close any previous server/tun first: it still holds the control port.
        if (commandServer != null) {
            // Rebuilds and reconnects reuse this path; closeBox clears commandServer, and the
            // short sleep gives the old listener time to release the control port.
            appendDiag("connect while running: closing the previous box first…")
            closeBox()
            try { Thread.sleep(300) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
        }
        // Start this session's diagnostics fresh.
        try { File(filesDir, "tun.txt").writeText("") } catch (_: Throwable) {}
        // Same for the server log and the health verdict.
        try { File(filesDir, "box.log").writeText("") } catch (_: Throwable) {}
        // The verdict is reset before anything starts, so a reader never sees the previous
        // session's result during setup.
        TunnelHealth.markChecking(filesDir)

        try {
            // Redirect the Go runtime's stderr into a file readable on-device.
            try {
                // Redirecting is attempted on every start; failure is only logged, because the
                // tunnel works without it.
                Libbox.redirectStderr(File(filesDir, "stderr.log").absolutePath)
            } catch (e: Throwable) {
                Log.w(TAG, "redirectStderr", e)
            }

            appendDiag("setup…")
            // setupDone is process-wide and set only after Libbox.setup returns, so setup and its
            // secret happen once per process, and a setup that throws is tried again on the next
            // start.
            if (!setupDone) {
                val opts = SetupOptions().apply {
                    basePath = filesDir.absolutePath
                    val wd = File(filesDir, "work").apply { mkdirs() }
                    workingPath = wd.absolutePath
                    val tmp = File(cacheDir, "tmp").apply { mkdirs() }
                    tempPath = tmp.absolutePath
                    commandServerListenPort = 8964
                    commandServerSecret = newCommandSecret()
                }
                Libbox.setup(opts)
                setupDone = true
            }

            appendDiag("newCommandServer…")
            // Each start builds a new server with fresh handler and platform objects, so the
            // per-start protect log counter and network callback begin anew.
            val server = Libbox.newCommandServer(CommandHandler(), PlatformImpl())
            appendDiag("server.start…")
            // The control port may still be held by a just-stopped server, so retry a few times
            // with a short backoff before giving up.
            var lastErr: Throwable? = null
            // Up to five attempts with a 250 ms sleep after each failure, the last one included,
            // so about 1.25 s of waiting passes before the final error is thrown; success resets
            // lastErr and breaks out.
            for (attempt in 1..5) {
                try { server.start(); lastErr = null; break } catch (e: Throwable) {
                    lastErr = e; appendDiag("server.start attempt $attempt failed: ${e.message}")
                    try { Thread.sleep(250) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
                }
            }
            // Rethrown into the outer catch, which reports the error and stops the service.
            if (lastErr != null) throw lastErr
            appendDiag("startOrReloadService…")
            // commandServer is still null here, so a rejected config closes this server itself:
            // it holds the control port.
            try { server.startOrReloadService(configJson, OverrideOptions()) } catch (e: Throwable) { server.close(); throw e }
            appendDiag("startOrReloadService returned OK")

            // Published only after the config is accepted, so the select, pulse and recovery paths
            // never treat a half-started server as live.
            commandServer = server
            // Must be true before startPulse, because the pulse runnable exits at once while
            // running is false.
            running = true
            writeStatus("Connected")
            startPulse()
            Log.i(TAG, "tunnel started")
            // Capture sing-box's log into box.log.
            try {
                val lh = LogClient()
                // Command 0 is the log stream (see the comment above); a failure here is logged,
                // and the tunnel stays up.
                val opts = CommandClientOptions().apply { addCommand(0) } // log stream
                val cc = CommandClient(lh, opts).also { it.connect() }
                logClient = cc
                appendDiag("log client connected")
            } catch (e: Throwable) {
                appendDiag("log client failed: ${e.message}")
            }

            // Enforce the selector default named in the config.
            pinnedTagOf(configJson)?.let { tag ->
                try { selectNodeQuietly(tag); appendDiag("pin enforced: $tag") }
                catch (e: Throwable) { appendDiag("pin $tag could not be enforced: ${e.message}") }
            }
            // Recovery is started whatever the verdict. A verdict that carrying accepts ends the
            // start; any other verdict pokes the watcher at once.
            val startKind = checkHealth("start")
            startRecovery()
            if (TunnelHealth.carrying(startKind)) return
            appendDiag("start verdict $startKind — waking the watcher now instead of in ~40s")
            recovery?.pokeNow()

        } catch (e: Throwable) {
            // Any failure from setup onward ends the whole service, including recovery, not just
            // the tunnel.
            Log.e(TAG, "start failed", e)
            appendDiag("EXCEPTION: ${e.message}")
            writeStatus("Error: ${e.message}")
            stopTunnel()
        }
    }

    /** Per-process random secret for the local command server. */
    private fun newCommandSecret(): String {
        // 32 random bytes written as two lowercase hex digits each, giving a 64-character secret;
        // a negative byte such as -1 formats as "ff".
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun checkHealth(why: String): String {
        // If the check throws, the string that markUnavailable returns becomes the verdict, so
        // callers always get a value.
        val kind = try { TunnelHealth.check(filesDir) } catch (e: Throwable) {
            Log.w(TAG, "tunnel check", e)
            TunnelHealth.markUnavailable(filesDir, e.message ?: e.javaClass.simpleName)
        }
        appendDiag("tunnel check ($why): $kind")
        Log.i(TAG, "tunnel check ($why): $kind")
        return kind
    }

    /** Append a diagnostic line to tun.txt and the app log. */
    fun appendDiag(msg: String) {
        // The two sinks are tried separately, so a failed file write still reaches AppLog; this is
        // public so code outside the service can log here too.
        try { File(filesDir, "tun.txt").appendText(msg + "\n") } catch (e: Exception) { Log.w(TAG, "appendDiag", e) }
        try { AppLog.append(this, msg) } catch (_: Throwable) {}
    }
    /** Append sing-box's own log to box.log. */
    private fun appendBox(s: String) {
        // No newline is added here; callers pass text that already ends in one.
        try { File(filesDir, "box.log").appendText(s) } catch (e: Exception) { Log.w(TAG, "appendBox", e) }
    }

    /** Background "pulse": about once a minute while connected, refresh the live bundle.
     *  Best-effort: failures keep current nodes. Runs on its own HandlerThread; no-op once stopped. */
    private fun startPulse() {
        // Idempotent while a pulse thread exists; stopPulse clears it so the next start can create
        // a fresh one.
        if (pulse != null) return
        val t = HandlerThread("ipvx-pulse").also { it.start() }
        pulse = t
        val h = Handler(t.looper).also { pulseHandler = it }
        // The first refresh is due a full interval after start.
        lastPulseAt = SystemClock.elapsedRealtime()
        // Self-reposting tick: pulseIfDue only posts a message to this same looper, so the refresh
        // itself runs after this tick returns, and the loop stops reposting once running turns
        // false.
        h.postDelayed(object : Runnable {
            override fun run() {
                if (!running) return
                pulseIfDue()
                if (running) h.postDelayed(this, BundleRefresh.INTERVAL_MS)
            }
        }, BundleRefresh.INTERVAL_MS)
    }

    /** Run one bundle refresh on the pulse looper if an interval has passed since the last one. */
    private fun pulseIfDue() {
        // The refresh runs on the pulse looper, so wake triggers from the main thread never wait
        // on the network.
        pulseHandler?.post { run {
            if (!running) return@run
            val now = SystemClock.elapsedRealtime()
            // Throttle shared by the timed tick and the wake triggers: when both fire within one
            // interval, only the first refreshes.
            if (now - lastPulseAt < BundleRefresh.INTERVAL_MS) return@run
            // Stamped before the refresh, so a failed refresh also waits a full interval before
            // the next try.
            lastPulseAt = now
            when (val o = BundleRefresh.refreshNow(this)) {
                is BundleRefresh.Outcome.Fetched ->
                    AppLog.append(this, "Fetched live bundle: ${o.nodes} node(s)")
                is BundleRefresh.Outcome.Failed ->
                    AppLog.append(this, "Bundle refresh failed (${o.message}); using current nodes")
                is BundleRefresh.Outcome.Displaced -> {
                    AppLog.append(this, "This device was disconnected (limit ${o.limit})")
                    DisplacedState.mark(this, o.limit)
                    // Called on the pulse thread itself; closeBox clears running first, so the
                    // reposting loop ends after this message.
                    stopTunnel()
                }
                BundleRefresh.Outcome.Skipped -> {}
            }
        } }
    }

    private fun stopPulse() {
        // quitSafely lets messages that are already due finish; they see running false, because
        // closeBox clears it before calling here.
        pulse?.quitSafely()
        pulse = null
        pulseHandler = null
    }

    /** Tear the tunnel down WITHOUT touching the foreground/service lifecycle. */
    private fun closeBox() {
        // Cleared first so pulse work that is still queued returns early instead of refreshing
        // during teardown.
        running = false
        stopPulse()
        TunnelHealth.clear(filesDir)
        // Each step has its own try, so one failure does not skip the rest; the log client goes
        // first, then the service, then the server, then the TUN descriptor.
        try { logClient?.disconnect() } catch (e: Exception) { Log.w(TAG, "log disconnect", e) }
        logClient = null
        try { commandServer?.closeService() } catch (e: Exception) { Log.w(TAG, "closeService", e) }
        try { commandServer?.close() } catch (e: Exception) { Log.w(TAG, "close", e) }
        commandServer = null
        try { tunFd?.close() } catch (e: Exception) { Log.w(TAG, "close fd", e) }
        tunFd = null
        try { Ipvxcore.stopIpvxInternet() } catch (e: Throwable) { Log.w(TAG, "stop ipvx internet", e) }
    }

    private fun stopTunnel() {
        // Recovery stops first, so the watcher cannot rebuild a tunnel while it is being torn
        // down.
        stopRecovery()
        closeBox()
        writeStatus("Disconnected")
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /** Switch the Select group's active outbound on the live tunnel, no restart. Invoked
     *  on a background thread from onStartCommand. */
    private fun selectNode(tag: String) {
        // Only the live-tunnel guard; the switch itself goes through a fresh standalone client.
        if (commandServer == null) {
            appendDiag("select $tag: tunnel not running"); return
        }
        try {
            val client = Libbox.newStandaloneCommandClient()
            client.selectOutbound("select", tag)
            try { client.disconnect() } catch (e: Throwable) { Log.w(TAG, "select disconnect", e) }
            appendDiag("switched to $tag")
            AppLog.append(this, "Selector switched to $tag (accepted by sing-box)")
            writeStatus("Connected")
            Log.i(TAG, "selector -> $tag")
            // The verdict is reset before the check, so readers see "checking" rather than the
            // previous node's result.
            TunnelHealth.markChecking(filesDir)
            checkHealth("switch to $tag")
        } catch (e: Throwable) {
            Log.e(TAG, "select failed", e)
            appendDiag("select $tag failed: ${e.message}")
            AppLog.append(this, "Selector switch to $tag FAILED: ${e.message}")
            writeStatus("Switch failed: ${e.message}")
            // A failed switch still runs a check, so the stored verdict describes whatever node is
            // active now.
            checkHealth("switch failed")
        }
    }

    /**
     * stopTunnel may also run again from onDestroy; each step tolerates state that is already
     * null.
     */
    override fun onRevoke() {
        // Another VPN took over (or the user revoked it in Settings): tear down cleanly.
        stopTunnel()
        super.onRevoke()
    }

    override fun onDestroy() {
        stopTunnel()
        super.onDestroy()
    }

    /** Post the foreground notification. Returns false (and the caller stops the service)
     *  if startForeground() throws. */
    private fun enterForeground(): Boolean {
        return try {
            val nm = getSystemService(NotificationManager::class.java)
            // Notification channels exist only from Android 8.0; registering the same ID again
            // does not create a duplicate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "ipvx VPN", NotificationManager.IMPORTANCE_LOW)
                )
            }
            val n = NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("ipvx")
                .setContentText("VPN running")
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setOngoing(true)
                .build()
            // Below Android 14 the two-argument form is used, which takes no type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Android 14+ requires an explicit foreground service type.
                startForeground(
                    NOTIFICATION_ID,
                    n,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                )
            } else {
                startForeground(NOTIFICATION_ID, n)
            }
            true
        } catch (e: Throwable) {
            Log.e(TAG, "enterForeground failed", e)
            writeStatus("Foreground error: ${e.message}")
            false
        }
    }

    /** Write a short status line to files/status.txt. */
    private fun writeStatus(msg: String) {
        try {
            File(filesDir, "status.txt").writeText(msg)
        } catch (e: Exception) {
            Log.w(TAG, "writeStatus", e)
        }
    }

    /** Platform callbacks sing-box needs: open the TUN, protect sockets, etc. */
    inner class PlatformImpl : PlatformInterface {
        /**
         * Kept so closeDefaultInterfaceMonitor can unregister the same callback with the same
         * manager.
         */
        private var networkCallback: ConnectivityManager.NetworkCallback? = null
        private var connectivityManager: ConnectivityManager? = null
        // The current underlying network, used for local DNS lookups outside the tunnel.
        @Volatile var underlyingNetwork: Network? = null
        /**
         * Counts logged protect calls; only the first six per PlatformImpl, and so per start, are
         * written to tun.txt.
         */
        private var protects = 0

        /**
         * Builds the VPN interface from the library's options and returns the raw descriptor; the
         * ParcelFileDescriptor stays in tunFd, and closeBox closes it.
         */
        override fun openTun(options: TunOptions): Int {
            appendDiag("openTun: entered (autoRoute=${options.getAutoRoute()} mtu=${options.getMTU()})")
            val b = this@IpvxVpnService.Builder()
                .setSession("ipvx")

            val a4 = options.getInet4Address()
            while (a4.hasNext()) {
                val p = a4.next()
                b.addAddress(p.address(), p.prefix())
            }
            val a6 = options.getInet6Address()
            while (a6.hasNext()) {
                val p = a6.next()
                b.addAddress(p.address(), p.prefix())
            }
            if (options.getAutoRoute()) {
                val r4 = options.getInet4RouteAddress()
                if (r4.hasNext()) {
                    while (r4.hasNext()) {
                        val p = r4.next()
                        b.addRoute(p.address(), p.prefix())
                    }
                } else {
                    b.addRoute("0.0.0.0", 0)
                }
                val r6 = options.getInet6RouteAddress()
                if (r6.hasNext()) {
                    while (r6.hasNext()) {
                        val p = r6.next()
                        b.addRoute(p.address(), p.prefix())
                    }
                } else if (options.getInet6Address().hasNext()) {
                    b.addRoute("::", 0)
                }
            }
            // An MTU of zero or less leaves the Builder's default.
            if (options.getMTU() > 0) b.setMtu(options.getMTU())
            // Use the tun's DNS server when sing-box provides one.
            try {
                val dns = options.getDNSServerAddress().getValue()
                if (!dns.isNullOrBlank()) b.addDnsServer(dns)
            } catch (e: Exception) {
                Log.w(TAG, "no tun dns server", e)
            }
            // Per-app include/exclude lists from the config.
            val included = options.getIncludePackage()
            while (included.hasNext()) {
                // A package that cannot be found makes the Builder throw; it is logged and skipped
                // so the other entries still apply.
                try { b.addAllowedApplication(included.next()) } catch (e: Exception) { Log.w(TAG, "include pkg", e) }
            }
            val excluded = options.getExcludePackage()
            while (excluded.hasNext()) {
                try { b.addDisallowedApplication(excluded.next()) } catch (e: Exception) { Log.w(TAG, "exclude pkg", e) }
            }

            // establish() returns null when the app is not prepared as the VPN; the exception then
            // propagates out of openTun.
            val pfd = b.establish()
                ?: throw IllegalStateException("VpnService.establish() returned null (VPN not prepared?)")
            tunFd = pfd
            appendDiag("openTun: established, fd=${pfd.fd}")
            return pfd.fd
        }

        override fun usePlatformAutoDetectInterfaceControl() = true
        override fun autoDetectInterfaceControl(fd: Int) {
            // protect exempts the socket from the VPN, so the library's own outbound connections
            // do not loop back into the TUN.
            val ok = this@IpvxVpnService.protect(fd)
            if (protects < 6) {
                appendDiag("protect fd=$fd ok=$ok"); protects++
            }
        }
        override fun useProcFS() = false
        /**
         * Always returns an empty ConnectionOwner, so connections are never attributed to an app.
         */
        override fun findConnectionOwner(ipProto: Int, srcAddr: String?, srcPort: Int, dstAddr: String?, dstPort: Int): ConnectionOwner = ConnectionOwner()
        override fun systemCertificates(): StringIterator? = null
        override fun underNetworkExtension() = false
        override fun includeAllNetworks() = false
        override fun readWIFIState(): WIFIState? = null
        override fun clearDNSCache() = Unit

        @Throws(SocketException::class)
        override fun getInterfaces(): NetworkInterfaceIterator {
            val out = ArrayList<NetworkInterface>()
            // When the system returns no interface enumeration, an empty iterator is returned
            // instead.
            val ifaces = java.net.NetworkInterface.getNetworkInterfaces() ?: return InterfaceIterator(out)
            for (jif in Collections.list(ifaces)) {
                val li = NetworkInterface()
                li.setName(jif.name)
                li.setIndex(jif.index)
                li.setMTU(try { jif.getMTU() } catch (_: Exception) { 0 })
                val addrs = ArrayList<String>()
                for (ia in jif.interfaceAddresses) {
                    val address = ia.address ?: continue
                    val hostAddress = address.hostAddress ?: continue
                    // Scope IDs are stripped and the prefix length appended; for example
                    // "fe80::1%wlan0" with prefix 64 becomes "fe80::1/64".
                    addrs.add(hostAddress.substringBefore("%") + "/" + ia.networkPrefixLength.toInt())
                }
                li.setAddresses(StringList(addrs))
                // Linux IFF_* flags: UP=1, BROADCAST=2, LOOPBACK=8, POINTOPOINT=0x10, RUNNING=0x40, MULTICAST=0x1000.
                var flags = 0
                try {
                    // An up interface gets both UP and RUNNING. An up wlan0 that supports
                    // multicast ends up with 1|0x40|0x1000|2 = 4163.
                    if (jif.isUp) flags = flags or 1 or 0x40
                    if (jif.isLoopback) flags = flags or 8
                    if (jif.isPointToPoint) flags = flags or 0x10
                    if (jif.supportsMulticast()) flags = flags or 0x1000
                    if (!jif.isLoopback && !jif.isPointToPoint) flags = flags or 2
                } catch (_: Exception) {
                    // If any query throws, the flags fall back to 65, that is UP|RUNNING.
                    flags = 65
                }
                li.setFlags(flags)
                val n = jif.name
                // Interface type by name: 0 = Wi-Fi, 1 = cellular, 3 = other.
                li.setType(
                    if (n.startsWith("wlan")) 0
                    else if (n.startsWith("rmnet") || n.startsWith("ccmni") || n.startsWith("radio")) 1
                    else 3
                )
                // Every interface is reported as unmetered.
                li.setMetered(false)
                out.add(li)
            }
            return InterfaceIterator(out)
        }

        // Resolve lookups on the underlying network (outside the tunnel) when one is known,
        // otherwise through the system resolver.
        override fun localDNSTransport(): LocalDNSTransport? = object : LocalDNSTransport {
            override fun raw(): Boolean = false
            override fun lookup(ctx: ExchangeContext, network: String, domain: String) {
                // The trailing root dot is trimmed, so "example.com." is resolved as
                // "example.com".
                val host = domain.trimEnd('.')
                // Anything other than "ip6" keeps only IPv4 results, so a lookup for "ip" returns
                // only A records.
                val wantV4 = network != "ip6"
                try {
                    val under = underlyingNetwork
                    val addrs = (under?.getAllByName(host) ?: InetAddress.getAllByName(host))
                        .filter { if (wantV4) it is Inet4Address else it is Inet6Address }
                        .mapNotNull { it.hostAddress }
                    // Logged only for empty results or when there is no underlying network, which
                    // keeps successful lookups out of tun.txt.
                    if (addrs.isEmpty() || under == null) appendDiag("dns $network $host → ${if (addrs.isEmpty()) "∅" else "ok"}${if (under == null) " [no-underlying]" else ""}")
                    if (addrs.isEmpty()) ctx.errorCode(3) // NXDOMAIN
                    else ctx.success(addrs.joinToString("\n"))
                } catch (e: Exception) {
                    appendDiag("dns $network $host → error ${e.javaClass.simpleName}")
                    ctx.errorCode(3) // NXDOMAIN
                }
            }
            // raw() returns false, so this path is not expected to be used; it answers SERVFAIL.
            override fun exchange(ctx: ExchangeContext, message: ByteArray) {
                // Raw DNS exchange is not supported (raw() is false).
                ctx.errorCode(2) // SERVFAIL
            }
        }

        override fun sendNotification(notification: io.nekohasekai.libbox.Notification) = Unit

        /**
         * The request excludes VPN networks, so the tunnel itself never becomes the underlying
         * network.
         */
        override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
            val cm = this@IpvxVpnService.getSystemService(ConnectivityManager::class.java)
            connectivityManager = cm
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    report(network, listener)
                    // A new network came up: let the watcher check the tunnel right away.
                    recovery?.pokeNow()
                }
                override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) {
                    report(network, listener)
                }
                // Drop the underlying network on loss so local DNS does not query a dead network.
                override fun onLost(network: Network) {
                    // Only the tracked network is cleared and reported. Losing some other network
                    // leaves underlyingNetwork and the default interface as they are.
                    if (underlyingNetwork != network) return
                    underlyingNetwork = null
                    // An empty name and index -1 tell the library that no default interface
                    // exists.
                    listener.updateDefaultInterface("", -1, false, false)
                }
            }
            networkCallback = cb
            val req = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build()
            // On Android 12+ only the single best matching network is reported. Older versions
            // report every matching network, so underlyingNetwork follows whichever one reported
            // last.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                cm.registerBestMatchingNetworkCallback(req, cb, Handler(Looper.getMainLooper()))
            } else {
                cm.registerNetworkCallback(req, cb)
            }
        }

        override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
            networkCallback?.let {
                // Unregistering a callback that is not registered throws; the error is ignored so
                // close can run repeatedly.
                try { connectivityManager?.unregisterNetworkCallback(it) } catch (_: Exception) {}
            }
            networkCallback = null
        }

        /**
         * Returns without changes when the network has no link properties or interface name,
         * keeping the previous underlying network.
         */
        private fun report(network: Network, listener: InterfaceUpdateListener) {
            val cm = connectivityManager ?: return
            val lp = cm.getLinkProperties(network) ?: return
            val name = lp.interfaceName ?: return
            // -1 if the Java lookup fails or finds no interface with that name.
            val index = try {
                java.net.NetworkInterface.getByName(name)?.index ?: -1
            } catch (_: Exception) {
                -1
            }
            underlyingNetwork = network
            appendDiag("default underlying iface → $name (idx $index)")
            listener.updateDefaultInterface(name, index, false, false)
        }
    }

    /** sing-box event/status callbacks. */
    private inner class CommandHandler : CommandServerHandler {
        /**
         * A stop that starts in the library ends the whole service, just as a user disconnect
         * does.
         */
        override fun serviceStop() { stopTunnel() }
        override fun serviceReload() = Unit
        /**
         * System proxy support is always reported as unavailable and disabled.
         */
        override fun getSystemProxyStatus(): SystemProxyStatus = SystemProxyStatus().apply {
            setAvailable(false); setEnabled(false) }
        override fun setSystemProxyEnabled(isEnabled: Boolean) = Unit
        override fun writeDebugMessage(message: String?) {
            if (message != null) Log.d(TAG, message)
        }
    }

    /** Iterator over the interfaces reported to sing-box. */
    private class InterfaceIterator(private val items: List<NetworkInterface>) : NetworkInterfaceIterator {
        /**
         * Single pass; calling next past the end throws IndexOutOfBoundsException.
         */
        private var i = 0
        override fun hasNext(): Boolean = i < items.size
        override fun next(): NetworkInterface = items[i++]
    }

    /** Receives sing-box's log lines over the log CommandClient and appends them to
     *  files/box.log next to tun.txt. */
    private inner class LogClient : CommandClientHandler {
        override fun connected() { appendBox("[log client connected]\n") }
        override fun disconnected(message: String?) = Unit
        /**
         * The whole batch becomes one appended write, one line per message.
         */
        override fun writeLogs(messageList: LogIterator) {
            val sb = StringBuilder()
            while (messageList.hasNext()) {
                sb.append(messageList.next().getMessage()).append('\n')
            }
            appendBox(sb.toString())
        }
        override fun clearLogs() = Unit
        override fun writeStatus(message: StatusMessage) = Unit
        override fun writeGroups(groups: OutboundGroupIterator) = Unit
        override fun initializeClashMode(modeList: StringIterator, currentMode: String) = Unit
        override fun updateClashMode(newMode: String) = Unit
        override fun writeConnectionEvents(message: ConnectionEvents) = Unit
        override fun setDefaultLogLevel(level: Int) = Unit
    }

    private class StringList(private val items: List<String>) : StringIterator {
        private var i = 0
        /**
         * len reports the total size, not the number of items left.
         */
        override fun len(): Int = items.size
        override fun hasNext(): Boolean = i < items.size
        override fun next(): String = items[i++]
    }

    companion object {
        const val ACTION_CONNECT = "local.ipvx.android.CONNECT"
        const val ACTION_DISCONNECT = "local.ipvx.android.DISCONNECT"
        const val ACTION_SELECT = "local.ipvx.android.SELECT"
        const val EXTRA_CONFIG = "config"
        const val EXTRA_NODE_TAG = "node_tag"
        private const val CHANNEL_ID = "ipvx-vpn"
        private const val NOTIFICATION_ID = 1
        private const val TAG = "ipvx"
        /**
         * Read by the pulse loop and by the rest of the app, and written from the start and
         * teardown threads; only this class can set it.
         */
        @Volatile var running = false
            private set
        /**
         * Process-wide, so a new service instance in the same process skips Libbox.setup.
         */
        @Volatile private var setupDone = false
        private const val ALARM_ACTION = "local.ipvx.android.RECOVERY_TICK"
        /**
         * Delay before each idle alarm, 60 s.
         */
        private const val IDLE_ALARM_MS = 60_000L
    }
}
