package com.fenletor.webappkit

import android.content.ComponentName
import android.content.IntentFilter
import android.os.Looper

import java.time.Duration

import kotlinx.android.synthetic.main.activity_main.*
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.PrintStation
import stubs.RingtoneCatalogue
import stubs.StandInPrinter

/** Robolectric as the device: installs the stand-ins of stubs/ and launches the app as the launcher does. */
object Host {
    lateinit var printer: StandInPrinter
    lateinit var printStation: PrintStation

    fun install(bindPrinter: Boolean = true) {
        val app = RuntimeEnvironment.getApplication()
        printer = StandInPrinter()
        printStation = PrintStation()
        if (bindPrinter) {
            shadowOf(app).setComponentNameAndServiceForBindService(ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.IWoyouService"), printer)
        }
        Robolectric.setupContentProvider(RingtoneCatalogue::class.java, "media")
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        app.registerReceiver(printStation, IntentFilter("com.fenletor.printstation.action.CREATE_PRINT_JOB"))
    }

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // Runs the main looper along with real time until get() gives a value, for work on other threads or after a delay.
    fun <T> waitFor(get: () -> T?): T {
        val end = System.currentTimeMillis() + 20000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            get()?.let { return it }
            check(System.currentTimeMillis() < end) { "Timed out" }
            Thread.sleep(20)
        }
    }

    fun webView(activity: MainActivity) = shadowOf(activity.webView_main)

    fun bridge(activity: MainActivity) = webView(activity).getJavascriptInterface("fenletor") as JsObject
}
