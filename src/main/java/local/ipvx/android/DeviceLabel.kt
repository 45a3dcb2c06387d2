package local.ipvx.android

import android.os.Build
import java.util.Locale

/** Human label for this device (from Build.MANUFACTURER + Build.MODEL).
 *  De-duplicates the manufacturer prefix that Build.MODEL may already include
 *  (e.g. "Samsung Galaxy S23"). */
object DeviceLabel {
    fun name(): String {
        val model = Build.MODEL.orEmpty().trim()
        val maker = Build.MANUFACTURER.orEmpty().trim()
        if (model.isEmpty()) return maker.ifEmpty { "Android" }.pretty()
        return if (maker.isNotEmpty() && !model.startsWith(maker, ignoreCase = true))
            "${maker.pretty()} $model" else model
    }
    private fun String.pretty() = replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
}
