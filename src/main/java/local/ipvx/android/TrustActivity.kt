/*
 * Shows the state of a locally created HTTPS root certificate and lets the user create it, export
 * it, confirm that it is installed, or remove it. render clears the screen and rebuilds it from
 * the JSON returned by Ipvxcore.trustStatus. It then shows the consent branch when no root exists,
 * or the certificate branch when one does. Each action button calls one Ipvxcore function with the
 * app's files directory, sets RESULT_OK on success, shows a toast on failure, and then calls
 * render again so the screen follows the new native state.
 */
package local.ipvx.android

import android.graphics.Typeface
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import io.nekohasekai.ipvxcore.Ipvxcore
import org.json.JSONArray
import org.json.JSONObject

/**
 * The device-trust screen. The native layer decides WHETHER / HOW the local HTTPS root
 * gets trusted and returns the whole flow; this Activity renders those branches and only
 * reports a change back through its activity result.
 *
 * The toggle never touches the OS — it only creates the root, and the OS trust is
 * consented to here and reported back via [Ipvxcore.trustConfirmInstalled].
 */
class TrustActivity : BaseActivity() {

    /**
     * Container for all generated content. It is assigned in onCreate, so render must not run
     * before onCreate.
     */
    private lateinit var root: LinearLayout

    /**
     * Registered as a property initializer, so registration happens while the activity is
     * constructed, as the Activity Result API requires. A null uri means the user cancelled the
     * document picker, so nothing is written.
     */
    private val certSaver =
        registerForActivityResult(ActivityResultContracts.CreateDocument(CERT_MIME)) { uri ->
            if (uri == null) return@registerForActivityResult
            try {
                // The PEM is read from native code when the user picks a file, not when the save
                // button is pressed.
                val pem = Ipvxcore.trustRootPEM(filesDir.absolutePath)
                // use closes the output stream even if the write throws. The exception then
                // reaches the catch and shows the failure toast.
                contentResolver.openOutputStream(uri)?.use {
                    it.write(pem.toByteArray(Charsets.UTF_8))
                }
                toast(getString(R.string.trust_saved))
            } catch (e: Exception) {
                toast(getString(R.string.trust_save_failed, e.message ?: ""))
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.settings_certificate)
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(20), dp(20), dp(20))
        }
        // root sits inside a ScrollView so that long guide text can scroll. The ScrollView has
        // only this one child.
        setContentView(ScrollView(this).apply { layoutParams = ViewGroup.LayoutParams(MATCH, MATCH); addView(root) })
        render()
    }

    private fun render() {
        // Clearing first lets every action call render again without stacking duplicate views.
        root.removeAllViews()
        val state = try {
            JSONObject(Ipvxcore.trustStatus(filesDir.absolutePath))
        } catch (e: Exception) { // report inline and render no branch
            root.addView(body(getString(R.string.trust_state_unreadable, e.message ?: "")))
            return
        }
        root.addView(header(headline(state)))
        strings(state.optJSONArray("notes")).forEach { root.addView(body(it)) }

        if (!state.optBoolean("offered")) return // not offered: nothing more to show

        // An offered state with no root shows consent and a create button. Once a root exists, the
        // fingerprint, guide and removal controls appear instead.
        if (!state.optBoolean("exists")) renderConsent() else renderCertificate(state)
    }

    private fun renderConsent() {
        val consent = try {
            JSONObject(Ipvxcore.trustConsent())
        } catch (e: Exception) { // report inline and render no branch
            root.addView(body(getString(R.string.trust_explanation_failed, e.message ?: "")))
            return
        }
        strings(consent.optJSONArray("consent")).forEach { root.addView(body(it)) }
        root.addView(hint(consent.optString("decline")))
        root.addView(hint(consent.optString("removal")))
        root.addView(button(getString(R.string.trust_create)) {
            // render runs after both success and failure, so the screen always shows the state
            // re-read from native code.
            runCatching { Ipvxcore.trustCreate(filesDir.absolutePath) }
                .onSuccess { changed() }.onFailure { toast(getString(R.string.trust_create_failed, it.message ?: "")) }
            render()
        })
    }

    private fun renderCertificate(state: JSONObject) {
        val fingerprint = state.optString("fingerprint")
        root.addView(sectionHeader(getString(R.string.trust_fingerprint_header)))
        root.addView(mono(fingerprint))

        val guide = try {
            JSONObject(Ipvxcore.trustGuide(PLATFORM, fingerprint))
        } catch (e: Exception) { // report inline and continue with an empty guide
            root.addView(body(getString(R.string.trust_instructions_failed, e.message ?: "")))
            JSONObject()
        }
        root.addView(sectionHeader(getString(R.string.trust_before)))
        strings(guide.optJSONArray("limits")).forEach { root.addView(body(it)) }
        root.addView(sectionHeader(getString(R.string.trust_install)))
        root.addView(button(getString(R.string.trust_save)) { certSaver.launch(CERT_FILENAME) })
        // The list is 1-based, and strings has already dropped blank entries, so the numbers stay
        // consecutive. For example, ["a", "", "b"] gives "1. a" and "2. b".
        strings(guide.optJSONArray("steps")).forEachIndexed { i, s -> root.addView(body("${i + 1}. $s")) }

        // The confirm button appears only while the status reports the root as not installed.
        // After a successful confirm, the re-render hides it.
        if (!state.optBoolean("installed")) {
            guide.optString("confirm").takeIf { it.isNotBlank() }?.let { root.addView(hint(it)) }
            // Record that the user installed the certificate through the Settings steps.
            root.addView(button(getString(R.string.trust_installed)) {
                runCatching { Ipvxcore.trustConfirmInstalled(filesDir.absolutePath) }
                    .onSuccess { changed() }.onFailure { toast(getString(R.string.trust_record_failed, it.message ?: "")) }
                render()
            })
        }

        root.addView(sectionHeader(getString(R.string.trust_remove_header)))
        strings(guide.optJSONArray("removal")).forEach { root.addView(body(it)) }
        root.addView(button(getString(R.string.trust_remove)) {
            runCatching { Ipvxcore.trustRemove(filesDir.absolutePath) }
                .onSuccess { changed() }.onFailure { toast(getString(R.string.trust_remove_failed, it.message ?: "")) }
            render()
        })
        guide.optString("fallback").takeIf { it.isNotBlank() }?.let { root.addView(hint(it)) }
    }

    /**
     * The order of checks sets precedence. offered=false wins over everything else, and active
     * wins over exists. So offered, active and exists all true gives headline_on. optBoolean reads
     * a missing key as false, so an empty object gives headline_not_offered.
     */
    private fun headline(s: JSONObject): String = when {
        !s.optBoolean("offered") -> getString(R.string.headline_not_offered)
        s.optBoolean("active") -> getString(R.string.headline_on)
        s.optBoolean("exists") -> getString(R.string.headline_created)
        else -> getString(R.string.headline_off)
    }

    /**
     * Sets only the result for the caller. The activity stays open so the user can go on.
     */
    private fun changed() = setResult(RESULT_OK)

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    // ---- view helpers -------------------------------------------------------

    private fun header(t: String) = TextView(this).apply {
        text = t; textSize = 20f; setTypeface(typeface, Typeface.BOLD); setPadding(0, 0, 0, dp(8))
    }

    private fun sectionHeader(t: String) = TextView(this).apply {
        text = t; textSize = 16f; setTypeface(typeface, Typeface.BOLD); setPadding(0, dp(20), 0, dp(6))
    }

    private fun body(t: String) = TextView(this).apply { text = t; textSize = 14f; setPadding(0, dp(4), 0, dp(4)) }

    private fun hint(t: String) =
        TextView(this).apply { text = t; textSize = 12f; alpha = 0.7f; setPadding(0, dp(4), 0, dp(8)) }

    private fun mono(t: String) = TextView(this).apply {
        text = t; textSize = 13f; typeface = Typeface.MONOSPACE; setTextIsSelectable(true)
        setPadding(0, dp(4), 0, dp(4))
    }

    private fun button(label: String, onClick: () -> Unit) = Button(this).apply {
        text = label; setOnClickListener { onClick() }
    }

    /**
     * A null array gives an empty list. optString turns non-string elements into text, and blank
     * entries are dropped, so callers never render empty lines.
     */
    private fun strings(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        val out = mutableListOf<String>()
        for (i in 0 until arr.length()) arr.optString(i).takeIf { it.isNotBlank() }?.let { out.add(it) }
        return out
    }

    /**
     * Scales by screen density and truncates. For example, 20 at density 2.625 gives 52.5, which
     * becomes 52.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private companion object {
        // Used for the ScrollView's width and height so that it fills the window.
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        const val PLATFORM = "android"
        const val CERT_FILENAME = "ipvx-root.crt"
        const val CERT_MIME = "application/x-x509-ca-cert" // Android's CA-import MIME type
    }
}
