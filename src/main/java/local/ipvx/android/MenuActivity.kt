/*
 * Shows the menu screen. onCreate fills the profile block from config.json and bundle.json in
 * filesDir, then appends one tappable row per destination in call order. Missing or unparsable
 * files fall back to a dash or "unknown" text rather than failing. The exit button hands
 * RESULT_LOGOUT back to the launching activity, and every close path goes through finish, which
 * adds the fade-out.
 */
package local.ipvx.android

import android.content.Intent
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject
import java.io.File
import java.util.Date

/**
 * Menu screen: a profile block read from the cached config and bundle,
 * plus entries that open the app's other screens.
 */
class MenuActivity : BaseActivity() {

    /**
     * Getters resolve filesDir on each access, after the Context is attached, rather than during
     * construction.
     */
    private val configFile get() = File(filesDir, "config.json")
    private val bundleFile get() = File(filesDir, "bundle.json")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)

        // Start the close icon's animation when its drawable is animatable.
        findViewById<ImageButton>(R.id.closeButton).apply {
            (drawable as? Animatable)?.start()
            setOnClickListener { finish() }
        }

        bindProfile()

        val sections = findViewById<LinearLayout>(R.id.sections)
        addItem(sections, getString(R.string.menu_settings)) {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        // The theme picker opens over this screen instead of starting another activity.
        addItem(sections, getString(R.string.menu_theme)) { Pickers.showTheme(this) }
        addItem(sections, getString(R.string.menu_lopux_internet)) {
            startActivity(Intent(this, TrustActivity::class.java))
        }
        addItem(sections, getString(R.string.menu_faq)) {
            startActivity(Intent(this, FaqActivity::class.java))
        }
        addItem(sections, getString(R.string.menu_about)) {
            startActivity(Intent(this, AboutActivity::class.java))
        }
        addItem(sections, getString(R.string.menu_system_log)) {
            startActivity(Intent(this, SystemLogActivity::class.java))
        }

        // Opens the account portal in a browser.
        findViewById<View>(R.id.extendButton).setOnClickListener { openPortal() }
        // Report a logout to the caller.
        findViewById<View>(R.id.exitButton).setOnClickListener {
            // The result must be set before finish so the caller receives it.
            setResult(RESULT_LOGOUT)
            finish()
        }
    }

    override fun finish() {
        // overridePendingTransition must follow super.finish to replace this exit's animation.
        super.finish()
        // Fade out when the menu closes.
        overridePendingTransition(0, android.R.anim.fade_out)
    }

    private fun bindProfile() {
        // A failed read or parse yields null, orEmpty turns that into an empty string, and ifBlank
        // then shows an em dash.
        val identity = runCatching { JSONObject(configFile.readText()) }
            .getOrNull()?.optString("identity_id").orEmpty()
        findViewById<TextView>(R.id.accountText)
            .text = getString(R.string.account_id, identity.ifBlank { "\u2014" })

        val ent = runCatching { JSONObject(bundleFile.readText()) }
            .getOrNull()?.optJSONObject("entitlements")
        // A null entitlements object or a missing tier gives null or an empty string, both landing
        // in the unknown branch.
        findViewById<TextView>(R.id.planText).text = when (ent?.optString("tier")) {
            "paid" -> getString(R.string.plan_premium)
            "free" -> getString(R.string.plan_free)
            else -> getString(R.string.plan_unknown)
        }
        // Epoch seconds.
        val paidUntil = ent?.optLong("paid_until", 0L) ?: 0L
        // Seconds become milliseconds for Date, e.g. 1500 becomes 1500000; zero, negative or
        // non-numeric values (optLong falls back to 0) show the unknown text.
        findViewById<TextView>(R.id.expiryText).text = if (paidUntil > 0) {
            getString(
                R.string.expiry_until,
                DateFormat.getDateFormat(this)
                    .format(Date(paidUntil * 1000))
            )
        } else getString(R.string.expiry_unknown)
    }

    private fun addItem(parent: LinearLayout, label: String, onClick: () -> Unit) {
        val row = LayoutInflater.from(this)
            .inflate(R.layout.row_menu_item, parent, false)
        row.findViewById<TextView>(R.id.itemLabel).text = label
        row.setOnClickListener { onClick() }
        parent.addView(row)
    }

    private fun openPortal() {
        // startActivity throws when no app handles the link; the toast then shows the address so
        // it stays visible.
        val url = Portal.url(filesDir)
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure { Toast.makeText(this, url, Toast.LENGTH_LONG).show() }
    }

    companion object {
        /**
         * Differs from RESULT_OK (-1) and RESULT_CANCELED (0), letting the caller tell a logout
         * from an ordinary close.
         */
        const val RESULT_LOGOUT = 10
    }
}
