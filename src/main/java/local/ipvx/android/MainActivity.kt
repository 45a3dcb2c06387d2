package local.ipvx.android

import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import io.nekohasekai.ipvxcore.Ipvxcore
import java.io.File
import local.ipvx.android.databinding.ActivityMainBinding
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : BaseActivity() {
    private lateinit var binding: ActivityMainBinding
    // Node currently highlighted in the Node row; it is CONNECTED only when the
    // VPN is up.
    private var selectedNode = 0
    /**
     * Set by startTunnel. Cleared by statusTick, refresh, disconnect and a refused VPN consent.
     */
    private var connecting = false
    // Poll status.txt after a connect/disconnect action so the log reacts
    // (e.g. "Connected") without requiring an app background/foreground cycle.
    private val ui = Handler(Looper.getMainLooper())
    private var statusPolls = 0
    private var pollExpectConnected = false
    // Poll: look for changes to the status file written by the VpnService.
    private val watchTick = object : Runnable {
        override fun run() { refresh(); ui.postDelayed(this, WATCH_TICK_MS) }
    }
    private var lastStatus = ""
    @Volatile private var fetching = false
    @Volatile private var healthCheckInFlight = false
    // The version line is logged once per activity instance.
    private var versionLogged = false
    // Settings revision the current tunnel was built with. Settings are baked
    // into its config at startTunnel(), so a change means the running tunnel
    // must be rebuilt (reconnectFresh) or the change waits for the next connect.
    private var builtRevision = 0L
    // Timestamp of the bundle file as last rendered.
    private var bundleSeenAt = 0L

    private var reportedHealth = ""
    private var badSince = 0L
    // How long a node may read dead before the dialog appears.
    private val RECOVERY_GRACE_MS = 120_000L

    // ---- state files (all in filesDir) -------------------------------------
    private val configFile get() = File(filesDir, "config.json")   // imported enrollment config
    private val bundleFile get() = File(filesDir, "bundle.json")   // live bundle: signed, failover-priority
    private val oobFile get() = File(filesDir, "oob_bundle.json")  // out-of-band import: signed, failover-spare, never live-overwrites
    private val activeNodeFile get() = File(filesDir, "active_node.txt")   // id of the node we connected
    private val epochFile get() = File(filesDir, "last_seen_epoch.txt")    // anti-rollback floor
    private val connectedIdsFile get() = File(filesDir, "connected_ids.json")

    private val importPicker =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) importFrom(uri)
        }

    // Returns from TrustActivity. A change to the trust list is baked into the
    // running tunnel's sing-box config, so a live tunnel must reconnect or the
    // edit waits for the next connect.
    private val trustEditor =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
            if (r.resultCode == RESULT_OK) {
                AppSettings.bumpRevision(this)
                if (isConnected()) {
                    log("Certificate changed — reconnecting so the change takes effect now…")
                    // This reconnect builds with the new revision, so onResume does not start another.
                    builtRevision = AppSettings.revision(this)
                    reconnectFresh()
                }
            }
        }

    // The menu answers RESULT_LOGOUT when the user asked to log out.
    private val menu =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
            if (r.resultCode == MenuActivity.RESULT_LOGOUT) confirmLogout()
        }

    private val nodePicker =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
            if (r.resultCode != RESULT_OK) return@registerForActivityResult
            val id = r.data?.getStringExtra("result_id") ?: return@registerForActivityResult
            val nodes = parseNodes() ?: return@registerForActivityResult
            // An id that is not in the current list leaves selectedNode unchanged, and connect
            // still runs.
            for (i in 0 until nodes.length()) {
                if (nodes.optJSONObject(i)?.optString("id") == id) { selectedNode = i; break }
            }
            renderNodeRow()
            connect()
        }

    private val vpnConsent = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == RESULT_OK) startTunnel()
        else { log("VPN permission denied"); connecting = false }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.topBar.topMenuButton.setOnClickListener {
            menu.launch(Intent(this, MenuActivity::class.java))
            overridePendingTransition(android.R.anim.fade_in, 0)
        }
        binding.topBar.topLogoutButton.setOnClickListener { confirmLogout() }

        val core = runCatching { Ipvxcore.version() }.getOrDefault("?")
        log("lopux $core — import a config, then Connect")

        // Surface (then drop) anything a native core wrote on an earlier death.
        showDiag("tun.txt"); showDiag("box.log"); showDiag("crash.txt"); showDiag("stderr.log")

        binding.registerButton.setOnClickListener { openPortal() }
        binding.languageButton.setOnClickListener { Pickers.showLanguage(this) }
        binding.themeButton.setOnClickListener { Pickers.showTheme(this) }
        binding.importButton.setOnClickListener {
            importPicker.launch(arrayOf("application/json", "text/plain", "*/*"))
        }
        binding.connectButton.setOnClickListener { if (isConnected()) disconnect() else connect() }
        binding.nodeRow.setOnClickListener { showNodePicker() }
        binding.inviteButton.setOnClickListener { shareInvite() }
        // A tunnel that was already running when this activity was created is treated as built
        // with the current settings.
        builtRevision = AppSettings.revision(this)
        renderState(); refresh()
        // Opened with ACTION_IMPORT_FILE carrying a file URI instead of the
        // in-app picker.
        importFromIntent(intent)
    }

    // An import Intent consumed once must not replay on the NEXT resume
    // (it stays attached to the Activity), so its action is cleared.
    private fun importFromIntent(intent: Intent?) {
        if (intent == null || intent.action != ACTION_IMPORT_FILE) return
        intent.data?.let { importFrom(it) }
        intent.action = null
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        importFromIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        if (!versionLogged) {
            versionLogged = true
            log("lopux 0.13.0 (1300)")
        }
        drainIpvxLog()
        // Settings baked into the running tunnel changed since it was built —
        // rebuild it so they take effect.
        if (isConnected() && AppSettings.revision(this) != builtRevision) {
            log("Settings changed — reconnecting so they take effect now…")
            reconnectFresh()
        }
        renderState(); refresh()
        ensureChecked()
        if (isConnected()) refreshBundle()
        // Watch the bundle file and the status file while the screen is shown.
        ui.removeCallbacks(screenTick)
        ui.postDelayed(screenTick, SCREEN_TICK_MS)
        ui.removeCallbacks(watchTick); ui.postDelayed(watchTick, WATCH_TICK_MS)
    }

    override fun onPause() {
        super.onPause()
        ui.removeCallbacks(screenTick)
        ui.removeCallbacks(watchTick)
        // A status poll cut short by a pause is not restarted. After resume, watchTick's refresh
        // picks up status changes instead.
        ui.removeCallbacks(statusTick)
    }

    private val screenTick = object : Runnable {
        // Re-render only when the bundle file actually changed.
        override fun run() {
            val at = runCatching { bundleFile.lastModified() }.getOrDefault(0L)
            // bundleSeenAt is also updated by refreshBundle and refreshThenConnect, so their own
            // writes do not trigger a second render here.
            if (at != bundleSeenAt) {
                bundleSeenAt = at
                val n = runCatching { JSONObject(bundleFile.readText()).optJSONArray("nodes")?.length() }.getOrNull() ?: 0
                // A shorter new list would leave selectedNode past its end.
                if (selectedNode >= n) selectedNode = 0
                renderState()
            }
            drainIpvxLog()
            ui.postDelayed(this, SCREEN_TICK_MS)
        }
    }

    private var blinkDim = false
    private var blinkStart = 0L
    private val blinkTick = object : Runnable {
        override fun run() {
            // Keep blinking until BOTH the connect has finished AND the minimum
            // window has elapsed — so a connect that completes instantly still
            // gives the user a fair, deliberate connecting→connected beat.
            // renderState only stops the blink once this exits.
            val elapsed = SystemClock.elapsedRealtime() - blinkStart
            // With BLINK_PERIOD_MS at 250 and BLINK_MIN_MS at 1000, even an instant connect
            // toggles the alpha about four times before the final render.
            if (connecting || elapsed < BLINK_MIN_MS) {
                blinkDim = !blinkDim
                binding.mainMascot.alpha = if (blinkDim) BLINK_DIM_ALPHA else 1f
                ui.postDelayed(this, BLINK_PERIOD_MS)
            } else {
                renderState() // window over → settle the authoritative connect state
            }
        }
    }


    private fun renderUpdateBanner() {
        // Ask the core whether the signed bundle advises an update for this build.
        val advice = runCatching {
            val cfg = runCatching { JSONObject(configFile.readText()) }.getOrNull()
            JSONObject(
                Ipvxcore.updateAdvice(
                    bundleJson(), cfg?.optString("signing_pubkey") ?: "", "",
                    runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull() ?: "",
                    filesDir.absolutePath, effectiveFloorEpoch(),
                ),
            )
        }.getOrNull()
        val level = advice?.optString("level").orEmpty()
        // The banner is hidden when there is no advice, when the core call fails, or when the
        // level is empty.
        if (advice == null || level.isEmpty()) {
            binding.updateBanner.isVisible = false
            return
        }
        val newer = advice.optString("target")
        val critical = level == "critical"
        val topicRes = when (advice.optString("reason")) {
            "protocol" -> R.string.update_why_protocol
            "nodes" -> R.string.update_why_nodes
            "security" -> R.string.update_why_security
            else -> 0
        }
        val versionPart = getString(
            if (critical) R.string.update_critical else R.string.update_available, newer,
        )
        // An unknown reason adds no topic sentence after the version text.
        binding.updateText.text =
            versionPart + (if (topicRes != 0) getString(topicRes) else "")
        binding.updateBanner.setBackgroundResource(
            if (critical) R.drawable.bg_update_banner_critical else R.drawable.bg_update_banner,
        )
        // Download page in the UI language.
        binding.updateGet.setOnClickListener {
            val lang = resources.configuration.locales[0].language
            val url = Portal.downloadUrl(lang)
            log("Opening $url")
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                .onFailure { log("No browser to open $url") }
        }
        // A critical update cannot be dismissed.
        binding.updateDismiss.isVisible = !critical
        binding.updateDismiss.setOnClickListener {
            Ipvxcore.dismissUpdate(filesDir.absolutePath, newer)
            binding.updateBanner.isVisible = false
        }
        binding.updateBanner.isVisible = true
    }

    // "This device was displaced" notice: names the plan limit when known, and
    // offers Reclaim, which this screen runs itself.
    private fun renderDisplacedBanner() {
        val limit = DisplacedState.limit(this)
        // A negative limit means the device is not displaced. A limit of 0 shows the text without
        // a number.
        if (limit < 0) {
            binding.displacedBanner.isVisible = false
            return
        }
        binding.displacedText.text =
            if (limit > 0) getString(R.string.displaced_with_limit, limit.toInt())
            else getString(R.string.displaced)
        binding.displacedReclaim.setOnClickListener {
            // The button stays disabled until the refresh answers, so Reclaim cannot run twice at
            // once.
            binding.displacedReclaim.isEnabled = false
            Ipvxcore.reclaim()
            Thread({
                val outcome = BundleRefresh.refreshNow(this)
                runOnUiThread {
                    binding.displacedReclaim.isEnabled = true
                    if (outcome is BundleRefresh.Outcome.Fetched) {
                        log("This device has its place back")
                        renderState()
                        // Connects only when no tunnel is already up.
                        if (!isConnected()) connect()
                    } else {
                        renderState()
                    }
                }
            }, "ipvx-reclaim").start()
        }
        binding.displacedBanner.isVisible = true
    }

    // Show the right state group: import flow when no config is staged, else main.
    private fun renderState() {
        renderUpdateBanner()
        renderDisplacedBanner()
        val hasCfg = configFile.exists()
        binding.importGroup.isVisible = !hasCfg
        binding.mainGroup.isVisible = hasCfg
        // The top bar is chrome for the enrolled flow; the first-run screen
        // keeps its big single-purpose import button instead.
        binding.topBar.topMenuButton.isVisible = hasCfg
        binding.topBar.topLogoutButton.isVisible = hasCfg
        // Language/Theme are settable BEFORE enrollment too (no menu/logout yet).
        binding.entryOptions.isVisible = !hasCfg
        if (!hasCfg) {
            binding.languageButton.text = Pickers.currentLanguageName(this)
            binding.themeButton.text = Pickers.currentThemeName(this)
        }
        if (!hasCfg) return
        val c = isConnected()
        val kind = healthKind()
        val accredited = c && TunnelHealth.carrying(kind)
        val waiting = c && TunnelHealth.kind(filesDir) == TunnelHealth.RECOVERING
        val checking = c && !waiting && !TunnelHealth.settled(kind)
        // dead means connected, settled, not recovering and not carrying.
        val dead = c && !checking && !waiting && !accredited
        // While the connect blink runs, the mascot belongs to blinkTick.
        val blinking = connecting ||
            (blinkStart > 0 && SystemClock.elapsedRealtime() - blinkStart < BLINK_MIN_MS)
        if (!blinking) {
            binding.mainMascot.setImageResource(
                if (accredited) R.drawable.mascot_covered else R.drawable.mascot_standing,
            )
            binding.mainMascot.alpha = 1f
        }
        when {
            accredited -> {
                binding.statusText.setText(R.string.status_protected)
                binding.statusText.setTextColor(ContextCompat.getColor(this, R.color.ok))
                binding.connectButton.setText(R.string.disconnect)
                binding.connectButton.backgroundTintList =
                    ContextCompat.getColorStateList(this, R.color.danger)
            }
            waiting -> {
                binding.statusText.setText(R.string.status_recovering)
                binding.statusText.setTextColor(ContextCompat.getColor(this, R.color.danger))
                binding.connectButton.setText(R.string.disconnect)
                binding.connectButton.backgroundTintList =
                    ContextCompat.getColorStateList(this, R.color.danger)
            }
            checking -> {
                binding.statusText.setText(R.string.status_checking)
                binding.statusText.setTextColor(ContextCompat.getColor(this, R.color.accent))
                binding.connectButton.setText(R.string.disconnect)
                binding.connectButton.backgroundTintList =
                    ContextCompat.getColorStateList(this, R.color.danger)
            }
            dead -> {
                binding.statusText.setText(TunnelHealth.statusRes(kind))
                binding.statusText.setTextColor(ContextCompat.getColor(this, R.color.danger))
                binding.connectButton.setText(R.string.disconnect)
                binding.connectButton.backgroundTintList =
                    ContextCompat.getColorStateList(this, R.color.danger)
            }
            connecting -> {
                binding.statusText.setText(R.string.status_connecting)
                binding.statusText.setTextColor(ContextCompat.getColor(this, R.color.accent))
                binding.connectButton.setText(R.string.disconnect)
                binding.connectButton.backgroundTintList =
                    ContextCompat.getColorStateList(this, R.color.danger)
            }
            else -> {
                binding.statusText.setText(R.string.status_not_protected)
                binding.statusText.setTextColor(ContextCompat.getColor(this, R.color.muted))
                binding.connectButton.setText(R.string.connect)
                binding.connectButton.backgroundTintList =
                    ContextCompat.getColorStateList(this, R.color.ok)
            }
        }
        renderNodeRow()
        renderLopuxInternet()
    }

    // Lopux Internet row: install the IPvX trust certificate on first use, then
    // connect/disconnect. The setting drives buildSingBoxConfig, so flipping
    // it reconnects to take effect.
    private fun renderLopuxInternet() {
        val trust = trustActive()
        val on = AppSettings.lopuxInternetOn(this)
        val b = binding.lopuxNetButton
        when {
            !trust -> {
                b.setText(R.string.lopux_internet)
                b.backgroundTintList = ContextCompat.getColorStateList(this, R.color.ok)
                b.setOnClickListener { trustEditor.launch(Intent(this, TrustActivity::class.java)) }
            }
            !on -> {
                b.setText(R.string.lopux_internet_connect)
                b.backgroundTintList = ContextCompat.getColorStateList(this, R.color.ok)
                b.setOnClickListener { setLopuxInternet(true) }
            }
            else -> {
                b.setText(R.string.lopux_internet_disconnect)
                b.backgroundTintList = ContextCompat.getColorStateList(this, R.color.danger)
                b.setOnClickListener { setLopuxInternet(false) }
            }
        }
        // Reconnecting is disruptive — gray the button while an on/off reconnect
        // is in flight so a double-tap can't stack reconnects.
        val ready = isConnected()
        // While a reconnect is pending, the button is disabled whether or not the tunnel is up.
        // Otherwise it is enabled only while connected.
        if (lopuxPending) { b.isEnabled = false; b.alpha = 0.5f }
        else { b.isEnabled = ready; b.alpha = if (ready) 1f else 0.5f }
    }

    // True while Lopux Internet on/off is reconnecting (gray-out guard).
    private var lopuxPending = false

    private fun setLopuxInternet(on: Boolean) {
        AppSettings.setLopuxInternetOn(this, on)
        log(if (on) "Lopux Internet: turning on…" else "Lopux Internet: turning off…")
        // Applying takes a clean reconnect, so gray this button out until the
        // reconnect settles, preventing a stacked double-reconnect.
        if (isConnected()) {
            lopuxPending = true
            renderState()
            reconnectFresh()
        } else {
            renderState()
        }
    }

    // Is a verified trust certificate installed? (Installed ≠ ON: the setting
    // decides whether the tunnel actually uses it.)
    private fun trustActive(): Boolean = runCatching {
        JSONObject(Ipvxcore.trustStatus(filesDir.absolutePath)).optBoolean("active")
    }.getOrDefault(false)

    // Draw the highlighted node into the Node row.
    private fun renderNodeRow() {
        val nodes = parseNodes()
        if (nodes == null || nodes.length() == 0) {
            binding.nodeName.setText(R.string.node_none)
            return
        }
        if (selectedNode >= nodes.length()) selectedNode = 0
        val n = nodes.getJSONObject(selectedNode)
        val active = n.optString("id") == activeNodeId()
        // A node absent from node_tiers gets an empty tier, so nodeLabel falls back to its
        // transport tag.
        val tier = bundleNodeTiers()[n.optString("id")] ?: ""
        binding.nodeName.text = nodeLabel(n, active, tier)
    }

    // Open the node picker with every node and its tier.
    private fun showNodePicker() {
        val nodes = parseNodes() ?: return
        if (nodes.length() == 0) return
        val tiers = JSONObject()
        for ((id, tier) in bundleNodeTiers()) tiers.put(id, tier)
        nodePicker.launch(
            Intent(this, NodePickerActivity::class.java)
                .putExtra("nodes", nodes.toString())
                .putExtra("tiers", tiers.toString()),
        )
        overridePendingTransition(android.R.anim.fade_in, 0)
    }

    // Share the path to our portal.
    private fun shareInvite() {
        val text = getString(R.string.invite_text, portalUrl())
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
        startActivity(Intent.createChooser(send, getString(R.string.invite_chooser)))
    }

    // Open the enrolled portal in the browser.
    private fun openPortal() {
        val url = portalUrl()
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure { log("No browser to open $url") }
    }

    private fun portalUrl(): String = Portal.url(filesDir)

    // Logout: tear down the tunnel and forget everything enrollment left
    // behind, so the next thing on screen is the import flow.
    private fun confirmLogout() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.log_out_title)
            .setMessage(R.string.log_out_message)
            .setPositiveButton(R.string.log_out_confirm) { _, _ -> logout() }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun logout() {
        // The tunnel is stopped before the files it was built from are removed.
        if (isConnected()) disconnect()
        // last_seen_epoch.txt is not deleted, so the anti-rollback floor survives logout.
        configFile.delete()
        bundleFile.delete()
        oobFile.delete()
        activeNodeFile.delete()
        connectedIdsFile.delete()
        runCatching { Ipvxcore.signedOut(filesDir.absolutePath) }
        selectedNode = 0
        connecting = false
        log("Logged out — config removed from this device")
        renderState()
    }

    // An import answers, every time: an import that ends in silence reads as
    // one that failed.
    private fun importSaid(msg: String, refused: Boolean = false) {
        log("Import: $msg")
        if (refused) {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.import_failed_title)
                .setMessage(msg)
                .setPositiveButton(R.string.close, null)
                .show()
        } else {
            val snack = Snackbar.make(
                binding.root,
                msg, Snackbar.LENGTH_LONG,
            )
            // If the text view is not found, the default line limit stays in place. Four lines
            // keeps longer import messages readable.
            snack.view.findViewById<TextView>(
                com.google.android.material.R.id.snackbar_text,
            )?.maxLines = 4
            snack.show()
        }
    }

    // Load a config.json, or a SIGNED bundle sent out of band, into the app.
    private fun importFrom(uri: Uri) {
        val text = try {
            contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
        } catch (e: Exception) {
            // A file that cannot be opened or read, such as one that no longer exists.
            importSaid(e.message ?: e.toString(), refused = true)
            return
        }
        // A null stream from openInputStream also ends here as an empty import.
        if (text.isNullOrBlank()) { importSaid(getString(R.string.import_empty), refused = true); return }
        val obj = try {
            JSONObject(text)
            // Kept raw: a signed envelope MUST be stored byte-for-byte, since
            // the signature covers these exact bytes.
        } catch (e: Exception) {
            importSaid(getString(R.string.import_not_json), refused = true)
            return
        }

        // Signed bundle sent out of band: checked against the imported config,
        // then kept as the spare.
        if (obj.optString("sig").isNotBlank()) {
            val pub = creds()?.optString("pub")
            if (pub.isNullOrBlank()) {
                importSaid(getString(R.string.import_bundle_needs_config), refused = true); return
            }
            val nowSec = System.currentTimeMillis() / 1000
            // importCheck decides whether this bundle may be used by this account.
            val verdict = runCatching {
                Ipvxcore.importCheck(
                    text, pub, "", creds()?.optString("id") ?: "", nowSec,
                    effectiveFloorEpoch(),
                )
            }.getOrElse { importSaid(getString(R.string.import_bundle_error, it.message ?: ""), refused = true); return }
            if (verdict != "ok") {
                importSaid(getString(when (verdict) {
                    "wrong_account" -> R.string.import_wrong_account
                    "too_old" -> R.string.import_too_old
                    "bad_signature" -> R.string.import_bad_signature
                    else -> R.string.import_bundle_rejected
                }), refused = true)
                log("Import verdict: $verdict")
                return
            }
            // Reached only after an ok verdict, so a rejected file never moves the floor.
            ratchetEpoch(text)
            // Held OUT of the live slot (see oobFile above): this is the failover
            // spare. "In use" when the core chooses it over the live bundle.
            oobFile.writeText(text)
            // The core may prefer the spare over the live bundle right away. Node indices then
            // refer to a different list, so the selection resets to the first node.
            val usedNow = bundleSource() == "oob"
            if (usedNow) selectedNode = 0
            importSaid(
                getString(
                    if (usedNow) R.string.import_bundle_in_use
                    else R.string.import_bundle_spare,
                ),
            )
            renderState(); refresh()
            return
        }

        // Otherwise a config; any bundle held for the previous one goes.
        configFile.writeText(text)
        // With both bundle files gone, parseNodes reads nodes from this config until a bundle is
        // fetched.
        bundleFile.delete(); oobFile.delete()

        // Tell the native core which signing key this config pins; it drops a
        // delivered control address pinned to a different one.
        val gotPub = runCatching { JSONObject(text).optString("signing_pubkey") }.getOrDefault("")
        val pinned = runCatching {
            Ipvxcore.importedConfig(filesDir.absolutePath, gotPub)
        }.getOrDefault(false)
        if (pinned) log("Delivered control address dropped — this config pins a different signing key")

        importSaid(getString(R.string.import_config_done))
        selectedNode = 0; renderState(); refresh()
    }

    private fun connect() {
        if (!configFile.exists()) { log("Import a config first"); return }

        val prep = VpnService.prepare(this)
        // A non-null prep means VPN consent has not been granted. On approval, vpnConsent calls
        // startTunnel directly.
        if (prep != null) { vpnConsent.launch(prep); return }
        // Already connected means the selection changed, so switchNode rebuilds the tunnel rather
        // than starting a second one.
        if (isConnected()) switchNode() else startTunnel()
    }

    // User tapped a different node while connected: switch the live tunnel to
    // it. The sing-box config is only rebuilt on stop→start, so we reconnect
    // to the selected node.
    private fun switchNode() {
        val nodes = parseNodes() ?: return
        if (nodes.length() == 0) return
        // Clamped the same way as in buildSingBoxConfig, so the id written below matches the node
        // the rebuilt tunnel pins.
        val idx = selectedNode.coerceIn(0, nodes.length() - 1)
        val selId = nodes.optJSONObject(idx)?.optString("id") ?: ""
        runCatching { activeNodeFile.writeText(selId) }
        // The tunnel that just carried traffic is being thrown away — its health
        // is no longer ours to report.
        reportedHealth = ""
        TunnelHealth.markChecking(filesDir)
        log("Switching to $selId — reconnecting so every open connection moves with it")
        reconnectFresh()
    }

    // Stop the tunnel and bring it back once it has ACTUALLY died.
    private fun reconnectFresh(attempt: Int = 0) {
        // Only the first call sends DISCONNECT. The retries posted below only check the state
        // again.
        if (attempt == 0) {
            startService(Intent(this, IpvxVpnService::class.java).setAction(IpvxVpnService.ACTION_DISCONNECT))
            log("Reconnecting — waiting for the tunnel to fully stop…")
        }
        // Checks every 150 ms for at most 40 attempts, so about 6 s. After that the new tunnel
        // starts even if the old one still reads as connected. RECONNECT_SETTLE_MS then adds 3 s
        // before startTunnel, so a reconnect takes between about 3 s and 9 s.
        if (isConnected() && attempt < 40) {
            // Wait until the tunnel is actually down, not merely told to stop.
            binding.statusText.postDelayed({ reconnectFresh(attempt + 1) }, 150)
            return
        }
        binding.statusText.postDelayed({ startTunnel() }, RECONNECT_SETTLE_MS)
    }

    // Why the held node list may not be dialled now, or null when it may (or
    // when there is nothing to judge it by).
    private fun dialRefusal(): String? {
        val pub = creds()?.optString("pub").orEmpty()
        // Dialling is not refused when there is no pub key or no bundle. A failing core call also
        // returns null, so an error here never blocks a connect.
        if (pub.isBlank()) return null
        val bundle = bundleJson()
        if (bundle.isBlank()) return null
        // Unlike effectiveFloorEpoch(), this reads the raw epoch file. A missing or unparseable
        // file gives -1.
        val floor = runCatching { epochFile.readText().trim().toLong() }.getOrDefault(-1L)
        val status = runCatching {
            JSONObject(
                Ipvxcore.dialStatus(
                    bundle, pub, "", System.currentTimeMillis() / 1000, -1L, floor,
                ),
            )
        }.getOrNull() ?: return null
        if (status.optBoolean("dialable")) return null
        // A refusal with a blank reason is reported as window_passed.
        return status.optString("reason").ifBlank { "window_passed" }
    }

    // Fetch a fresh bundle first, then connect; on failure explain that the
    // held list is too old to use.
    private fun refreshThenConnect(reason: String) {
        // When a fetch is already running, this returns without connecting.
        if (fetching) return
        log("Node list is past its 3-day dial window ($reason) — refreshing before connecting")
        if (creds() == null) {
            log("No enrollment config — import a fresh one")
            renderState()
            return
        }
        fetching = true
        renderState()
        Thread({
            val outcome = BundleRefresh.refreshNow(this)
            runOnUiThread {
                fetching = false
                if (outcome is BundleRefresh.Outcome.Fetched) {
                    selectedNode = 0
                    // Updating bundleSeenAt here stops screenTick from rendering the same file
                    // change a second time.
                    bundleSeenAt = runCatching { bundleFile.lastModified() }.getOrDefault(0L)
                    log("Refreshed — connecting")
                    startTunnel()
                } else {
                    val why = (outcome as? BundleRefresh.Outcome.Failed)?.message ?: "no enrollment config"
                    log("Could not refresh ($why). Import a fresh config, or a signed bundle sent to you out of band — the one we hold is too old to use.")
                    renderState()
                }
            }
        }, "ipvx-stale-refresh").start()
    }

    private fun startTunnel() {
        // A node list past its dial window is refreshed before anything is built.
        dialRefusal()?.let { reason ->
            refreshThenConnect(reason)
            return
        }
        // Fail loudly (a logged line) instead of silently no-op'ing if the
        // selected node is missing or the staged file is malformed.
        lateinit var config: String
        try { config = buildSingBoxConfig() }
        catch (e: Exception) {
            // Lopux Internet may already have started before the build failed —
            // stop it so a failed start leaves nothing running.
            runCatching { Ipvxcore.stopIpvxInternet() }
            // A failed build also releases the Lopux Internet guard, since no reconnect is going
            // to settle it.
            lopuxPending = false
            log("Config error: ${e.message}"); renderState(); return
        }
        // Recorded only after a successful build, so onResume compares against the settings this
        // tunnel was actually built with.
        builtRevision = AppSettings.revision(this)
        reportedHealth = ""
        connecting = true
        // Start the mascot blinking while connecting.
        blinkStart = SystemClock.elapsedRealtime()
        blinkDim = false
        binding.mainMascot.setImageResource(R.drawable.mascot_standing)
        // Removing the callback first means a second connect restarts the blink loop instead of
        // running two loops.
        ui.removeCallbacks(blinkTick); ui.post(blinkTick)
        renderState()
        // Remember every node id this connect was built from.
        val nodesNow = parseNodes()
        runCatching {
            val ids = JSONArray()
            if (nodesNow != null)
                for (i in 0 until nodesNow.length()) ids.put(nodesNow.optJSONObject(i)?.optString("id"))
            connectedIdsFile.writeText(ids.toString())
        }
        val intent = Intent(this, IpvxVpnService::class.java)
            .setAction(IpvxVpnService.ACTION_CONNECT)
            .putExtra(IpvxVpnService.EXTRA_CONFIG, config)
        ContextCompat.startForegroundService(this, intent)
        // optJSONObject returns null for an index past the end, so a selection out of range logs
        // and stores "?".
        val nodeId = nodesNow?.optJSONObject(selectedNode)?.optString("id") ?: "?"
        runCatching { activeNodeFile.writeText(nodeId) }
        log("Connecting to $nodeId…")
        // The service reports the final state (Connected / Error) to status.txt;
        // poll it so the log updates without an app background/foreground cycle.
        startStatusPoll(expectConnected = true)
    }

    // Node ids this user chose to connect to. Empty = nothing remembered yet.
    private fun connectedIds(): List<String> {
        val arr = runCatching { JSONArray(connectedIdsFile.readText()) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).map { arr.optString(it) }
    }

    private fun disconnect() {
        startService(Intent(this, IpvxVpnService::class.java).setAction(IpvxVpnService.ACTION_DISCONNECT))
        activeNodeFile.delete()   // forget the active node (so it renders plain)
        // Clearing lopuxPending here lets a disconnect re-enable the Lopux Internet button state
        // without waiting for the poll.
        connecting = false; lopuxPending = false
        reportedHealth = ""; TunnelHealth.clear(filesDir)
        log("Disconnecting…")
        startStatusPoll(expectConnected = false)
    }

    // Poll status.txt for up to ~30s so connect/disconnect are reflected live.
    // Stops early once the state matches the expectation or the service errors.
    private fun startStatusPoll(expectConnected: Boolean) {
        pollExpectConnected = expectConnected
        ui.removeCallbacks(statusTick)
        statusPolls = 0
        ui.postDelayed(statusTick, STATUS_POLL_MS)
    }

    private val statusTick = object : Runnable {
        override fun run() {
            refresh()
            val s = runCatching { File(filesDir, "status.txt").readText().trim() }.getOrDefault("")
            val errored = s.startsWith("Error") || s.startsWith("Foreground error")
            // A connect is only done when its health is KNOWN.
            val done = isConnected() == pollExpectConnected &&
                (!pollExpectConnected || TunnelHealth.settled(healthKind()))
            // Fail open: a health check that never answers is not a dead link,
            // so after STATUS_POLL_MAX polls the check is marked unavailable.
            val gaveUp = statusPolls >= STATUS_POLL_MAX
            // STATUS_POLL_MAX 60 × STATUS_POLL_MS 500 = about 30 s. A tunnel is marked unavailable
            // only while it is still connected without a verdict. reportHealth then logs that
            // settled kind.
            if (gaveUp && pollExpectConnected && isConnected() && !TunnelHealth.settled(healthKind())) {
                TunnelHealth.markUnavailable(filesDir, "the connection check did not answer in time")
                reportHealth()
            }
            // Clearing lopuxPending here is what re-enables the Lopux Internet button after the
            // reconnect started by setLopuxInternet.
            if (done || errored || gaveUp) {
                connecting = false; lopuxPending = false; renderState()
            } else {
                statusPolls++
                ui.postDelayed(this, STATUS_POLL_MS)
            }
        }
    }

    private fun buildSingBoxConfig(): String {
        val nodes = parseNodes()
            ?: throw IllegalArgumentException("no \"bootstrap_nodes\" / \"nodes\" in the imported file")
        if (nodes.length() == 0) throw IllegalArgumentException("no nodes in the imported file")
        val idx = selectedNode.coerceIn(0, nodes.length() - 1)
        val nodesJson = JSONObject().put("nodes", nodes).toString()
        // final_tag names the selected node by its index. For example, selectedNode 2 gives
        // node-2.
        val opts = JSONObject().put("socks_port", 1080).put("final_tag", "node-$idx")
            .put("split", SplitConfig.toOpts(this))
        if (AppSettings.lopuxInternetOn(this)) {
            // When the helper cannot start, alt_tls is left out and the tunnel is built without
            // it.
            startIpvxInternet()?.let { opts.put("alt_tls", it) }
        }
        // Diagnostics: what this build was asked for.
        runCatching { File(filesDir, "build_opts.json").writeText(opts.toString()) }
        runCatching { File(filesDir, "chosen_node.txt").writeText(nodes.optJSONObject(idx)?.optString("id") ?: "") }
        nodes.optJSONObject(idx)?.let {
            log("Pinned node-$idx = ${it.optString("id")} @ ${it.optString("addr")}:${it.optInt("port")}")
        }
        return Ipvxcore.buildSingBoxConfig(nodesJson, opts.toString())
    }

    // Start the IPvX Internet helper; its answer goes into the build options,
    // or null when it could not start.
    private fun startIpvxInternet(): JSONObject? {
        // Uses the same socks port, 1080, as the build options in buildSingBoxConfig.
        val opts = JSONObject().put("state_dir", filesDir.absolutePath).put("socks_port", 1080)
            .put("zone_list_version", zoneListVersion())
        return try {
            val res = JSONObject(Ipvxcore.startIpvxInternet(opts.toString()))
            log(
                if (res.optBoolean("trusted")) "IPvX Internet: on — ipvx sites get an ordinary padlock"
                else "IPvX Internet: on — ipvx sites open with a certificate warning per site (the key is checked either way)",
            )
            res.optJSONArray("notes")?.let { notes ->
                for (i in 0 until notes.length()) log(notes.optString(i))
            }
            res
        } catch (e: Exception) {
            log("IPvX Internet could not start (${e.message}) — ipvx names will not open this session")
            null
        }
    }

    private fun zoneListVersion(): Long {
        // Returns 0 when there is no bundle or the bundle carries no zone_list_version.
        val js = bundleJson().takeIf { it.isNotBlank() } ?: return 0L
        return runCatching { JSONObject(js).optLong("zone_list_version", 0L) }.getOrDefault(0L)
    }

    // Pass on whatever the IPvX Internet helper logged since the last call.
    private fun drainIpvxLog() {
        val lines = runCatching { Ipvxcore.ipvxInternetLog() }.getOrDefault("")
        if (lines.isNotBlank()) {
            for (line in lines.trim().lines()) log(line)
        }
    }

    // ---- read state ---------------------------------------------------------

    // Which held bundle to use: "live", "oob", or "" for none.
    private fun bundleSource(): String {
        val pub = creds()?.optString("pub") ?: ""
        // Without an enrollment pub key the spare cannot be judged, so only the live file's
        // existence counts.
        if (pub.isBlank()) return if (bundleFile.exists()) "live" else ""
        val live = runCatching { bundleFile.readText() }.getOrDefault("")
        val oob = runCatching { oobFile.readText() }.getOrDefault("")
        if (live.isBlank() && oob.isBlank()) return ""
        // If the core call throws, this falls back to the live bundle, or to none when only the
        // out-of-band spare is held.
        return runCatching {
            Ipvxcore.chooseBundle(
                live, oob, pub, "", creds()?.optString("id") ?: "",
                System.currentTimeMillis() / 1000, effectiveFloorEpoch(),
            )
        }.getOrDefault(if (live.isNotBlank()) "live" else "")
    }

    private fun bundleJson(): String = when (bundleSource()) {
        "live" -> runCatching { bundleFile.readText() }.getOrDefault("")
        "oob" -> runCatching { oobFile.readText() }.getOrDefault("")
        else -> ""
    }

    // Nodes of the chosen bundle, else of the imported config (bootstrap_nodes,
    // nodes, or an inline bundle).
    private fun parseNodes(): JSONArray? {
        // A bundle with an empty or missing nodes array falls through to the config. Within the
        // config, bootstrap_nodes wins over nodes, which wins over bundle.nodes.
        bundleJson().takeIf { it.isNotBlank() }?.let { js ->
            runCatching { JSONObject(js).optJSONArray("nodes") }.getOrNull()
                ?.takeIf { it.length() > 0 }
                ?.let { return it }
        }
        if (!configFile.exists()) return null
        val root = runCatching { JSONObject(configFile.readText()) }.getOrNull() ?: return null
        return root.optJSONArray("bootstrap_nodes")
            ?: root.optJSONArray("nodes")
            ?: root.optJSONObject("bundle")?.optJSONArray("nodes")
    }

    private fun activeNodeId(): String? {
        if (!isConnected()) return null
        return runCatching { activeNodeFile.readText().trim() }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    /**
     * Counts as connected when status.txt reads exactly "Connected" after trimming, or when the
     * service flag is set.
     */
    private fun isConnected(): Boolean =
        runCatching { File(filesDir, "status.txt").readText().trim() }.getOrDefault("") == "Connected" ||
            IpvxVpnService.running

    /**
     * Example: an active paid node renders as "● id", then an indented line "PAID · addr:port",
     * followed by " · country" when a country is set.
     */
    private fun nodeLabel(n: JSONObject, active: Boolean, tier: String): String {
        val id = n.optString("id", "node")
        val label = when (tier) {
            "paid" -> "PAID"
            "free" -> "FREE"
            else -> transportTag(n.optString("transport", "vless-reality"))
        }
        val addr = n.optString("addr", "?")
        val port = n.optLong("port", 0L)
        val country = n.optString("country", "").takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""
        val mark = if (active) "● " else "○ "
        return "$mark$id\n    $label · $addr:$port$country"
    }

    private fun bundleNodeTiers(): Map<String, String> {
        val js = bundleJson().takeIf { it.isNotBlank() } ?: return emptyMap()
        val obj = runCatching { JSONObject(js).optJSONObject("node_tiers") }.getOrNull() ?: return emptyMap()
        return obj.keys().asSequence().associateWith { obj.optString(it) }
    }

    private fun transportTag(t: String): String = when (t) {
        "anytls" -> "AT"
        "vless-grpc" -> "GRPC"
        "vless-reality" -> "RE"
        "trojan" -> "TR"
        "ss-shadowtls" -> "SS"
        "vless-ws" -> "WS"
        else -> t
    }

    private fun refreshBundle() {
        if (fetching) return
        fetching = true
        Thread({
            val outcome = BundleRefresh.refreshNow(this)
            runOnUiThread {
                fetching = false
                when (outcome) {
                    is BundleRefresh.Outcome.Fetched -> {
                        // outcome.nodes is the fetched node count, so a shorter list resets the
                        // selection.
                        if (selectedNode >= outcome.nodes) selectedNode = 0
                        bundleSeenAt = runCatching { bundleFile.lastModified() }.getOrDefault(0L)
                        renderState()
                        log("Fetched live bundle: ${outcome.nodes} node(s)")
                    }
                    is BundleRefresh.Outcome.Failed ->
                        log("Bundle refresh failed (${outcome.message}); using imported nodes")
                    is BundleRefresh.Outcome.Displaced -> {
                        // The device is marked displaced before it disconnects. renderState then
                        // shows the displaced banner with the limit.
                        log("This device was disconnected (limit ${outcome.limit})")
                        DisplacedState.mark(this, outcome.limit)
                        disconnect()
                        renderState()
                    }
                    BundleRefresh.Outcome.Skipped -> {}
                }
            }
        }, "ipvx-fetch").start()
    }

    private fun effectiveFloorEpoch(): Long = BundleRefresh.effectiveFloorEpoch(this)

    private fun ratchetEpoch(bundleJson: String) {
        BundleRefresh.ratchetEpoch(this, bundleJson)
    }

    private fun creds(): JSONObject? = BundleRefresh.creds(this)

    private fun refresh() {
        val status = runCatching { File(filesDir, "status.txt").readText() }.getOrDefault("")
        if (status.isNotBlank() && status != lastStatus) {
            // A bundle fetch is triggered only by the change into Connected, not by every rewrite
            // of status.txt. The comparison uses the untrimmed text, so a whitespace-only change
            // is logged again.
            val became = status.trim() == "Connected" && lastStatus.trim() != "Connected"
            lastStatus = status
            log(status)
            if (became) refreshBundle()
        }
        val st = status.trim()
        val errored = st.startsWith("Error") || st.startsWith("Foreground error")
        val known = isConnected() && TunnelHealth.settled(healthKind())
        // connecting clears once health is known or the service reported an error. renderState
        // then stops showing the connecting state.
        if (known || errored) connecting = false
        reportHealth()
        renderState()
    }

    private fun healthKind(): String = TunnelHealth.kind(filesDir)

    // Run a health check for a connected tunnel that has no verdict yet.
    private fun ensureChecked() {
        // healthCheckInFlight stops a second check from starting while one is running. A stored
        // verdict of any kind also prevents a new check.
        if (!isConnected() || healthCheckInFlight) return
        if (TunnelHealth.read(filesDir) != null) return
        healthCheckInFlight = true
        TunnelHealth.markChecking(filesDir)
        Thread({
            TunnelHealth.check(filesDir)
            runOnUiThread {
                healthCheckInFlight = false
                refresh()
            }
        }, "ipvx-health").start()
    }

    // Log each new settled verdict; a tunnel that stays bad past the grace
    // period gets a dialog offering a fresh config.
    private fun reportHealth() {
        if (!isConnected()) {
            reportedHealth = ""
            badSince = 0L
            return
        }
        val kind = healthKind()
        if (!TunnelHealth.settled(kind) || kind == reportedHealth) return
        reportedHealth = kind
        val verdict = TunnelHealth.read(filesDir)
        log(TunnelHealth.logLine(verdict))
        if (TunnelHealth.carrying(kind)) {
            badSince = 0L
            return
        }
        val now = System.currentTimeMillis()
        // badSince holds the time of the first bad verdict in the current run of bad ones. A
        // carrying verdict or a disconnect resets it to 0.
        if (badSince == 0L) badSince = now
        // A bad verdict inside the grace window clears reportedHealth so that the same kind is
        // judged again on the next call. Without this, the kind == reportedHealth check would
        // return early and the dialog would never appear. With RECOVERY_GRACE_MS at 120000 and
        // refresh running every WATCH_TICK_MS (2 s), a node first seen bad at time t gets its
        // dialog on the first call at t+120 s or later.
        if (now - badSince < RECOVERY_GRACE_MS) {
            reportedHealth = ""
            return
        }
        val titleRes = TunnelHealth.titleRes(kind)
        val bodyRes = TunnelHealth.bodyRes(kind)
        val (enTitle, enBody) = TunnelHealth.englishFallback(verdict)
        val title = if (titleRes != 0) getString(titleRes) else enTitle
        val body = if (bodyRes != 0) getString(bodyRes) else enBody
        if (title.isBlank() && body.isBlank()) return
        // No dialog is shown on an activity that is finishing or already destroyed.
        if (isFinishing || isDestroyed) return
        MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setMessage(body)
            .setPositiveButton(R.string.import_config) { _, _ ->
                importPicker.launch(arrayOf("application/json", "text/plain", "*/*"))
            }
            .setNegativeButton(R.string.close, null)
            .show()
    }

    private fun log(msg: String) {
        AppLog.append(this, msg)
    }

    // Show a diagnostics file a native core left behind, starting at the first
    // crash marker when there is one, then delete it.
    private fun showDiag(name: String) {
        val f = File(filesDir, name)
        if (!f.exists()) return
        val txt = runCatching { f.readText() }.getOrDefault("")
        if (txt.isNotBlank()) {
            val marks = listOf("panic:", "fatal error:", "SIGSEGV", "runtime error:")
            // When several markers are present, the earliest one wins.
            val start = marks.mapNotNull { m -> txt.indexOf(m).takeIf { it >= 0 } }.minOrNull()
            // Example: a 5000-character file with no marker logs its first 1400 characters, an
            // ellipsis line, then its last 1400. With a marker, 2500 characters are logged
            // starting at the marker.
            val shown = when {
                start != null -> txt.substring(start).take(2500)
                txt.length <= 3000 -> txt
                else -> txt.take(1400) + "\n…\n" + txt.takeLast(1400)
            }
            log("── $name ──\n$shown")
        }
        // The file is deleted even when it is blank or unreadable, so each file is shown at most
        // once.
        f.delete()
    }

    companion object {
        // Governance signing key; none is embedded.
        const val GOVERNANCE_PUBKEY = ""
        const val ACTION_IMPORT_FILE = "local.ipvx.android.IMPORT_FILE"
        private const val STATUS_POLL_MS = 500L
        private const val STATUS_POLL_MAX = 60   // × STATUS_POLL_MS = 30s to a KNOWN tunnel, then fail open
        private const val BLINK_PERIOD_MS = 250L
        private const val BLINK_MIN_MS = 1000L   // connecting→connected must play for at least this
        private const val BLINK_DIM_ALPHA = 0.35f
        // Pause after the old tunnel is down before the new one starts.
        private const val RECONNECT_SETTLE_MS = 3000L
        private const val WATCH_TICK_MS = 2000L   // status.txt reflects the running tunnel
        private const val SCREEN_TICK_MS = 5000L  // bundle / IPvX Internet log freshness
    }
}
