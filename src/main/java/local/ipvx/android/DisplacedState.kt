package local.ipvx.android

import android.content.Context
import java.io.File

/**
 * Disk-backed marker that the VPN was displaced, so the state survives
 * the process that recorded it.
 */
object DisplacedState {
    private const val FILE = "displaced.txt"

    private fun file(ctx: Context): File = File(ctx.filesDir, FILE)

    /** Record that we were displaced, storing [limit]. */
    fun mark(ctx: Context, limit: Long) {
        runCatching { file(ctx).writeText(limit.toString()) }
    }

    fun clear(ctx: Context) {
        runCatching { file(ctx).delete() }
    }

    /** Limit stored by the last [mark], -1 if none can be read, 0 if it is not a number. */
    fun limit(ctx: Context): Long {
        // A missing or unreadable file reads as -1, the same as never marked, because mark and
        // clear swallow their own I/O failures.
        val s = runCatching { file(ctx).readText().trim() }.getOrNull() ?: return -1
        return s.toLongOrNull() ?: 0
    }
}
