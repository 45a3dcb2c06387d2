/*
 * Builds a static FAQ screen whose rows each collapse and expand on tap. onCreate sets the layout,
 * wires the back button, then inflates one row per string resource in QUESTIONS. Each row's click
 * handler captures its own answer and chevron views, so rows share no state and toggle
 * independently.
 */
package local.ipvx.android

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Static FAQ list. Each answer shows a placeholder text and expands
 * when its question row is tapped.
 */
class FaqActivity : BaseActivity() {

    private companion object {
        /**
         * Array order is display order, since onCreate appends rows in this sequence.
         */
        val QUESTIONS = intArrayOf(
            R.string.faq_q_why_vpn,
            R.string.faq_q_free, R.string.faq_q_no_limits,
            R.string.faq_q_password, R.string.faq_q_no_premium,
            R.string.faq_q_devices, R.string.faq_q_speed,
            R.string.faq_q_tracking, R.string.faq_q_how_to_use
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faq)
        findViewById<TextView>(R.id.subTitle).setText(R.string.menu_faq)
        findViewById<ImageButton>(R.id.backButton).setOnClickListener { finish() }

        val list = findViewById<LinearLayout>(R.id.faqList)
        for (q in QUESTIONS) {
            addRow(list, getString(q))
        }
    }

    private fun addRow(parent: LinearLayout, question: String) {
        val row = LayoutInflater.from(this)
            .inflate(R.layout.row_faq, parent, false)
        row.findViewById<TextView>(R.id.question).text = question
        val answer = row.findViewById<TextView>(R.id.answer)
        answer.text = getString(R.string.faq_answer_placeholder)
        val chevron = row.findViewById<ImageView>(R.id.chevron)

        row.findViewById<View>(R.id.questionRow).setOnClickListener {
            // State comes from current visibility: a visible answer becomes GONE with the chevron
            // at 0 degrees, anything else becomes VISIBLE with it flipped to 180.
            val open = answer.visibility == View.VISIBLE
            answer.visibility = if (open) View.GONE else View.VISIBLE
            chevron.rotation = if (open) 0f else 180f
        }
        parent.addView(row)
    }
}
