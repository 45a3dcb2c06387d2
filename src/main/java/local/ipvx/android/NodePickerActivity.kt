/*
 * Shows nodes passed as a JSON string extra as tappable rows in two groups, using a second extra
 * that maps node id to a tier string, where only "paid" counts as premium. onCreate parses both
 * extras once into fields and then calls render. render runs again on every search edit: it
 * filters, partitions, clears the container and rebuilds each group through addGroup. Each row's
 * click listener captures the node id at build time.
 */
package local.ipvx.android

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import local.ipvx.android.databinding.ActivityNodePickerBinding
import org.json.JSONArray
import org.json.JSONObject

/**
 * Node list grouped by tier (premium, then free and untiered) with a search box. A tap answers
 * RESULT_OK with the node's id as "result_id".
 */
class NodePickerActivity : BaseActivity() {
    private lateinit var binding: ActivityNodePickerBinding
    /**
     * Filled once in onCreate and only read by render afterwards, so the list stays fixed while
     * the picker is open.
     */
    private var nodes = emptyList<JSONObject>()
    /**
     * Node id to tier name; a node with no entry here goes to the free group.
     */
    private var tiers = JSONObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityNodePickerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        findViewById<TextView>(R.id.subTitle).setText(R.string.pick_server_title)
        binding.backButton.setOnClickListener { finish() }

        // Missing or malformed extras give an empty list / no tiers.
        val arr = runCatching { JSONArray(intent.getStringExtra("nodes")) }.getOrNull() ?: JSONArray()
        // optJSONObject yields null for entries that are not objects, so a stray number or string
        // in the array is dropped instead of failing.
        nodes = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        tiers = runCatching { JSONObject(intent.getStringExtra("tiers")) }.getOrNull() ?: JSONObject()

        // Every edit rebuilds all rows; the call below fills the list before any typing.
        binding.search.doAfterTextChanged { render(it?.toString().orEmpty()) }
        render("")
    }

    private fun render(query: String) {
        // After trimming, a query of only spaces shows every node.
        val q = query.trim()
        // Case-insensitive substring match on id, country or addr only, so the port is not
        // searched; e.g. "nl" matches id "nl-1" and country "NL".
        val shown = nodes.filter { n ->
            q.isEmpty() || listOf("id", "country", "addr").any { n.optString(it).contains(q, ignoreCase = true) }
        }
        // partition keeps the list order inside each group; a missing or non-"paid" tier, or a
        // node without id (optString gives ""), lands in free.
        val (paid, free) = shown.partition { tiers.optString(it.optString("id")) == "paid" }
        // Without this, each keystroke would append the groups again below the old ones.
        binding.groups.removeAllViews()
        addGroup(R.string.group_premium, paid)
        addGroup(R.string.group_free, free)
    }

    // An empty group shows no header.
    private fun addGroup(title: Int, group: List<JSONObject>) {
        if (group.isEmpty()) return
        binding.groups.addView(TextView(this).apply {
            setText(title)
            setTypeface(typeface, Typeface.BOLD)
            setPadding(dp(16), dp(16), dp(16), dp(4))
        })
        for (n in group) {
            // Read before the row is built so the listener captures a plain string; a node without
            // "id" answers "".
            val id = n.optString("id")
            binding.groups.addView(TextView(this).apply {
                text = label(n)
                setPadding(dp(16), dp(10), dp(16), dp(10))
                setOnClickListener {
                    setResult(RESULT_OK, Intent().putExtra("result_id", id))
                    finish()
                }
            })
        }
    }

    /** "id", then "addr:port · country" (the country only when set). */
    private fun label(n: JSONObject): String {
        // A blank country gives ""; "NL" gives " · NL".
        val country = n.optString("country").takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""
        return "${n.optString("id", "node")}\n${n.optString("addr", "?")}:${n.optLong("port", 0L)}$country"
    }

    /**
     * With density 2.0, dp(16) is 32 px; toInt truncates fractions.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
