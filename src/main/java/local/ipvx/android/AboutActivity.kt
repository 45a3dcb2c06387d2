package local.ipvx.android

import android.graphics.Color
import android.os.Bundle
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import io.nekohasekai.ipvxcore.Ipvxcore

/** About screen: the brand logo SVG on a transparent background in a WebView,
 *  with the app version and the ipvx-core version.
 */
class AboutActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        findViewById<TextView>(R.id.subTitle).setText(R.string.menu_about)
        findViewById<ImageButton>(R.id.backButton).setOnClickListener { finish() }

        // Brand mark: the logo SVG from the assets with a transparent background,
        // embedded in a WebView.
        findViewById<WebView>(R.id.logoAnim).run {
            setBackgroundColor(Color.TRANSPARENT)
            val svg = runCatching { assets.open("lopux-ipvx.svg").bufferedReader().use { it.readText() } }
                .getOrDefault("")
            loadDataWithBaseURL(null, """
                <!doctype html><html><head>
                <meta name="viewport" content="width=device-width, initial-scale=1">
                <style>html,body{margin:0;height:100%;background:transparent;overflow:hidden}
                svg{width:100%;height:100%;display:block}</style>
                </head><body>$svg</body></html>
            """.trimIndent(), "text/html", "utf-8", null)
        }

        findViewById<TextView>(R.id.versionText).text =
            getString(R.string.about_version, runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrDefault("?"))
        findViewById<TextView>(R.id.coreText).text =
            getString(R.string.about_core, runCatching { Ipvxcore.version() }.getOrDefault("?"))
    }
}
