package com.fenletor.webappkit.widget

import android.media.MediaPlayer
import android.net.Uri

import com.fenletor.webappkit.R
import com.fenletor.webappkit.WebAppKit

/**
 * Plays the ringtone chosen in settings, looping until stopped. The chosen value is a ringtone's
 * content URI, or the id of the bundled raw/sdd that "Default" stands for; with none chosen, raw/sdd.
 */
class SoundPlayer {
    companion object {
        val shared = SoundPlayer()
    }

    var mediaPlayer: MediaPlayer? = null
        private set

    fun startPlayer() {
        stopPlayer()
        val context = WebAppKit.appContext
        val ringtone = WebAppKit.getPreferenceAsString(R.string.pref_ringtone_key, "")
        mediaPlayer = when {
            ringtone.isEmpty() -> MediaPlayer.create(context, R.raw.sdd)
            ringtone.all { it.isDigit() } -> MediaPlayer.create(context, ringtone.toInt())
            else -> MediaPlayer.create(context, Uri.parse(ringtone))
        }?.apply {
            isLooping = true
            start()
        }
    }

    fun stopPlayer() {
        mediaPlayer?.stop()
        destroy()
    }

    fun destroy() {
        mediaPlayer?.release()
        mediaPlayer = null
    }
}
