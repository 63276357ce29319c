/*
 * Exercises the bridge object named fenletor that MainActivity adds to its WebView. The tests
 * cover ringtone playback through SoundPlayer, toasts in developer mode, and printing receipt.json
 * either on the printer bound by Host or by broadcast to a PrintStation receiver. Each test starts
 * from Host.install, so Host.printer and Host.printStation begin empty and record what reaches
 * them.
 */
package com.fenletor.webappkit

import android.content.Intent
import android.net.Uri

import androidx.preference.PreferenceManager

import com.fenletor.webappkit.widget.SoundPlayer

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class JsObjectTest {
    private val app = RuntimeEnvironment.getApplication()
    private val preferences = PreferenceManager.getDefaultSharedPreferences(app)
    private val receipt = File("src/test/resources/receipt.json").readText()

    @Before
    fun setUp() = Host.install()

    /**
     * Counts the receivers whose first action starts with the per-job result prefix, that is, the
     * print jobs still waiting for an answer.
     */
    private fun listening() = shadowOf(app).registeredReceivers.count { it.intentFilter.actionsIterator().next().startsWith("com.fenletor.printstation.PRINT_JOB.") }

    @Test
    fun playSoundPlaysTheChosenRingtoneUntilStopped() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val fenletor = Host.bridge(controller.get())
        // The three values cover each branch of SoundPlayer.startPlayer. Empty picks raw/sdd, an
        // all-digit string is a resource id, and anything else is parsed as a URI. Each case must
        // leave a player that is playing and looping.
        for (ringtone in listOf("", R.raw.sdd.toString(), "content://media/internal/audio/media/2")) {
            preferences.edit().putString("pref_ringtone", ringtone).commit()
            fenletor.playSound(true)
            val player = SoundPlayer.shared.mediaPlayer!!
            assertTrue(player.isPlaying && player.isLooping)
        }
        // The player left after the loop must come from the content URI of the third case.
        assertEquals(DataSource.toDataSource("content://media/internal/audio/media/2"), shadowOf(SoundPlayer.shared.mediaPlayer).dataSource)
        fenletor.playSound(false)
        assertNull(SoundPlayer.shared.mediaPlayer)
        // Stopping the activity must release a playing sound, not only playSound(false).
        fenletor.playSound(true)
        controller.pause().stop()
        assertNull(SoundPlayer.shared.mediaPlayer)
    }

    @Test
    fun developerModeShowsEachBridgeCall() {
        val fenletor = Host.bridge(Host.launch())
        fenletor.playSound(false)
        assertEquals(0, ShadowToast.shownToastCount())
        // The flag is read at each call, so switching it on after launch already makes the next
        // call show a toast.
        preferences.edit().putBoolean("pref_dev_mode", true).commit()
        fenletor.playSound(false)
        assertEquals("Call Play Sound: false", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun printsOnTheBuiltInPrinterInOneCommittedBuffer() {
        Host.bridge(Host.launch()).print(receipt)
        // This is the whole sequence Host.printer recorded for receipt.json, so an extra, missing
        // or reordered printer call changes it.
        assertEquals(listOf("image 4x2", "text 24: ", "text 32: Receipt/32/1", "text 24: Coffee/16/0 | 2/6/1 | 7.00/10/2", "feed 3"), Host.printer.printed)
    }

    @Test
    fun withThePrinterServiceGonePrintDoesNothing() {
        val fenletor = Host.bridge(Host.launch())
        // Disconnecting every bound service sets PrinterService's service to null, so each of its
        // calls does nothing.
        shadowOf(app).boundServiceConnections.forEach { it.onServiceDisconnected(null) }
        fenletor.print(receipt)
        assertEquals(listOf<String>(), Host.printer.printed)
    }

    @Test
    fun printsThroughPrintStationAndStopsListeningWhenPrinted() {
        // Keys are written as raw strings; they must match the string resources that WebAppKit's
        // getters resolve.
        preferences.edit().putBoolean("pref_usePrintStation", true).putString("pref_printerName", "Kitchen").putString("pref_retryTimes", "5").commit()
        Host.bridge(Host.launch()).print(receipt)
        // One result receiver is registered with the broadcast and stays until Host.idle delivers
        // PrintStation's reply.
        assertEquals(1, listening())
        val data = shadowOf(app).broadcastIntents.last().getStringExtra("DATA")!!
        // tableWidth is a QueueItemTable field, so the rows are sent as a table layout.
        assertTrue(data.contains("\"tableWidth\":32"))
        Host.idle()
        // The record begins with the printer name and retry count taken from the preferences
        // above.
        assertEquals(listOf("job on Kitchen, retry 5", "[image]", "            Receipt             ", "Coffee            2         7.00"), Host.printStation.printed)
        assertEquals(0, listening())
        // Printing through PrintStation must leave the built-in printer untouched.
        assertEquals(listOf<String>(), Host.printer.printed)
    }

    @Test
    fun aPrintStationErrorEndsTheListening() {
        preferences.edit().putBoolean("pref_usePrintStation", true).commit()
        val fenletor = Host.bridge(Host.launch())
        fenletor.print(receipt)
        // With only the flag set nothing is printed, yet the reply must still end the listening.
        Host.idle()
        assertEquals(listOf<String>(), Host.printStation.printed)
        assertEquals(0, listening())
        // Once PrintStation is unregistered no reply comes. The test therefore sends the error
        // itself, to the action built from the ID extra of the last broadcast.
        app.unregisterReceiver(Host.printStation)
        fenletor.print(receipt)
        val id = shadowOf(app).broadcastIntents.last().getStringExtra("ID")
        app.sendBroadcast(Intent("com.fenletor.printstation.PRINT_JOB.$id").putExtra("ERROR_MESSAGE", "Paper out").putExtra("STATUS", 2))
        Host.idle()
        assertEquals(0, listening())
    }
}
