/*
 * Builds single-choice dialogs from fixed tables that pair a stored key with a string resource,
 * and maps the current key back to a display name. showLanguage and showTheme both go through
 * choose, which preselects the current key and, on a pick, closes the dialog and passes the key to
 * a callback. The language callback sets AppCompat's application locales, and the theme callback
 * stores the mode through AppSettings. currentLanguage and nameOf read state back against the same
 * tables, falling back to "en" or to the table's first entry.
 */
package local.ipvx.android

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Language (app locale) and theme (system / dark / light) choosers. AppCompat recreates the
 * open activities after either change, so callers redraw the shown names on their own.
 */
object Pickers {
    /**
     * Keys are bare language codes, since currentLanguage compares only a locale's language part;
     * e.g. de-AT matches "de".
     */
    private val LANGUAGES = listOf(
        "cs" to R.string.lang_cs, "de" to R.string.lang_de, "en" to R.string.lang_en,
        "es" to R.string.lang_es, "pl" to R.string.lang_pl, "ru" to R.string.lang_ru,
    )
    /**
     * The order here is the dialog's row order, and the first entry is what nameOf falls back to.
     */
    private val THEMES = listOf(
        AppSettings.THEME_SYSTEM to R.string.theme_system,
        AppSettings.THEME_DARK to R.string.theme_dark,
        AppSettings.THEME_LIGHT to R.string.theme_light,
    )

    /**
     * currentLanguage always returns a key present in LANGUAGES, so some row is preselected.
     */
    fun showLanguage(activity: Activity) =
        choose(activity, R.string.language_title, LANGUAGES, currentLanguage(activity)) { tag ->
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
        }

    fun showTheme(activity: Activity) =
        choose(activity, R.string.theme_title, THEMES, AppSettings.themeMode(activity)) { mode ->
            AppSettings.setThemeMode(activity, mode)
        }

    fun currentLanguageName(context: Context): String = nameOf(context, LANGUAGES, currentLanguage(context))

    fun currentThemeName(context: Context): String = nameOf(context, THEMES, AppSettings.themeMode(context))

    /** The app locale when one is set, else the resources' locale; a language the app lacks reads as en. */
    private fun currentLanguage(context: Context): String {
        val app = AppCompatDelegate.getApplicationLocales()
        // With no app locale set, the first locale of the resources' configuration stands in.
        val lang = if (app.isEmpty) context.resources.configuration.locales[0].language
        else app[0]?.language
        // e.g. an app locale "pl-PL" gives "pl"; a system locale "fr" gives "en".
        return lang?.takeIf { l -> LANGUAGES.any { it.first == l } } ?: "en"
    }

    /**
     * An unknown key shows the first option's name, e.g. the system theme's label for THEMES.
     */
    private fun nameOf(context: Context, options: List<Pair<String, Int>>, key: String): String =
        context.getString((options.firstOrNull { it.first == key } ?: options.first()).second)

    private fun choose(
        activity: Activity,
        title: Int,
        options: List<Pair<String, Int>>,
        current: String,
        apply: (String) -> Unit,
    ) {
        // Built in table order, so the dialog's `which` index points straight into options.
        val names = options.map { activity.getString(it.second) }.toTypedArray<CharSequence>()
        MaterialAlertDialogBuilder(activity)
            .setTitle(title)
            .setSingleChoiceItems(names, options.indexOfFirst { it.first == current }) { dialog, which ->
                dialog.dismiss()
                // The callback receives the key, not the label shown.
                apply(options[which].first)
            }
            .show()
    }
}
