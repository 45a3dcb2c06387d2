/*
 * Builds the split tunnel editor entirely in code inside a ScrollView and fills it from
 * SplitConfig. Two mode switches choose include or exclude for sites and for apps, and each switch
 * label follows its checked state. One checkbox is created per launchable app and kept by package
 * name, so that Save can collect the checked packages, pass every field to SplitConfig.save and
 * return RESULT_OK. Leaving with Back saves nothing and returns no OK result.
 */
package local.ipvx.android

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

/**
 * Split tunnel editor — what the VPN routes versus bypasses.
 */
class SplitActivity : BaseActivity() {

    private lateinit var enable: Switch
    private lateinit var appsMode: Switch
    private lateinit var sitesMode: Switch
    private lateinit var sitesEdit: EditText
    /**
     * Maps package name to checkbox. The insertion order follows launchableApps' label sort, and
     * persist reads the checked keys from this map.
     */
    private val appChecks = LinkedHashMap<String, CheckBox>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Split tunnel"

        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Padding is in pixels from dp. For example, at density 2.0 each side gets 40 px.
            setPadding(dp(20), dp(20), dp(20), dp(20))
        }
        setContentView(ScrollView(this).apply {
            layoutParams = ViewGroup.LayoutParams(MATCH, MATCH)
            addView(box)
        })

        enable = Switch(this).apply {
            text = "Enable split tunnel"
            textSize = 16f
            // Inside apply, this is the Switch, so the activity has to be named explicitly for
            // SplitConfig.
            isChecked = SplitConfig.enabled(this@SplitActivity)
        }
        box.addView(enable)
        box.addView(hint("Off = everything goes through the VPN. On = only what the filters below say."))

        box.addView(header("Sites — domains / IPs"))
        sitesMode = modeSwitch(SplitConfig.sitesInclude(this))
        box.addView(sitesMode)
        sitesEdit = EditText(this).apply {
            hint = "one domain or IP/CIDR per line, e.g.\nstepik.org\n10.0.0.0/8"
            // persist hands the field's raw text to SplitConfig.save unchanged, so any line
            // splitting or validation happens there.
            setText(SplitConfig.sitesText(this@SplitActivity))
            isSingleLine = false
            minLines = 3
            gravity = Gravity.TOP
        }
        box.addView(sitesEdit)

        box.addView(header("Apps"))
        appsMode = modeSwitch(SplitConfig.appsInclude(this))
        box.addView(appsMode)
        val selected = SplitConfig.apps(this)
        val apps = launchableApps()
        // When no apps are found, the hint is shown and the checkbox loop below runs zero times.
        if (apps.isEmpty()) box.addView(hint("no apps found"))
        for (app in apps) {
            val cb = CheckBox(this).apply {
                text = app.label
                isChecked = selected.contains(app.pkg)
            }
            appChecks[app.pkg] = cb
            box.addView(cb)
        }

        box.addView(Button(this).apply {
            text = "Save"
            setOnClickListener {
                // Saves before setting the result and finishing, so the settings screen redraws
                // from data that is already stored.
                persist()
                setResult(RESULT_OK)
                finish()
            }
        })
    }

    private fun persist() {
        SplitConfig.save(
            this,
            enabled = enable.isChecked,
            appsInclude = appsMode.isChecked,
            apps = appChecks.filterValues { it.isChecked }.keys.toSet(),
            sitesInclude = sitesMode.isChecked,
            sitesText = sitesEdit.text.toString(),
        )
    }

    /**
     * Checked means include. The change listener keeps the label describing whichever mode is
     * currently selected.
     */
    private fun modeSwitch(include: Boolean): Switch =
        Switch(this).apply {
            isChecked = include
            text = modeLabel(include)
            setOnCheckedChangeListener { _, on -> text = modeLabel(on) }
        }

    private fun modeLabel(include: Boolean) =
        if (include) "Include: only the selected go through the VPN"
        else "Exclude: all go through the VPN except the selected"

    private fun header(t: String) = TextView(this).apply {
        text = t
        textSize = 16f
        setPadding(0, dp(24), 0, dp(6))
    }

    private fun hint(t: String) = TextView(this).apply {
        text = t
        textSize = 12f
        setPadding(0, dp(2), 0, dp(8))
        alpha = 0.7f
    }

    private data class AppInfo(val pkg: String, val label: String)

    /** Launchable apps only — the picker is for choosing which *apps* to route,
     *  which are the things with an icon in the launcher. */
    private fun launchableApps(): List<AppInfo> {
        val pm = packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        /**
         * queryIntentActivities returns one entry per launcher activity, so distinct merges apps
         * that have several. This app's own package is removed, a failed label lookup falls back
         * to the package name, and sorting on the lowercased label puts "bank" before "Camera".
         */
        return pm.queryIntentActivities(intent, 0)
            .mapNotNull { it.activityInfo?.packageName }
            .distinct()
            .filter { it != packageName }
            .map { pkg ->
                val label = runCatching {
                    pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
                }.getOrDefault(pkg)
                AppInfo(pkg, label)
            }
            .sortedBy { it.label.lowercase() }
    }

    /**
     * The result is truncated toward zero. For example, dp(6) at density 1.5 gives 9, and dp(2) at
     * density 0.75 gives 1.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    private companion object {
        // Used as both the width and the height of the ScrollView.
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    }
}
