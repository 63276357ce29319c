/*
 * Hosts a WebView that loads a web service URL from preferences, keeps the screen on, exposes
 * native code to the page through a JavaScript interface and pushes battery updates into the page.
 * onCreate configures the WebView and binds the printer service, and onStart checks overlay
 * permission, then runtime permissions, and reloads the URL each time the activity becomes
 * visible. A battery receiver is registered on the application context in onResume when none
 * exists and is unregistered in onStop, so the pair keeps at most one registration. Repeated taps
 * on a hidden button lead through a password dialog to a ringtone list built off the main thread,
 * then to SettingsActivity, which replaces this activity. Coroutines run in MainScope and are
 * cancelled in onDestroy.
 */
package com.fenletor.webappkit

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.orhanobut.logger.Logger
import com.fenletor.sunmiprinter.PrinterService
import com.fenletor.webappkit.model.BatteryStatus
import com.fenletor.webappkit.model.DataHelper
import com.fenletor.webappkit.settings.SettingsActivity
import com.fenletor.webappkit.widget.PasswordDialogFragment
import com.fenletor.webappkit.widget.SoundPlayer

import java.lang.ref.WeakReference

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Delegating CoroutineScope to MainScope() lets launch and async be called directly, with their
 * jobs on the main thread until cancel() in onDestroy.
 */
class MainActivity : AppCompatActivity(), CoroutineScope by MainScope() {
    /**
     * Taps counted since the first tap of the current ten-second window; reset to 0 by the delayed
     * callback or when the dialog opens.
     */
    var clickCount = 0
    /**
     * Holds the pending counter reset; its callbacks are cleared in onDestroy so the reset cannot
     * run after the activity is gone.
     */
    val clickCountHandler = Handler()
    /**
     * Non-null exactly while a battery receiver is registered; onResume checks it to avoid a
     * second registration and onStop clears it after unregistering.
     */
    private var receiver: BatteryChangeReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setupWebView()

        connectPrinterService()

        // Ten taps within ten seconds open the password dialog
        view_setting_button.setOnClickListener {
            // Only the first tap of a window schedules the reset, so taps at 0 s and 4 s share one
            // deadline at 10 s.
            if (clickCount == 0) {
                clickCountHandler.postDelayed({ clickCount = 0 }, 10000)
            }
            clickCount++
            if (clickCount >= 10) {
                clickCount = 0
                // Drops the old reset so it cannot zero the counter partway through a later
                // window.
                clickCountHandler.removeCallbacksAndMessages(null)
                openPasswordDialog()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs before the load; a missing overlay permission opens the system screen, otherwise
        // runtime permissions are checked.
        requestDrawOverlays()
        // The URL is read from preferences on every start, so each return to this activity loads
        // the page again with the current setting.
        val url = WebAppKit.getPreferenceAsString(R.string.pref_webServiceUrl_key, R.string.pref_webServiceUrl_def)
        webView_main.loadUrl(url)
    }

    override fun onResume() {
        super.onResume()
        // Reapplied on each resume; when the preference is off the flags are left untouched.
        if (WebAppKit.getPreferenceAsBoolean(R.string.pref_show_full_screen_key, false)) {
            this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so onReceive fires at once with the
        // current state. Registration is on applicationContext and must be undone on that same
        // context.
        if (receiver == null && WebAppKit.getPreferenceAsBoolean(R.string.pref_detect_battery_key, true)) {
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_BATTERY_CHANGED)
            receiver = BatteryChangeReceiver()
            applicationContext.registerReceiver(receiver, filter)
        }
    }

    override fun onStop() {
        super.onStop()
        SoundPlayer.shared.stopPlayer()
        receiver?.let { applicationContext.unregisterReceiver(it) }
        receiver = null
    }

    override fun onDestroy() {
        super.onDestroy()
        SoundPlayer.shared.destroy()
        clickCountHandler.removeCallbacksAndMessages(null)
        // Cancels the scope, stopping a ringtone load still in progress before it reaches
        // goToSetting.
        cancel()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Menu or Escape opens SettingsActivity and finishes this activity; the event still goes
        // on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            goToSetting()
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onBackPressed() {
        // Back asks for confirmation; only the positive button runs the default back handling.
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.back_dialog_title))
            .setMessage(getString(R.string.back_dialog_message))
            .setPositiveButton(getString(R.string.positiveButton_title)) { _, _ ->
                super.onBackPressed()
            }
            .setNegativeButton(getString(R.string.negativeButton_title), null)
            .show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Repeats the check from requestRuntimePermissions; if anything is still denied, the app's
        // details screen in system settings is opened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val packageInfo = WebAppKit.appContext.packageManager.getPackageInfo(WebAppKit.appContext.packageName, PackageManager.GET_PERMISSIONS)
            val requestedPermissions = packageInfo.requestedPermissions.orEmpty().toMutableList()
            // SYSTEM_ALERT_WINDOW cannot be granted by a runtime request and is handled by
            // requestDrawOverlays, so it is left out.
            requestedPermissions.remove("android.permission.SYSTEM_ALERT_WINDOW")
            // FOREGROUND_SERVICE exists only from API 28, so below that it would otherwise be
            // reported as denied.
            if (requestedPermissions.contains("android.permission.FOREGROUND_SERVICE") &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                requestedPermissions.remove("android.permission.FOREGROUND_SERVICE")
            }
            val permissionsState = requestedPermissions.map { ContextCompat.checkSelfPermission(WebAppKit.appContext, it) }
            if (permissionsState.any { it != PackageManager.PERMISSION_GRANTED }) {
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", "com.fenletor.webappkit", null)
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).also { startActivity(it) }
            }
        }
    }

    // Functions for WebView
    // <editor-fold defaultstate="collapsed">
    private fun setupWebView() {

        webView_main.settings.defaultTextEncodingName = "utf-8"
        webView_main.settings.javaScriptEnabled = true
        webView_main.settings.javaScriptCanOpenWindowsAutomatically = true
        webView_main.settings.domStorageEnabled = true
        webView_main.settings.useWideViewPort = true
        // Lets the page start audio without a user gesture.
        webView_main.settings.mediaPlaybackRequiresUserGesture = false
        // The page reaches JsObject as window.fenletor.
        webView_main.addJavascriptInterface(JsObject(), "fenletor")

        webView_main.webViewClient = CustomWebViewClient()
        webView_main.webChromeClient = CustomWebChromeClient()

        // Remote debugging of the page is enabled only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled(0 != (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE))
    }
    // </editor-fold>

    // Functions for Permissions
    // <editor-fold defaultstate="collapsed">
    private fun requestRuntimePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val packageInfo = WebAppKit.appContext.packageManager.getPackageInfo(WebAppKit.appContext.packageName, PackageManager.GET_PERMISSIONS)
            val requestedPermissions = packageInfo.requestedPermissions.orEmpty().toMutableList()
            requestedPermissions.remove("android.permission.SYSTEM_ALERT_WINDOW")
            if (requestedPermissions.contains("android.permission.FOREGROUND_SERVICE") &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                requestedPermissions.remove("android.permission.FOREGROUND_SERVICE")
            }
            val permissionsState = requestedPermissions.map { ContextCompat.checkSelfPermission(WebAppKit.appContext, it) }
            if (permissionsState.any { it != PackageManager.PERMISSION_GRANTED }) {
                // Passes the full manifest list, not the filtered one; the answer arrives in
                // onRequestPermissionsResult, which does not check request code 1.
                ActivityCompat.requestPermissions(this, packageInfo.requestedPermissions!!, 1)
            }
        }
    }

    private fun requestDrawOverlays() {
        // With the overlay permission missing, runtime permissions are not requested in this pass;
        // a later onStart asks for them once the overlay is granted.
        if (!canDrawOverlays()) {
            // Open overlay permission window:
            var intent: Intent? = null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                intent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.fromParts("package", packageName, null)
                )
                // NEW_TASK starts the system settings screen in its own task.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            intent?.let { startActivity(it) }
        } else {
            /** If has overlay permission request other permission [Manifest.permission.*] */
            requestRuntimePermissions()
        }
    }

    private fun canDrawOverlays(): Boolean {
        // Overlay permission is granted at install time before API 23, so the system is queried
        // only from M on.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            true
        } else {
            Settings.canDrawOverlays(applicationContext)
        }
    }

    // </editor-fold>

    // Functions for Logic
    // <editor-fold defaultstate="collapsed">
    private fun connectPrinterService() {
        PrinterService.shared.binding(applicationContext)
    }

    internal fun openPasswordDialog() {
        // The weak reference keeps the dialog's callback from holding the activity; if the
        // activity is gone when the callback runs, nothing happens.
        val weak = WeakReference(this)
        PasswordDialogFragment.newInstance(null) {
            weak.get()?.getRingtoneList()
        }.show(supportFragmentManager.beginTransaction(), "PasswordDialog")
    }

    internal fun getRingtoneList() {
        // launch runs on the main thread, so the progress bar can be shown directly while the list
        // building moves to Dispatchers.IO.
        launch {
            progressBar_mainActivity_main.visibility = View.VISIBLE
            // async followed at once by await runs the work sequentially; it only keeps navigation
            // waiting until the lists are stored.
            val deferredJob = async {
                withContext(Dispatchers.IO) {
                    val defaultRingtoneUri = resources.getIdentifier(R.raw.sdd.toString(), "raw", packageName).toString()
                    val ringtoneManager = RingtoneManager(this@MainActivity)
                    ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE)
                    val cursor = ringtoneManager.cursor
                    // The lists are rebuilt only when their size differs from "Default" plus
                    // the cursor count.
                    if (DataHelper.ringtoneNames.size != cursor.count + 1) {
                        val ringtoneNames = arrayListOf("Default")
                        val ringtoneUris = arrayListOf(defaultRingtoneUri)
                        // Index 0 holds the "Default" entry, so cursor position p lands at list
                        // index p + 1; position 0 is stored at index 1.
                        if (cursor.count > 0 && cursor.moveToFirst()) {
                            do {
                                val position = cursor.position
                                // A null title becomes an empty string, so names and URIs keep the
                                // same length and matching indexes.
                                val ringtoneName = ringtoneManager.getRingtone(position).getTitle(this@MainActivity) ?: ""
                                val ringtoneUri = ringtoneManager.getRingtoneUri(position).toString()
                                ringtoneNames.add(ringtoneName)
                                ringtoneUris.add(ringtoneUri)
                            } while (cursor.moveToNext())
                        }
                        cursor.close()
                        DataHelper.ringtoneNames = ringtoneNames
                        DataHelper.ringtoneUris = ringtoneUris
                    }
                }
            }
            deferredJob.await()
            // Runs only after the lists are stored, so DataHelper already holds them when
            // SettingsActivity starts.
            goToSetting()
        }
    }

    internal fun goToSetting() {
        startActivity(Intent(this, SettingsActivity::class.java))
        // Finishing removes this activity from the back stack, so leaving settings does not return
        // to this instance.
        finish()
    }
    // </editor-fold>

    // Helper Functions
    // <editor-fold defaultstate="collapsed">
    private fun showToast(msg: String) {
        // Messages are always logged; a toast appears only in dev mode.
        Logger.d(msg)
        if (WebAppKit.getPreferenceAsBoolean(R.string.pref_dev_mode_key, false)) {
            Toast.makeText(WebAppKit.appContext, msg, Toast.LENGTH_SHORT).show()
        }
    }
    // </editor-fold>

    inner class BatteryChangeReceiver: BroadcastReceiver() {
        /**
         * Declared inner so it can reach the activity's WebView and showToast.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                val status = it.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
                val level = it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale = it.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                var batteryPct: Int? = null
                if (level > -1 && scale > -1) {
                    // Integer division: level 37 on scale 50 gives 37 * 100 / 50 = 74.
                    batteryPct = level * 100 / scale
                }
                // A missing level or scale is reported as 0.
                val batteryLevel = batteryPct ?: 0
                val chargePlug = it.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
                showToast("Battery Status: $status, Level: $batteryLevel, ChargePlug: $chargePlug")
                // The status is serialized with Gson and handed, wrapped in single quotes, as one
                // string argument to the page's showBatteryStatus function.
                webView_main.loadUrl("javascript:showBatteryStatus('${Gson().toJson(BatteryStatus(status, batteryLevel, chargePlug))}')")
            }
        }
    }
}
