/*
 * Holds a banned player's Android ID, name and ban time, and formats the current local time in
 * that same pattern.
 */
package com.MiteRa.SAXBuzzer.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class BannedPlayer(
    val androidId: String,
    val playerName: String,
    val banDate: String // Format: yyyy-MM-dd HH:mm:ss
) {
    companion object {
        fun getCurrentDateTime(): String {
            return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        }
    }
}
