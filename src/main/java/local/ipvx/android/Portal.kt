package local.ipvx.android

import android.net.Uri
import java.io.File
import org.json.JSONObject

/** Addresses of the account portal and the download page. */
object Portal {
    // Placeholder host of the product's own portal.
    private const val BASE = "https://portal.ipvx.example"

    /**
     * The portal named by the imported config (portal_url), else the product's own; an enrolled
     * identity is added as identity_id so the portal opens on that account.
     */
    fun url(filesDir: File): String {
        val cfg = runCatching { JSONObject(File(filesDir, "config.json").readText()) }.getOrNull()
        val base = cfg?.optString("portal_url").orEmpty().ifBlank { BASE }
        val identity = cfg?.optString("identity_id").orEmpty()
        if (identity.isBlank()) return base
        return Uri.parse(base).buildUpon().appendQueryParameter("identity_id", identity).build().toString()
    }

    /** The download page in the given language, e.g. ".../de/download". */
    fun downloadUrl(language: String): String = "$BASE/$language/download"
}
