package com.fenletor.webappkit.model

// The device's ringtones, filled by MainActivity for the settings screen: names and their values.
object DataHelper {
    var ringtoneNames = arrayListOf<String>()
    var ringtoneUris = arrayListOf<String>()
}
