package local.ipvx.android

import android.app.Application
import io.nekohasekai.ipvxcore.Ipvxcore
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter

class IpvxApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Apply the stored theme before any UI is created.
        AppSettings.applyStoredTheme(this)
        // Hand the core the user-facing device name.
        runCatching { Ipvxcore.setDeviceLabel(DeviceLabel.name()) }

        // Last-resort crash capture: persist the Java trace to crash.txt
        // and always chain the prior handler so process death still
        // happens.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, t ->
            try {
                val sw = StringWriter()
                t.printStackTrace(PrintWriter(sw))
                // Each crash overwrites crash.txt, so only the latest trace is kept.
                File(filesDir, "crash.txt").writeText(
                    "thread=${thread.name}\n$sw"
                )
            } catch (_: Throwable) {
                // Never let crash bookkeeping mask the original crash.
            }
            // This sits outside the try, so the prior handler still runs when writing crash.txt
            // fails. With no prior handler, nothing more happens here.
            previous?.uncaughtException(thread, t)
        }
    }
}
