package local.ipvx.android

import android.content.Context
import io.nekohasekai.ipvxcore.Ipvxcore
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Shared bundle refresher — calls the on-device `fetchBundle`.
 *
 * Bundles are fetched only from a user-configured `control_url` (the control plane).
 * A fetched blob is verified against [GOVERNANCE_PUBKEY] with an epoch floor.
 * No-op when there's no identity or no configured/valid control_url.
 */
object BundleRefresh {

    /** Pinned governance public key that directory blobs must verify against.
     *  Empty disables verification. */
    const val GOVERNANCE_PUBKEY: String = ""

    /** The compiled-in epoch floor — '-1' accepts any epoch. */
    const val GOVERNANCE_FLOOR_EPOCH: Long = -1L

    const val INTERVAL_MS: Long = 60_000L

    private val inFlight = AtomicBoolean(false)

    private fun bundleFile(ctx: Context) = File(ctx.filesDir, "bundle.json")

    /** The highest directory epoch this device has accepted — persisted so the floor
     *  survives engine restarts. */
    private fun epochFile(ctx: Context) = File(ctx.filesDir, "last_seen_epoch.txt")
    private fun configFile(ctx: Context) = File(ctx.filesDir, "config.json")

    /** The effective anti-rollback floor: max(compiled floor, last accepted epoch). */
    fun effectiveFloorEpoch(ctx: Context): Long {
        val seen = runCatching { epochFile(ctx).readText().trim().toLong() }.getOrDefault(-1L)
        return maxOf(GOVERNANCE_FLOOR_EPOCH, seen)
    }

    /** After a fetch, ratchet the persisted last-seen epoch up to the blob's
     *  directory epoch (max, → never rolls back). */
    fun ratchetEpoch(ctx: Context, bundleJson: String) {
        if (GOVERNANCE_PUBKEY.isEmpty()) return
        val e = runCatching {
            JSONObject(bundleJson).optJSONObject("directory_snapshot")?.optLong("epoch", -1L) ?: -1L
        }.getOrDefault(-1L)
        if (e < 0) return
        val cur = runCatching { epochFile(ctx).readText().trim().toLong() }.getOrDefault(-1L)
        if (e > cur) runCatching {
            epochFile(ctx).writeText(e.toString())
        }
    }

    /** The stored refresh credentials, or null if not configured/valid yet. */
    fun creds(ctx: Context): JSONObject? {
        val f = configFile(ctx)
        if (!f.exists()) return null
        val j = runCatching { JSONObject(f.readText()) }.getOrNull() ?: return null
        val id = j.optString("identity_id"); val sec = j.optString("identity_secret")
        val pub = j.optString("signing_pubkey")
        val front = j.optString("front_url")
        val url = j.optString("control_url")
        if (id.isBlank()|| sec.isBlank() || pub.isBlank()) return null
        // The control plane is user-configured; an absent/blank control_url skips the fetch.
        if (url.isBlank()) return null
        return JSONObject().put("url", url).put("front", front).put("id", id)
            .put("secret", sec).put("pub", pub)
    }

    /** Result of a refresh attempt:
     *   - [Fetched]: a fresh blob was stored;
     *   - [Displaced]: the engine reported a displacement with the given limit;
     *   - [Skipped]: no creds / already in flight;
     *   - [Failed]: a plain (non-displacement) error. */
    sealed interface Outcome {
        data class Fetched(val nodes: Int) : Outcome
        data class Displaced(val limit: Long) : Outcome
        data object Skipped : Outcome
        data class Failed(val message: String) : Outcome
    }

    /**
     * Fetch a fresh bundle now (synchronous — call off the main thread) and store it.
     * Reports what happened as an [Outcome]. Skipped on no-creds/in-flight.
     */
    fun refreshNow(ctx: Context): Outcome {
        val c = creds(ctx) ?: return Outcome.Skipped            // not configured / identity not staged yet
        if (!inFlight.compareAndSet(false, true)) return Outcome.Skipped
        try {
            val nowSec = System.currentTimeMillis() / 1000
            runCatching {
                // Show the user which control plane their configured endpoints reach.
                val addr = JSONObject(Ipvxcore.controlAddress(
                    ctx.filesDir.absolutePath, c.getString("url"), c.getString("pub"), "", effectiveFloorEpoch(ctx)))
                val url = addr.optString("url")
                AppLog.append(ctx, "Control plane: $url" +
                    if (addr.optBoolean("delivered")) " (delivered by the service; ${c.getString("url")} stays as the fallback)" else " (from your config)")
            }
            val json = Ipvxcore.fetchBundle(
                c.getString("url"), c.getString("front"), c.getString("id"),
                c.getString("secret"), c.getString("pub"), "", BuildConfig.VERSION_NAME,
                ctx.filesDir.absolutePath, nowSec, effectiveFloorEpoch(ctx))
            ratchetEpoch(ctx, json)     // lock the floor to the fetched epoch
            bundleFile(ctx).writeText(json)
            // a successful fetch clears any sticky displacement state
            DisplacedState.clear(ctx)
            val n = runCatching { JSONObject(json).optJSONArray("nodes")?.length() }.getOrNull() ?: 0
            return Outcome.Fetched(n)
        } catch (e: Throwable) {
            // displacement is recognised by the engine from the error message
            val limit = Ipvxcore.displacedLimit(e.message ?: "")
            if (limit >= 0) return Outcome.Displaced(limit)
            return Outcome.Failed(e.message ?: e.toString())
        } finally {
            inFlight.set(false)
        }
    }
}
