package com.fenletor.webappkit.model

// status and chargePlug are BatteryManager's values; level is a percentage.
data class BatteryStatus(val status: Int, val level: Int, val chargePlug: Int)
