package local.ipvx.android

import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatDelegate

/**
 * User-facing toggles + values (SharedPreferences-backed), including the Lopux
 * "Internet access" toggle.
 */
object AppSettings {
    private const val PREFS = "app"
    private const val K_LOPUX_NET = "lopux_internet_on"
    /** Bumped whenever anything that requires restarting the tunnel changes, so an
     *  active tunnel can be restarted to apply the edits. */
    private const val K_REVISION = "config_revision"

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun revision(ctx: Context): Long = prefs(ctx).getLong(K_REVISION, 0)
    fun bumpRevision(ctx: Context) =
        prefs(ctx).edit().putLong(K_REVISION, revision(ctx) + 1).apply()

    /** The "Lopux — Internet access" switch (default OFF). A real change bumps [revision]. */
    fun lopuxInternetOn(ctx: Context): Boolean = prefs(ctx).getBoolean(K_LOPUX_NET, false)
    fun setLopuxInternetOn(ctx: Context, on: Boolean) {
        if (lopuxInternetOn(ctx) == on) return
        prefs(ctx).edit().putBoolean(K_LOPUX_NET, on).apply()
        bumpRevision(ctx)
    }

    // ── Appearance (Dark / Light / System) ───────────────────────────────────────
    private const val K_THEME = "theme_mode"
    const val THEME_SYSTEM = "system"; const val THEME_DARK = "dark"; const val THEME_LIGHT = "light"

    fun themeMode(ctx: Context): String = prefs(ctx).getString(K_THEME, THEME_SYSTEM) ?: THEME_SYSTEM
    fun setThemeMode(ctx: Context, mode: String) {
        prefs(ctx).edit().putString(K_THEME, mode).apply()
        AppCompatDelegate.setDefaultNightMode(nightModeFor(mode))
    }
    fun applyStoredTheme(ctx: Context) {
        AppCompatDelegate.setDefaultNightMode(nightModeFor(themeMode(ctx)))
    }
    private fun nightModeFor(mode: String) = when (mode) {
        THEME_DARK -> AppCompatDelegate.MODE_NIGHT_YES
        THEME_LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
        else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
    }
}
