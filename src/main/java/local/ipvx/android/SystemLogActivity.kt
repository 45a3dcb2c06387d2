/*
 * Shows the text from AppLog.read in a scrolling view; refresh re-reads it, clear empties the log
 * and re-renders, and each render scrolls to the end.
 */
package local.ipvx.android

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ScrollView
import android.widget.TextView

class SystemLogActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_system_log)

        findViewById<TextView>(R.id.subTitle).setText(R.string.menu_system_log)
        findViewById<ImageButton>(R.id.backButton).setOnClickListener { finish() }
        findViewById<View>(R.id.refreshButton).setOnClickListener { render() }
        findViewById<View>(R.id.clearButton).setOnClickListener {
            AppLog.clear(this)
            render()
        }
        render()
    }

    private fun render() {
        // An empty or whitespace-only log shows the log_empty string instead.
        val text = AppLog.read(this).ifBlank { getString(R.string.log_empty) }
        findViewById<TextView>(R.id.logText).text = text
        // Posted so the scroll runs after the new text is laid out and reaches its real bottom.
        findViewById<ScrollView>(R.id.logScroll).post {
            findViewById<ScrollView>(R.id.logScroll).fullScroll(View.FOCUS_DOWN)
        }
    }
}
