/*
 * Drives MainActivity under Robolectric through behaviour that depends on preferences, broadcasts
 * and key presses, down to the password-guarded way into SettingsActivity. setUp grants the
 * overlay permission, so a launch goes on to the manifest permissions unless a test revokes it.
 * Preferences are written under raw key strings and read at launch, so a test sets them before
 * calling Host.launch. The default page host is localhost:8080, which decides which links and
 * permission requests count as the page's own.
 */
package com.fenletor.webappkit

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.BatteryManager
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout

import androidx.appcompat.app.AlertDialog
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager

import com.fenletor.webappkit.model.DataHelper
import com.fenletor.webappkit.settings.SettingsActivity

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_main.*

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val preferences = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun setUp() {
        Host.install()
        ShadowSettings.setCanDrawOverlays(true)
    }

    /**
     * Takes the next started activity off Robolectric's queue and gives its class name, or null
     * when none was started.
     */
    private fun nextStarted() = shadowOf(app).nextStartedActivity?.component?.className

    @Test
    fun loadsThePageAddressOfThePreference() {
        preferences.edit().putString("pref_webServiceUrl", "http://localhost:9000/").commit()
        assertEquals("http://localhost:9000/", Host.webView(Host.launch()).lastLoadedUrl)
    }

    @Test
    fun fullScreenPreferenceHidesTheSystemBars() {
        val flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        // The first launch runs with the preference unset, so none of the three flags may be set.
        assertEquals(0, Host.launch().window.decorView.systemUiVisibility and flags)
        preferences.edit().putBoolean("pref_show_full_screen", true).commit()
        val activity = Host.launch()
        assertEquals(flags, activity.window.decorView.systemUiVisibility and flags)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun batteryStateReachesThePage() {
        // Pausing and resuming before any broadcast checks that the page still gets the battery
        // state after a resume.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().pause().resume()
        val activity = controller.get()
        // Before any battery broadcast every field reads -1.
        assertEquals("""{"status":-1,"level":-1,"chargePlug":-1}""", Host.bridge(activity).getBatteryStatus())
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
            .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB))
        Host.idle()
        // The level becomes a percentage: EXTRA_LEVEL 45 of EXTRA_SCALE 50 gives 90. Charging is
        // status 2 and USB is plug 2.
        val json = """{"status":2,"level":90,"chargePlug":2}"""
        // The new state is pushed to the page by loading a javascript: URL that calls
        // showBatteryStatus with the JSON.
        assertEquals("javascript:showBatteryStatus('$json')", Host.webView(activity).lastLoadedUrl)
        assertEquals(json, Host.bridge(activity).getBatteryStatus())
        val listening = { shadowOf(app).registeredReceivers.count { it.broadcastReceiver is MainActivity.BatteryChangeReceiver } }
        // The receiver must be unregistered when the activity stops and registered once again when
        // it resumes.
        controller.pause().stop()
        assertEquals(0, listening())
        controller.start().resume()
        assertEquals(1, listening())
    }

    @Test
    fun backAsksBeforeLeaving() {
        val activity = Host.launch()
        // Back asks first: the negative button must leave the activity running, and the positive
        // one must finish it.
        activity.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Host.idle()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun asksForOverlayFirstThenTheManifestPermissions() {
        // With overlays denied, the launch must open the overlay settings screen before asking for
        // anything else.
        ShadowSettings.setCanDrawOverlays(false)
        Host.launch()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
        ShadowSettings.setCanDrawOverlays(true)
        val activity = Host.launch()
        val requested = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(requested.containsAll(listOf("android.permission.CAMERA", "android.permission.RECEIVE_BOOT_COMPLETED")))
        // A result for request code 1 with every permission denied (-1) must open the app's
        // details settings.
        activity.onRequestPermissionsResult(1, requested.toTypedArray(), IntArray(requested.size) { -1 })
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun linksOfThePageStayInTheWebViewAndOthersOpenInTheBrowser() {
        val webView = Host.launch().webView_main
        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf<String, String>()
        }
        // A link on the page's host is loaded by the WebView itself. Both cases return true
        // because the WebView never loads the URL on its own.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request("http://localhost:8080/next")))
        assertEquals("http://localhost:8080/next", shadowOf(webView).lastLoadedUrl)
        // A link on another host leaves lastLoadedUrl unchanged and goes out as an intent carrying
        // the URL.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request("https://example.com/")))
        assertEquals("http://localhost:8080/next", shadowOf(webView).lastLoadedUrl)
        assertEquals("https://example.com/", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun onlyThePageGetsCameraAndMicrophone() {
        val granted = mutableListOf<String>()
        fun request(origin: String) = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<out String>) { granted += origin }
            override fun deny() {}
        }
        val client = Host.launch().webView_main.webChromeClient!!
        // Only the origin on the page's host is granted; the other request records no grant.
        client.onPermissionRequest(request("http://localhost:8080/"))
        client.onPermissionRequest(request("https://example.com/"))
        assertEquals(listOf("http://localhost:8080/"), granted)
    }

    @Test
    fun aCrashedPageRendererGetsANewPage() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val webView = controller.get().webView_main
        // A crashed renderer must make the activity replace its WebView with a new one that loads
        // the page address again.
        shadowOf(webView).webViewClient.onRenderProcessGone(webView, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
        Host.idle()
        assertNotSame(webView, controller.get().webView_main)
        assertEquals("http://localhost:8080/", Host.webView(controller.get()).lastLoadedUrl)
    }

    @Test
    fun tenTapsWithinTenSecondsAskForThePassword() {
        val activity = Host.launch()
        val button = activity.view_setting_button
        // The count restarts after ten seconds: nine taps, the wait, then nine more still show no
        // dialog, and the tenth tap in the new window does.
        repeat(9) { button.performClick() }
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        repeat(9) { button.performClick() }
        Host.idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag("PasswordDialog"))
        button.performClick()
        Host.idle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun onlyTheRightPasswordOpensSettingsWithTheRingtones() {
        val activity = Host.launch()
        activity.openPasswordDialog()
        Host.idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val password = dialog.findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText
        // Here 1234 is wrong and 0000 opens settings. A wrong entry must keep the dialog open and
        // start nothing.
        password.setText("1234")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
        assertTrue(dialog.isShowing)
        assertNull(nextStarted())
        password.setText("0000")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idle()
        assertFalse(dialog.isShowing)
        // The progress bar shows, and SettingsActivity starts later, so its start is awaited with
        // waitFor; MainActivity finishes itself.
        assertEquals(View.VISIBLE, activity.progressBar_mainActivity_main.visibility)
        assertEquals(SettingsActivity::class.java.name, Host.waitFor { nextStarted() })
        assertTrue(activity.isFinishing)
        // The names hold Default first, then the catalogue's ringtones, and entry 3 is media id 3.
        assertEquals(listOf("Default", "Bell", "Chime", "Marimba"), DataHelper.ringtoneNames)
        assertEquals("content://media/internal/audio/media/3", DataHelper.ringtoneUris[3])
    }

    @Test
    fun menuKeyOpensSettings() {
        val activity = Host.launch()
        // The menu key skips the password and opens settings directly, finishing MainActivity.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        assertEquals(SettingsActivity::class.java.name, nextStarted())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aChangedSettingIsReadWhenBackStartsThePageAgain() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val fragment = settings.supportFragmentManager.fragments.single() as PreferenceFragmentCompat
        // Setting the text writes the shared preferences, so the MainActivity built from the
        // intent that back started loads the new address.
        fragment.findPreference<EditTextPreference>(settings.getString(R.string.pref_webServiceUrl_key))!!.text = "http://localhost:9000/"
        settings.onBackPressed()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertEquals("http://localhost:9000/", Host.webView(activity).lastLoadedUrl)
    }
}
