package local.ipvx.android

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's system log — a single timestamped text file in the app's private storage.
 * Capped at [MAX_BYTES] (keeps the newest tail).
 */
object AppLog {
    private const val FILE = "system_log.txt"
    private const val MAX_BYTES = 64 * 1024
    private val stamp = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US)

    private fun file(ctx: Context) = File(ctx.filesDir, FILE)

    @Synchronized
    fun append(ctx: Context, line: String) {
        val f = file(ctx)
        runCatching {
            f.appendText("${stamp.format(Date())}  ${line.trimEnd()}\n")
            if (f.length() > MAX_BYTES) {
                // keep the newest half
                val text = f.readText().takeLast(MAX_BYTES / 2)
                f.writeText(text.substringAfter('\n'))   // drop a partial first line
            }
        }
    }

    fun read(ctx: Context): String =
        runCatching { file(ctx).readText() }.getOrDefault("")

    fun clear(ctx: Context) {
        runCatching { file(ctx).writeText("") }
    }
}
