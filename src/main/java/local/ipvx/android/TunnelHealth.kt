package local.ipvx.android

import io.nekohasekai.ipvxcore.Ipvxcore

import java.io.File

import org.json.JSONObject

/**
 * Tunnel-health check backed by the bundled core.
 *
 * The core's checkTunnel does the judging and returns the verdict as JSON.
 * This class maps verdict kinds to statuses, titles and bodies, builds the
 * English fallback wording, and persists verdicts to [FILE].
 */
object TunnelHealth {
    const val NO_TRAFFIC = "no_traffic"
    const val WRONG_ANSWER = "wrong_answer"
    const val OK = "ok"
    const val CHECK_UNAVAILABLE = "check_unavailable"
    const val RECOVERING = "recovering"
    const val CHECKING = "checking"

    const val FILE = "health.json"
    private const val SOCKS_PORT = 1080
    private const val TIMEOUT_MS = 8000L

    /** Mark the session as self-healing until a verdict lands. */
    fun markRecovering(dir: File) {
        write(dir, JSONObject().put("kind", RECOVERING).toString())
    }

    /** Mark a check in flight. */
    fun markChecking(dir: File) {
        write(dir, JSONObject().put("kind", CHECKING).toString())
    }

    fun clear(dir: File) {
        // A failed delete is ignored. Once the file is gone, kind() reports CHECKING.
        runCatching { File(dir, FILE).delete() }
    }

    /**
     * Run the core check and persist the verdict. Never throws: a failing
     * check yields CHECK_UNAVAILABLE. Unless [force], the verdict is not
     * written while the stored state is RECOVERING.
     */
    fun check(
        dir: File,
        timeoutMs: Long = TIMEOUT_MS,
        force: Boolean = false,
    ): String {
        val result = probeJson(timeoutMs)
        // Core output that isn't valid JSON is reported as CHECK_UNAVAILABLE, but the raw text is
        // still stored at the next step.
        val kind: String = runCatching { JSONObject(result).optString("kind") }
            .getOrDefault(CHECK_UNAVAILABLE)
        // Unless forced, a verdict is dropped while the stored state is RECOVERING, so a late
        // check cannot overwrite the recovering marker. A missing or unreadable file reads as
        // CHECKING, so it is written.
        if (force || kind(dir) != RECOVERING) write(dir, result)
        return kind
    }

    /**
     * In-memory probe that does not write to disk. CHECK_UNAVAILABLE means
     * the check couldn't prove anything, not that the tunnel failed.
     * Never throws.
     */
    fun probe(dir: File, timeoutMs: Long = TIMEOUT_MS): String =
        runCatching { JSONObject(probeJson(timeoutMs)).optString("kind") }
            .getOrDefault(CHECK_UNAVAILABLE)

    private fun probeJson(timeoutMs: Long): String {
        val opts = JSONObject().put("socks_port", SOCKS_PORT).put("timeout_ms", timeoutMs)
        // Any exception from the core becomes an unavailable verdict carrying its message, or the
        // exception's class name when there is none. This is why check and probe never throw.
        return runCatching { Ipvxcore.checkTunnel(opts.toString()) }
            .getOrElse { err -> unavailable(err.message ?: err.javaClass.simpleName) }
    }

    /** Record an unprovable verdict without querying the core. */
    fun markUnavailable(dir: File, reason: String): String {
        write(dir, unavailable(reason))
        return CHECK_UNAVAILABLE
    }

    private fun unavailable(reason: String): String = JSONObject()
        .put("ok", false)
        .put("kind", CHECK_UNAVAILABLE)
        .put("error", reason)
        .toString()

    /**
     * Null when the file is missing or its contents are not valid JSON.
     */
    fun read(dir: File): JSONObject? = runCatching {
        JSONObject(File(dir, FILE).readText())
    }.getOrNull()

    /** Stored verdict; CHECKING until the first check lands. */
    fun kind(dir: File): String = read(dir)?.optString("kind")?.takeIf { it.isNotBlank() } ?: CHECKING

    /** Final verdict, i.e. neither checking nor recovering. */
    fun settled(kind: String): Boolean = kind != CHECKING && kind != RECOVERING

    /** True when the link is carrying real traffic. */
    fun carrying(kind: String): Boolean = kind == OK

    fun statusRes(kind: String): Int = when (kind) {
        CHECKING -> R.string.status_unverified
        RECOVERING -> R.string.status_recovering
        NO_TRAFFIC -> R.string.status_no_traffic
        WRONG_ANSWER -> R.string.status_no_service
        else -> R.string.status_unverified
    }

    /** Title for the verdict dialogs (0 for verdicts without their own dialog). */
    fun titleRes(kind: String): Int = when (kind) {
        NO_TRAFFIC -> R.string.health_no_traffic_title
        WRONG_ANSWER -> R.string.health_no_service_title
        CHECK_UNAVAILABLE -> R.string.health_unverified_title
        else -> 0
    }

    /**
     * Returns 0 for the same kinds as titleRes.
     */
    fun bodyRes(kind: String): Int = when (kind) {
        NO_TRAFFIC -> R.string.health_no_traffic_body
        WRONG_ANSWER -> R.string.health_no_service_body
        CHECK_UNAVAILABLE -> R.string.health_unverified_body
        else -> 0
    }

    /**
     * English wording taken from the verdict itself: headline, and the
     * non-blank detail and whose_move parts joined by blank lines.
     */
    fun englishFallback(v: JSONObject?): Pair<String, String> {
        val headline = v?.optString("headline").orEmpty()
        // For example, detail "Timed out" with a blank whose_move gives the body "Timed out", with
        // no trailing blank lines.
        val body = listOf(v?.optString("detail").orEmpty(), v?.optString("whose_move").orEmpty())
            .filter { it.isNotBlank() }.joinToString("\n\n")
        return headline to body
    }

    /** Short machine line for the log panel; English (log, not UI). */
    fun logLine(v: JSONObject?): String {
        if (v == null) return "Tunnel check: no verdict"
        val error = v.optString("error").takeIf { it.isNotBlank() }?.let { " [$it]" }.orEmpty()
        // A missing, zero or negative took_ms is left out of the line.
        val took = v.optLong("took_ms", 0).let { if (it > 0) " (${it}ms)" else "" }
        return "Tunnel check: ${v.optString("kind")}$took — ${v.optString("headline")}$error"
    }

    private fun write(dir: File, json: String) {
        // Write failures are ignored, and each write replaces the whole file.
        runCatching { File(dir, FILE).writeText(json) }
    }

}
