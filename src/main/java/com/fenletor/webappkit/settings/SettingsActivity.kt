/*
 * Shows the preferences from R.xml.preferences in a fragment that fills the content area, filling
 * the ringtone list from DataHelper. Leaving by back or up starts MainActivity again, so the page
 * is built anew with the changed settings.
 */
package com.fenletor.webappkit.settings

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat

import com.fenletor.webappkit.MainActivity
import com.fenletor.webappkit.R
import com.fenletor.webappkit.model.DataHelper

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportFragmentManager.beginTransaction().replace(android.R.id.content, SettingsFragment()).commit()
    }

    /**
     * Up is routed through onBackPressed so both ways out start MainActivity.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    // MainActivity finished itself when settings opened, so the way back starts it again.
    override fun onBackPressed() {
        startActivity(Intent(this, MainActivity::class.java))
        super.onBackPressed()
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, rootKey)
            // The ringtone choices are copied from DataHelper when the fragment is created; if
            // MainActivity has not filled the lists, both arrays are empty. The null-safe call
            // skips this when the key is absent from the XML.
            findPreference<ListPreference>(getString(R.string.pref_ringtone_key))?.apply {
                entries = DataHelper.ringtoneNames.toTypedArray()
                entryValues = DataHelper.ringtoneUris.toTypedArray()
            }
        }
    }
}
