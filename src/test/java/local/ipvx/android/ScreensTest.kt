/*
 * Exercises, under Robolectric, the menu, the language and theme pickers, and the trust, settings,
 * FAQ, about and system log screens. Views are found by what they show: texts flattens a view tree
 * into its TextView strings, and tap clicks the first clickable view whose subtree shows a label,
 * so labels come from string resources. pick clicks a row in the latest AlertDialog list. saveTo
 * answers a pending CREATE_DOCUMENT request with a file in the cache directory, and the screen
 * then writes its output into that file.
 */
package local.ipvx.android

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import org.robolectric.RuntimeEnvironment
import io.nekohasekai.ipvxcore.Ipvxcore
import java.io.File
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The screens other than the main one. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Walks the tree depth-first in child order; views that are not text contribute nothing.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())

    /** Clicks the first clickable view that shows [label]. */
    private fun tap(root: View, label: String) {
        // Tests a view before its children, so an outer clickable row wins over a clickable child
        // that shows the same label; the !! fails the test when no view matches.
        fun find(v: View): View? = if (v.hasOnClickListeners() && label in texts(v)) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // performClick returns true only when a listener actually ran.
        assertTrue(label, find(root)!!.performClick())
    }

    private fun pick(index: Int) {
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Goes through the list's item-click path, as a real tap would, using the adapter's view
        // for that row; index 1 is the second entry.
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
    }

    /** Hands a file back as the picked document of a CreateDocument request. */
    private fun saveTo(a: Activity, name: String): File {
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, req.intent.action)
        val out = File(app.cacheDir, name)
        // Uri.fromFile gives a file: URI, which the activity opens for writing, so the returned
        // file holds whatever the activity saved.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
        return out
    }

    @Test
    fun menuShowsProfileAndOpensScreens() {
        File(app.filesDir, "config.json").writeText("""{"identity_id":"acct-1"}""")
        // 2030-03-17 12:00 UTC (the 18th east of UTC+12)
        File(app.filesDir, "bundle.json").writeText("""{"entitlements":{"tier":"paid","paid_until":1899979200}}""")
        val a = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        val root = a.window.decorView
        // The paid tier in bundle.json is shown as Premium.
        assertTrue(texts(root).containsAll(listOf("Account: acct-1", "Plan: Premium")))
        // The regex accepts either day because the date is formatted in the device's time zone.
        assertTrue(texts(root).any { it.matches(Regex("Paid until 3/1[78]/30")) })

        a.findViewById<View>(R.id.extendButton).performClick()
        // Extend opens the portal with the account id from config.json appended.
        assertEquals("https://portal.ipvx.example?identity_id=acct-1", shadowOf(a).nextStartedActivity.dataString)
        val sections = a.findViewById<LinearLayout>(R.id.sections)
        // Each of these menu rows must start its own screen; the Theme row opens a dialog instead.
        for ((label, screen) in listOf(R.string.menu_settings to SettingsActivity::class, R.string.menu_lopux_internet to TrustActivity::class,
            R.string.menu_faq to FaqActivity::class, R.string.menu_about to AboutActivity::class, R.string.menu_system_log to SystemLogActivity::class)) {
            tap(sections, a.getString(label))
            assertEquals(screen.java.name, shadowOf(a).nextStartedActivity.component?.className)
        }
        tap(sections, a.getString(R.string.menu_theme))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        a.findViewById<View>(R.id.exitButton).performClick()
        // Exit hands RESULT_LOGOUT back to the caller and finishes the menu.
        assertEquals(MenuActivity.RESULT_LOGOUT, shadowOf(a).resultCode)
        assertTrue(a.isFinishing)
    }

    @Test
    fun languageAndThemePickersApply() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        try {
            a.findViewById<View>(R.id.languageButton).performClick()
            // Row 1 of the language list sets German, as the locale tag asserted next shows.
            pick(1)
            assertEquals("de", AppCompatDelegate.getApplicationLocales().toLanguageTags())
            // Below Android 13 AppCompat keeps the pick itself, as its holder service opts in.
            val holder = ComponentName(app, "androidx.appcompat.app.AppLocalesMetadataHolderService")
            val flags = PackageManager.GET_META_DATA or PackageManager.MATCH_DISABLED_COMPONENTS
            // MATCH_DISABLED_COMPONENTS lets the lookup find the holder service even when it is
            // declared disabled.
            assertTrue(app.packageManager.getServiceInfo(holder, flags).metaData.getBoolean("autoStoreLocales"))
        } finally {
            // Resets the application locales so later tests run in the default language.
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
        }
        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        tap(menu.findViewById(R.id.sections), menu.getString(R.string.menu_theme))
        // Row 1 of the theme list is dark: it is stored in AppSettings and applied as night mode
        // yes.
        pick(1)
        assertEquals(AppSettings.THEME_DARK, AppSettings.themeMode(app))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun trustScreenCreatesSavesConfirmsAndRemoves() {
        val a = Robolectric.buildActivity(TrustActivity::class.java).setup().get()
        val root = a.window.decorView
        // The first consent line comes from Ipvxcore itself, so the screen must show that text
        // verbatim.
        val consent = JSONObject(Ipvxcore.trustConsent()).getJSONArray("consent").getString(0)
        assertTrue(texts(root).containsAll(listOf(a.getString(R.string.headline_off), consent)))

        tap(root, a.getString(R.string.trust_create))
        // Creating the root already sets RESULT_OK for the caller.
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        tap(root, a.getString(R.string.trust_save))
        val pem = saveTo(a, "root.crt")
        assertEquals(a.getString(R.string.trust_saved), ShadowToast.getTextOfLatestToast())
        // Parses the saved PEM as X.509; basicConstraints is -1 for a certificate that is not a
        // CA, so a value of at least 0 proves a CA certificate.
        val cert = pem.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) } as X509Certificate
        assertTrue(cert.basicConstraints >= 0)
        // The uppercase hex SHA-256 of the DER encoding, colon-separated; the screen must show it
        // on its own line and at the end of step 5.
        val fp = MessageDigest.getInstance("SHA-256").digest(cert.encoded).joinToString(":") { "%02X".format(it) }
        val shown = texts(root)
        assertTrue(shown.containsAll(listOf(a.getString(R.string.headline_created), fp)))
        assertTrue(shown.any { it.startsWith("5. ") && it.endsWith("$fp.") })

        // Confirming installation switches the headline to on and hides the installed button;
        // removing the root returns to the off state and offers create again.
        tap(root, a.getString(R.string.trust_installed))
        assertTrue(a.getString(R.string.headline_on) in texts(root))
        assertFalse(a.getString(R.string.trust_installed) in texts(root))
        tap(root, a.getString(R.string.trust_remove))
        assertTrue(texts(root).containsAll(listOf(a.getString(R.string.headline_off), a.getString(R.string.trust_create))))
    }

    @Test
    fun settingsExportsTheBundle() {
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val items = a.findViewById<View>(R.id.items)
        tap(items, a.getString(R.string.settings_export))
        // Without bundle.json, export shows only a toast and starts no document picker.
        assertEquals(a.getString(R.string.export_no_bundle), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(a).nextStartedActivity)

        val bundle = """{"nodes":[],"sig":"abc"}"""
        File(a.filesDir, "bundle.json").writeText(bundle)
        tap(items, a.getString(R.string.settings_export))
        // The exported file holds the bundle text unchanged.
        assertEquals(bundle, saveTo(a, "export.json").readText())
        assertEquals(a.getString(R.string.export_done), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun faqRowsExpandAndCollapse() {
        val list = Robolectric.buildActivity(FaqActivity::class.java).setup().get().findViewById<ViewGroup>(R.id.faqList)
        // The FAQ list holds nine rows. Each answer starts hidden, and a click on its question row
        // toggles it.
        assertEquals(9, list.childCount)
        for (i in 0 until 9) {
            val row = list.getChildAt(i)
            val answer = row.findViewById<View>(R.id.answer)
            assertEquals(View.GONE, answer.visibility)
            row.findViewById<View>(R.id.questionRow).performClick()
            assertEquals(View.VISIBLE, answer.visibility)
            row.findViewById<View>(R.id.questionRow).performClick()
            assertEquals(View.GONE, answer.visibility)
        }
    }

    @Test
    fun aboutShowsLogoAndVersions() {
        val a = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        assertEquals("Version 0.13.0", a.findViewById<TextView>(R.id.versionText).text)
        // The core version is read live from Ipvxcore, so it is not hard-coded here.
        assertEquals("Core ${Ipvxcore.version()}", a.findViewById<TextView>(R.id.coreText).text)
        // The logo is loaded into a WebView as inline data that contains an SVG.
        assertTrue(shadowOf(a.findViewById<WebView>(R.id.logoAnim)).lastLoadDataWithBaseURL.data.contains("<svg"))
    }

    @Test
    fun systemLogShowsRefreshesAndClears() {
        // The screen shows what is logged when it is created and shows new entries only after a
        // refresh; clearing empties both the view and the stored log.
        AppLog.append(app, "first line")
        val a = Robolectric.buildActivity(SystemLogActivity::class.java).setup().get()
        val text = a.findViewById<TextView>(R.id.logText)
        assertTrue(text.text.contains("first line"))
        AppLog.append(app, "second line")
        a.findViewById<View>(R.id.refreshButton).performClick()
        assertTrue(text.text.contains("second line"))
        a.findViewById<View>(R.id.clearButton).performClick()
        assertEquals(a.getString(R.string.log_empty), text.text.toString())
        assertEquals("", AppLog.read(app))
    }
}
