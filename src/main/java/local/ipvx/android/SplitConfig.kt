package local.ipvx.android

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Split-tunneling persistence. Decides which traffic goes through the VPN.
 *
 * Two axes: apps (package names) and websites (domains/hosts). Each axis
 * independently has an INCLUDE mode (route ONLY the listed ones; everything
 * else is direct) or an EXCLUDE mode (route EVERYTHING EXCEPT the listed
 * ones).
 */
object SplitConfig {
    private const val PREFS = "split"
    private const val K_ENABLED = "enabled"
    private const val K_APPS_INCLUDE = "apps_include"
    private const val K_APPS = "apps"
    private const val K_SITES_INCLUDE = "sites_include"
    private const val K_SITES = "sites"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun enabled(ctx: Context) = prefs(ctx).getBoolean(K_ENABLED, false)

    fun appsInclude(ctx: Context) = prefs(ctx).getBoolean(K_APPS_INCLUDE, false)
    /**
     * Copied so callers never hold the set instance owned by SharedPreferences, which must not be
     * modified.
     */
    fun apps(ctx: Context): Set<String> =
        prefs(ctx).getStringSet(K_APPS, emptySet())?.toSet() ?: emptySet()

    fun sitesInclude(ctx: Context) = prefs(ctx).getBoolean(K_SITES_INCLUDE, false)
    fun sitesText(ctx: Context): String = prefs(ctx).getString(K_SITES, "") ?: ""

    fun save(
        ctx: Context, enabled: Boolean,
        appsInclude: Boolean, apps: Set<String>,
        sitesInclude: Boolean, sitesText: String,
    ) {
        // All five keys are written in one edit; apply() updates the in-memory values at once and
        // writes to disk asynchronously.
        prefs(ctx).edit()
            .putBoolean(K_ENABLED, enabled)
            .putBoolean(K_APPS_INCLUDE, appsInclude)
            .putStringSet(K_APPS, apps)
            .putBoolean(K_SITES_INCLUDE, sitesInclude)
            .putString(K_SITES, sitesText)
            .apply()
    }

    /** Split actually has effect only when on AND something is listed. */
    fun active(ctx: Context): Boolean =
        enabled(ctx) && (apps(ctx).isNotEmpty() || sitesList(ctx).isNotEmpty())

    /**
     * Entries may be separated by newlines or commas; blanks are dropped and duplicates kept, e.g.
     * "a.com, b.com\n\n" gives [a.com, b.com].
     */
    private fun sitesList(ctx: Context): List<String> =
        sitesText(ctx).split('\n', ',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }

    /** JSON options built from the saved split settings. */
    @Throws(JSONException::class)
    fun toOpts(ctx: Context): JSONObject {
        val apps = JSONArray().also { a -> apps(ctx).forEach { a.put(it) } }
        // Sites are sent as the parsed list, not the raw saved text.
        val sites = JSONArray().also { s -> sitesList(ctx).forEach { s.put(it) } }
        return JSONObject()
            .put("enabled", enabled(ctx))
            .put("apps_include", appsInclude(ctx))
            .put("apps", apps)
            .put("sites_include", sitesInclude(ctx))
            .put("sites", sites)
    }

    /** Short human summary for a main-screen line. */
    fun summary(ctx: Context): String {
        // Enabled with nothing listed also reads as off, matching active().
        if (!active(ctx)) return "off"
        val na = apps(ctx).size
        val ns = sitesList(ctx).size
        val parts = mutableListOf<String>()
        if (na > 0) {
            val mode = if (appsInclude(ctx)) "only" else "all but"
            // Include mode with 3 apps gives "only 3 apps"; exclude mode with 1 app gives "all but
            // 1 app".
            parts += "$mode $na app${if (na == 1) "" else "s"}"
        }
        if (ns > 0) {
            val mode = if (sitesInclude(ctx)) "only" else "all but"
            parts += "$mode $ns site${if (ns == 1) "" else "s"}"
        }
        return parts.joinToString(", ")
    }
}
