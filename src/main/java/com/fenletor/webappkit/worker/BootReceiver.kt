package com.fenletor.webappkit.worker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.fenletor.webappkit.R
import com.fenletor.webappkit.WebAppKit

// Relaunches the kiosk after the device boots, once the start-up delay (seconds) has passed.
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            val delay = WebAppKit.getPreferenceAsString(R.string.pref_startUpDelay_key, R.string.pref_startUpDelay_def).toLong()
            RestartWorker.start(context, delay)
        }
    }
}
