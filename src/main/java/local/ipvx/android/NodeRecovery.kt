package local.ipvx.android

import android.util.Log

import io.nekohasekai.ipvxcore.Ipvxcore
import io.nekohasekai.ipvxcore.Recovery

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

/**
 * Watches the tunnel in the background and, once the core recovery state says it
 * has gone silent, walks the node pool or reaches the control plane directly to
 * bring it back up.
 */
class NodeRecovery(
    private val filesDir: File,
    private val diag: (String) -> Unit,
    private val select: (String) -> Boolean,
    private val note: (String) -> Unit,
    /** Rebuilds the engine on the given config; true on success. */
    private val rebuild: (String) -> Boolean,
    /** Drops the tunnel so the control plane can be reached directly. */
    private val dropTunnel: () -> Unit,
    private val isRunning: () -> Boolean,
) {
    @Volatile
    private var thread: Thread? = null
    private val core: Recovery = Ipvxcore.newRecovery()
    private val timing: JSONObject = runCatching { JSONObject(Ipvxcore.recoveryTimingJSON()) }
        .getOrElse { JSONObject() }
    private val wake = Object()

    /**
     * If the timing JSON is missing or a key is absent, each caller's own default applies.
     */
    private fun ms(key: String, fallback: Long): Long = timing.optLong(key, fallback)

    fun start() {
        if (thread != null) return
        val t = Thread({ loop() }, "ipvx-recovery")
        t.isDaemon = true
        t.start()
        thread = t
    }

    /** True while the loop runs: it ends once the tunnel is gone. */
    val alive: Boolean get() = thread?.isAlive == true

    /** Wakes the loop now instead of waiting out the interval. */
    fun pokeNow() {
        synchronized(wake) { wake.notifyAll() }
    }

    fun stop() {
        thread?.interrupt()
        // Clearing the thread lets start() launch a new one.
        thread = null
    }

    private fun loop() {
        while (isRunning() && !Thread.currentThread().isInterrupted) {
            // The check interval is shorter while the core is probing: 10 s against 20 s by
            // default.
            val interval =
                if (core.probing()) ms("recovery_interval_ms", 10_000)
                else ms("health_ms", 20_000)
            try {
                // wait() gives up the lock while blocked, so pokeNow's notifyAll ends it early.
                // The InterruptedException thrown when stop() interrupts the thread ends the loop.
                synchronized(wake) { wake.wait(interval) }
            } catch (e: InterruptedException) {
                return
            }
            // The service may have stopped during the wait, so this prevents probing or rebuilding
            // after shutdown.
            if (!isRunning()) return

            val alive = TunnelHealth.carrying(
                runCatching { TunnelHealth.probe(filesDir) }.getOrDefault(""),
            )
            if (alive) {
                runCatching { TunnelHealth.check(filesDir, force = true) }
            } else {
                runCatching { TunnelHealth.markRecovering(filesDir) }
            }

            // The core decides from the run of timestamped observations whether to recover.
            // Recovery then runs on this thread.
            if (core.observed(alive, System.currentTimeMillis())) {
                // A failure is logged and the loop carries on to the next interval.
                runCatching { recover() }.onFailure { Log.w("ipvx", "recovery", it) }
            }
        }
    }

    private fun recover() {
        // A node list past its dial window needs a fresh one before the pool is walked.
        if (!dialable()) {
            diag("recovery: the node list is past its dial window — going for a fresh one")
            note("Reconnecting — updating the node list")
            leaveTunnel()
            return
        }
        diag("recovery: the tunnel carries nothing — trying the other nodes")
        note("Reconnecting — this node stopped answering")
        // The control plane is reached directly only when no candidate carries traffic.
        if (walkPool()) return
        leaveTunnel()
    }

    // -- pool handling --------------------------------------------------------

    /** Whichever copy of the bundle would actually dial right now. */
    private fun dialledBundle(): String? {
        val live = read(bundleFile)
        val oob = read(oobFile) ?: return live
        val c = runCatching { JSONObject(read(enrollFile) ?: return live) }.getOrNull() ?: return live
        val pub = c.optString("signing_pubkey").ifBlank { return live }
        val floor = runCatching { File(filesDir, "last_seen_epoch.txt").readText().trim().toLong() }
            .getOrDefault(-1L)
        val pick = runCatching {
            Ipvxcore.chooseBundle(live ?: "", oob, pub, "", c.optString("identity_id"),
                System.currentTimeMillis() / 1000, floor)
        }.getOrDefault("")
        // Any answer other than "oob" keeps the live copy, including the "" a failed call yields.
        return if (pick == "oob") oob else live
    }

    private fun dialable(): Boolean {
        val json = dialledBundle() ?: return true // unknown must not read as expired
        val c = runCatching { JSONObject(read(enrollFile) ?: return true) }.getOrNull() ?: return true
        val pub = c.optString("signing_pubkey").ifBlank { return true }
        val floor = runCatching { File(filesDir, "last_seen_epoch.txt").readText().trim().toLong() }
            .getOrDefault(-1L)
        return runCatching {
            val s = JSONObject(Ipvxcore.dialStatus(json, pub, "", System.currentTimeMillis() / 1000, -1, floor))
            s.optBoolean("dialable")
        }.getOrDefault(true)
    }

    /** Tries each candidate node in turn; true once one carries traffic. */
    private fun walkPool(): Boolean {
        val bundle = dialledBundle() ?: return false
        val active = read(activeFile) ?: ""
        val chosen = read(chosenFile) ?: ""
        val ids = runCatching { JSONArray(Ipvxcore.candidateNodeIDs(bundle, active)) }.getOrNull()
            ?: return false
        for (i in 0 until ids.length()) {
            if (!isRunning()) return false
            val id = ids.optString(i)
            // A lookup failure yields -1, and that id is skipped.
            val idx = runCatching { Ipvxcore.nodeIndexByID(bundle, id) }.getOrDefault(-1L).toInt()
            if (idx < 0) continue
            if (!select("node-$idx")) continue
            diag("recovery: trying $id")
            // Each candidate gets a bounded probe, 5,000 ms by default.
            if (carries(ms("candidate_probe_ms", 5_000))) {
                diag("recovery: $id carries traffic")
                note("Connected")
                // The active node is recorded before the fetch, so it stays recorded even when the
                // fetch returns null.
                runCatching { activeFile.writeText(id) }
                // Refresh the bundle through the working tunnel.
                val fresh = fetchThroughTunnel()
                if (fresh == null) {
                    settle(id)
                    return true
                }
                // Unlike the other writes, this one is not wrapped. A write failure aborts the
                // walk, and loop() logs it without calling settle.
                bundleFile.writeText(fresh)
                // A return to the chosen node is tried only when one was chosen. If it fails,
                // settle(id) clears that choice, because it differs from id.
                if (chosen.isNotBlank() && returnedTo(chosen, id, bundle, fresh)) {
                    return true
                }
                settle(id)
                return true
            }
        }
        return false
    }

    /** Rebuilds onto the chosen node from the fresh bundle and waits for it to
     *  carry traffic. */
    private fun returnedTo(chosen: String, working: String, oldBundle: String, freshBundle: String): Boolean {
        val changed = runCatching { Ipvxcore.activeNodeChanged(oldBundle, freshBundle, chosen) }
            .getOrDefault(false)
        val idx = runCatching { Ipvxcore.nodeIndexByID(freshBundle, chosen) }.getOrDefault(-1L).toInt()
        if (idx < 0) {
            diag("recovery: $chosen has left the pool — staying where we are")
            return false
        }
        if (!changed) diag("recovery: the control plane reports the same settings for $chosen")
        val config = renderConfig(freshBundle, idx) ?: return false
        if (!rebuild(config)) return false
        var attempts = timing.optInt("return_attempts", 4)
        val gap = ms("return_gap_ms", 3_000)
        // With the defaults this is up to 4 probes with 3,000 ms sleeps between them and none
        // after the last, so about 9 s of sleeping.
        while (attempts-- > 0) {
            if (carries(0L)) {
                diag("recovery: back on $chosen with its new settings")
                note("Connected")
                settle(chosen)
                return true
            }
            if (attempts > 0) runCatching { Thread.sleep(gap) }
        }
        diag("recovery: $chosen still carries nothing")
        // The rebuilt tunnel points at the chosen node: go back to the one that carried traffic.
        val back = runCatching { Ipvxcore.nodeIndexByID(freshBundle, working) }.getOrDefault(-1L).toInt()
        if (back >= 0) select("node-$back")
        return false
    }

    /** Nothing answers on the old tunnel: reach out around it. */
    private fun leaveTunnel() {
        // The core limits how often the tunnel is dropped. The check comes first so a deaf pool
        // does not drop the tunnel on every cycle.
        if (!core.mayLeaveTunnel(System.currentTimeMillis())) {
            diag("recovery: the pool is deaf, but the last direct fetch was too recent — waiting")
            return
        }
        // This is recorded before the fetch, so a failed direct fetch also counts against the next
        // mayLeaveTunnel check.
        core.noteLeftTunnel(System.currentTimeMillis())
        diag("recovery: no node answers — dropping the tunnel to reach the control plane")
        // The tunnel is dropped before fetchDirect so the request goes around it.
        dropTunnel()
        val fresh = fetchDirect()
        if (fresh == null) {
            diag("recovery: the control plane cannot be reached either")
            note("No node is answering")
            runCatching { TunnelHealth.check(filesDir, force = true) }
            return
        }
        bundleFile.writeText(fresh)
        // The fresh bundle is rendered pointing at node index 0.
        val config = renderConfig(fresh, 0) ?: return
        if (rebuild(config)) {
            diag("recovery: reconnected around the tunnel")
            // succeeded() is called only when the rebuild works.
            core.succeeded()
        }
    }

    // -- shared machinery ---------------------------------------------------

    private fun carries(timeoutMs: Long): Boolean {
        val kind = runCatching {
            // A timeout of 0 leaves the timeout to probe's own default.
            if (timeoutMs > 0) TunnelHealth.probe(filesDir, timeoutMs)
            else TunnelHealth.probe(filesDir)
        }.getOrDefault("")
        return TunnelHealth.carrying(kind)
    }

    private fun settle(id: String) {
        runCatching { activeFile.writeText(id) }
        // A chosen node other than the one settled on goes back to automatic.
        val chosen = read(chosenFile) ?: ""
        if (chosen.isNotBlank() && chosen != id) {
            runCatching { chosenFile.writeText("") }
            diag("recovery: $chosen did not come back — the node choice goes to automatic")
        }
        core.succeeded()
        // Resolve the health episode this recovery ends.
        runCatching { TunnelHealth.check(filesDir, force = true) }
        diag("recovery: settled on $id")
    }

    /** Regenerate the config from the stored build inputs, pointed at one node. */
    private fun renderConfig(bundleJson: String, nodeIndex: Int): String? {
        val opts = runCatching { JSONObject(read(optsFile) ?: return null) }.getOrNull() ?: return null
        // The tag uses the same "node-N" form passed to select(). Options are re-read for every
        // render, so this change is never stored.
        opts.put("final_tag", "node-$nodeIndex")
        return runCatching { Ipvxcore.buildSingBoxConfig(bundleJson, opts.toString()) }
            .onFailure { diag("recovery: config: ${it.message}") }
            .getOrNull()
    }

    /** Ask the control plane through the still-working tunnel. */
    private fun fetchThroughTunnel(): String? = fetch()

    /** Ask the control plane around a dead tunnel. Null if nothing can ask. */
    private fun fetchDirect(): String? = fetch()

    private fun fetch(): String? {
        val c = runCatching { JSONObject(read(enrollFile) ?: return null) }.getOrNull() ?: return null
        val url = c.optString("control_url")
        val id = c.optString("identity_id")
        val secret = c.optString("identity_secret")
        val pub = c.optString("signing_pubkey")
        val front = c.optString("front_url")
        // front_url may be blank. The other four fields are required; without them this returns
        // null and makes no request.
        if (url.isBlank() || id.isBlank() || secret.isBlank() || pub.isBlank()) return null
        val floor = runCatching { File(filesDir, "last_seen_epoch.txt").readText().trim().toLong() }
            .getOrDefault(0L)
        return runCatching {
            Ipvxcore.fetchBundle(
                url, front, id, secret, pub, "",
                BuildConfig.VERSION_NAME,
                filesDir.absolutePath, System.currentTimeMillis() / 1000, floor,
            )
        }.onFailure { diag("recovery: fetch failed: ${it.message}") }.getOrNull()
    }

    private val bundleFile get() = File(filesDir, "bundle.json")
    private val oobFile get() = File(filesDir, "oob_bundle.json")
    private val enrollFile get() = File(filesDir, "config.json")
    private val activeFile get() = File(filesDir, "active_node.txt")
    private val optsFile get() = File(filesDir, "build_opts.json")
    private val chosenFile get() = File(filesDir, "chosen_node.txt")
    /**
     * An unreadable, empty or blank file reads as null, so it counts as absent.
     */
    private fun read(f: File): String? = runCatching { f.readText().trim() }.getOrNull()?.ifEmpty { null }
}
