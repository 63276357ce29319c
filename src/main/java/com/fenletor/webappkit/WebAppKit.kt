package com.fenletor.webappkit

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.preference.PreferenceManager
import androidx.work.Configuration

import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger

class WebAppKit : Application(), Configuration.Provider {

    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var appContext: Context

        // The default SharedPreferences, which the settings screen writes; keys are string resources.
        private val preferences get() = PreferenceManager.getDefaultSharedPreferences(appContext)

        fun getPreferenceAsString(key: Int, default: Int): String = getPreferenceAsString(key, appContext.getString(default))

        fun getPreferenceAsString(key: Int, default: String): String = preferences.getString(appContext.getString(key), default) ?: default

        fun getPreferenceAsBoolean(key: Int, default: Int): Boolean = getPreferenceAsBoolean(key, appContext.resources.getBoolean(default))

        fun getPreferenceAsBoolean(key: Int, default: Boolean): Boolean = preferences.getBoolean(appContext.getString(key), default)

        // True when the address is on the host of the page that the kiosk shows.
        fun isPageHost(uri: Uri): Boolean = uri.host == Uri.parse(getPreferenceAsString(R.string.pref_webServiceUrl_key, R.string.pref_webServiceUrl_def)).host
    }

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        Logger.addLogAdapter(AndroidLogAdapter())
    }

    // WorkManager initialises itself on demand with this configuration.
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
