/*
 * Checks that a boot broadcast starts MainActivity only after the start-up delay stored in
 * preferences.
 */
package com.fenletor.webappkit

import android.content.Intent

import androidx.preference.PreferenceManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    @Test
    fun bootRelaunchesTheAppAfterTheStartUpDelay() {
        val app = RuntimeEnvironment.getApplication()
        // Storing "2" and requiring at least 2000 ms of real time before the launch shows that the
        // delay counts seconds.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_startUpDelay", "2").commit()
        val boot = System.currentTimeMillis()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // waitFor keeps both the main looper and real time running, since the launch comes later
        // through RestartWorker.
        val relaunch = Host.waitFor { shadowOf(app).nextStartedActivity }
        assertTrue(System.currentTimeMillis() - boot >= 2000)
        assertEquals(MainActivity::class.java.name, relaunch.component!!.className)
    }
}
