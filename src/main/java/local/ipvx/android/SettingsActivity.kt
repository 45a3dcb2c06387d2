/*
 * Builds the settings screen as a list of tappable rows and sends each tap to a picker, a child
 * editor or a system document chooser. render clears and rebuilds the whole list, so it runs on
 * create and again whenever the split or certificate editor returns, which lets the row summaries
 * show the new state. The bundle file in filesDir is read in three places: to decide whether the
 * split row appears, to check before exporting, and as the exported content. Both import rows pass
 * the chosen URI to MainActivity and then close this screen.
 */
package local.ipvx.android

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import android.content.Intent
import io.nekohasekai.ipvxcore.Ipvxcore
import java.io.File
import org.json.JSONObject

/**
 * App-wide settings — the interface language, the Split tunnel tool,
 * the certificate, and exporting or importing the bundle and config.
 */
class SettingsActivity : BaseActivity() {

    /**
     * Runs whenever the split editor closes. The revision is bumped only when the editor returns
     * RESULT_OK, but the list is redrawn even when the editor is cancelled.
     */
    private val splitEditor = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) AppSettings.bumpRevision(this)
        render()
    }
    /**
     * Follows the same rule as the split editor: a cancelled certificate editor still causes a
     * redraw but no revision bump.
     */
    private val trustEditor = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) AppSettings.bumpRevision(this)
        render()
    }
    private val importer = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@registerForActivityResult
        // MainActivity does the import. CLEAR_TOP brings an existing instance forward, and the
        // read-permission flag gives it access to the document the user picked.
        startActivity(
            Intent(this, MainActivity::class.java)
                .setAction(MainActivity.ACTION_IMPORT_FILE)
                .setData(uri)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
        // Closes settings after the hand-off, so the user lands on MainActivity.
        finish()
    }

    /** Copies the issued bundle out to a file the user picks. */
    private val bundleExporter = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
    ) { uri ->
        if (uri == null) return@registerForActivityResult
        // Reads the whole bundle into memory and writes it as bytes. An exception from the read or
        // the write goes to the failure toast with its message, or an empty string if it has none.
        try {
            contentResolver.openOutputStream(uri)?.use {
                it.write(File(filesDir, "bundle.json").readText().toByteArray())
            }
            toast(getString(R.string.export_done))
        } catch (e: Exception) {
            toast(getString(R.string.export_failed, e.message ?: ""))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        findViewById<ImageButton>(R.id.backButton).setOnClickListener { finish() }
        render()
    }

    private fun render() {
        val list = findViewById<LinearLayout>(R.id.items)
        // Clearing the list first keeps rows from doubling when render runs again after an editor
        // returns.
        list.removeAllViews()

        addItem(list,
            getString(R.string.settings_language),
            Pickers.currentLanguageName(this)) { Pickers.showLanguage(this) }

        // Split tunnel is hidden when the bundle's entitlements turn it off.
        if (splitAllowed()) {
            addItem(list,
                getString(R.string.tool_split_full),
                SplitConfig.summary(this)) {
                splitEditor.launch(Intent(this, SplitActivity::class.java))
            }
        }

        addItem(list,
            getString(R.string.settings_certificate),
            trustSummary()) { trustEditor.launch(Intent(this, TrustActivity::class.java)) }

        addItem(list,
            getString(R.string.settings_export),
            getString(R.string.settings_export_hint)) {
            val bundle = File(filesDir, "bundle.json")
            // Checks that the file exists before opening the chooser, so the user is never asked
            // for a destination when there is nothing to export. "bundle.json" is only the
            // suggested file name.
            if (!bundle.exists()) toast(getString(R.string.export_no_bundle)) else bundleExporter.launch("bundle.json")
        }

        addItem(list,
            getString(R.string.settings_import_bundle),
            getString(R.string.settings_import_bundle_hint)) {
            importer.launch(arrayOf("application/json", "text/plain", "*/*"))
        }

        addItem(list,
            getString(R.string.settings_import_config),
            getString(R.string.settings_import_config_hint)) {
            importer.launch(arrayOf("application/json", "text/plain", "*/*"))
        }
    }

    private fun addItem(parent: LinearLayout, label: String, summary: String?, onClick: () -> Unit) {
        // Inflating with attachToRoot false and then calling addView gives the row layout params
        // from the parent without attaching it twice.
        val row = LayoutInflater.from(this).inflate(R.layout.row_settings_item, parent, false)
        row.findViewById<TextView>(R.id.itemLabel).text = label
        val summaryView = row.findViewById<TextView>(R.id.itemSummary)
        // A null or blank summary, for example "  ", hides the summary line. Otherwise the line is
        // set and made visible.
        if (summary.isNullOrBlank()) summaryView.visibility = View.GONE
        else {
            summaryView.text = summary
            summaryView.visibility = View.VISIBLE
        }
        row.setOnClickListener { onClick() }
        parent.addView(row)
    }

    /** No bundle, unreadable bundle or no entitlements = feature allowed. */
    private fun splitAllowed(): Boolean {
        val file = File(filesDir, "bundle.json")
        // With no bundle the split row is shown.
        if (!file.exists()) return true
        // A parse failure or a missing entitlements object also yields true.
        val ent = runCatching {
            JSONObject(file.readText()).optJSONObject("entitlements")
        }.getOrNull() ?: return true
        // For example, {"entitlements":{"split_enabled":false}} hides the row, and
        // {"entitlements":{}} shows it.
        return ent.optBoolean("split_enabled", true)
    }

    private fun trustSummary(): String {
        // Ipvxcore is given the app's files directory, and its result is parsed as JSON. If the
        // call throws or the result is not valid JSON, the row reads as unavailable.
        val s = runCatching { JSONObject(Ipvxcore.trustStatus(filesDir.absolutePath)) }
            .getOrNull() ?: return getString(R.string.cert_unavailable)
        // The first match wins, and missing keys read as false. For example,
        // {"offered":true,"active":false,"exists":true} gives cert_created, and {} gives
        // cert_not_offered.
        return when {
            !s.optBoolean("offered") -> getString(R.string.cert_not_offered)
            s.optBoolean("active") -> getString(R.string.cert_on)
            s.optBoolean("exists") -> getString(R.string.cert_created)
            else -> getString(R.string.cert_off)
        }
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
