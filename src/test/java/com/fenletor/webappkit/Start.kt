/*
 * Runs the app as one scripted session and checks nothing. Preferences and bridge calls come from
 * the calls system property, and the app is launched after Host.install. Each call's result goes
 * to standard output, then what Host.printer and Host.printStation recorded.
 */
package com.fenletor.webappkit

import android.content.Intent
import android.os.BatteryManager

import androidx.preference.PreferenceManager

import com.fenletor.webappkit.widget.SoundPlayer

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * The start, not a test: launches the app under Robolectric with the stand-ins installed, prints the
 * address loaded, then makes the page's bridge calls of -Dcalls (getBatteryStatus, playSound=true|false,
 * print=<receipt JSON file>), after setting the preferences given as pref_<key>=<value>.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // Robolectric's log goes to standard output, so the app's logging appears beside the
        // results.
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        // The property is split on spaces; words starting with pref_ become preferences and the
        // rest become calls. For example, "pref_dev_mode=true print=r.json" gives one preference
        // and one call.
        val (preferences, calls) = System.getProperty("calls").orEmpty().split(" ").filter { it.isNotEmpty() }.partition { it.startsWith("pref_") }
        val editor = PreferenceManager.getDefaultSharedPreferences(app).edit()
        // Each preference splits at the first '='. Exactly true or false is stored as a Boolean
        // and anything else as a String, so numeric settings stay strings. A word without '=' has
        // no value to destructure and ends the run with an exception.
        preferences.map { it.split("=", limit = 2) }.forEach { (key, value) ->
            value.toBooleanStrictOrNull()?.let { editor.putBoolean(key, it) } ?: editor.putString(key, value)
        }
        editor.commit()
        // Committing before Host.install and launch means the first page load already sees the
        // preferences.
        Host.install()
        val activity = Host.launch()
        println("Loaded: ${Host.webView(activity).lastLoadedUrl}")
        // The device reports its battery.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
            .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC))
        Host.idle()
        val fenletor = Host.bridge(activity)
        // Appending "" gives every call a second element, so a call without '=', such as
        // getBatteryStatus, gets an empty argument instead of failing.
        calls.map { it.split("=", limit = 2) + "" }.forEach { (call, argument) ->
            val result = when (call) {
                "getBatteryStatus" -> fenletor.getBatteryStatus()
                "playSound" -> fenletor.playSound(argument.toBoolean()).let { "playing: ${SoundPlayer.shared.mediaPlayer?.isPlaying == true}" }
                "print" -> fenletor.print(File(argument).readText())
                else -> "unknown call"
            }
            // Idling after each call lets posted work, such as a PrintStation reply, run before
            // the result is printed.
            Host.idle()
            println("$call $argument -> $result")
        }
        println("Printer printed: ${Host.printer.printed}")
        println("PrintStation printed: ${Host.printStation.printed}")
    }
}
