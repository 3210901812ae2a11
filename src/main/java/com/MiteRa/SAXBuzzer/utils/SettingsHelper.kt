/*
 * Stores app settings and the banned-player list in one private SharedPreferences file, with typed
 * save and read methods for strings, ints and booleans. Banned players are kept as a single JSON
 * string that is read, changed and written back whole.
 */
package com.MiteRa.SAXBuzzer.utils

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.MiteRa.SAXBuzzer.model.BannedPlayer
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class SettingsHelper(var activity : Activity) {

    // Constructor
    private val sharedPref: SharedPreferences? = activity.getSharedPreferences(PREFS_NAME , Context.MODE_PRIVATE)
    /**
     * One editor is made at construction and reused by every save. Each change is applied at once,
     * and apply() writes to disk in the background.
     */
    private val editor: SharedPreferences.Editor? = sharedPref?.edit()
    private val gson = Gson()

    // Main functions
    fun save(key: String , value: String) {
        editor?.putString(key , value)
        editor?.apply()
    }

    fun save(key: String , value: Int) {
        editor?.putInt(key , value)
        editor?.apply()
    }

    fun save(key: String , status: Boolean) {
        editor?.putBoolean(key , status)
        editor?.apply()
    }

    fun getValueString(key: String): String? {
        // A missing key reads as null.
        return sharedPref?.getString(key , null)
    }

    fun getValueInt(key: String): Int? {
        // A missing key falls back to its default below, so KEY_MANAGER_TEAM_NUMBER gives 2 and
        // any unknown key gives 0.
        return sharedPref?.getInt(key , getDefaultValueInt(key))
    }

    fun getValueBoolean(key: String): Boolean? {
        // A missing key reads as false.
        return sharedPref?.getBoolean(key , false)
    }

    // Default values
    private fun getDefaultValueInt(key: String) : Int {
        return when (key){
            KEY_MANAGER_TEAM_NUMBER -> MANAGER_TEAM_NUMBER_DEF
            KEY_MANAGER_GAME_CONNEXION -> MANAGER_GAME_CONNEXION_DEF
            KEY_MANAGER_GAME_TYPE -> MANAGER_GAME_TYPE_DEF
            else -> 0
        }
    }

    // Banned players functions
    fun saveBannedPlayers(bannedPlayers: List<BannedPlayer>) {
        val json = gson.toJson(bannedPlayers)
        editor?.putString(KEY_BANNED_PLAYERS, json)
        editor?.apply()
    }

    fun getBannedPlayers(): List<BannedPlayer> {
        val json = sharedPref?.getString(KEY_BANNED_PLAYERS, null)
        return if (json != null) {
            // The TypeToken keeps the element type, so Gson builds BannedPlayer objects rather
            // than generic maps.
            val type: Type = object : TypeToken<List<BannedPlayer>>() {}.type
            gson.fromJson(json, type)
        } else {
            emptyList()
        }
    }

    fun addBannedPlayer(bannedPlayer: BannedPlayer) {
        // Reads, changes and rewrites the whole list. A player already present is added again, not
        // merged.
        val bannedPlayers = getBannedPlayers().toMutableList()
        bannedPlayers.add(bannedPlayer)
        saveBannedPlayers(bannedPlayers)
    }

    fun removeBannedPlayer(androidId: String) {
        val bannedPlayers = getBannedPlayers()
        // Removes every entry with this androidId, and the list is saved again even when none
        // matched.
        val updatedBannedPlayers = bannedPlayers.filterNot { it.androidId == androidId }
        saveBannedPlayers(updatedBannedPlayers)
    }

    companion object{
        private const val PREFS_NAME = "SyncBuzzer_saved_settings"
        const val LAST_SEEN_VERSION = "last_seen_version"

        const val KEY_PLAYER_NAME = "Player_name"

        const val KEY_MANAGER_GAME_TYPE = "Manager_game_type"
            /**
             * Each indented constant is the default or limit for the key just above it, and the
             * _DEF values feed getDefaultValueInt.
             */
            const val MANAGER_GAME_TYPE_DEF = 200
        const val KEY_MANAGER_GAME_CONNEXION = "Manager_game_connexion"
            const val MANAGER_GAME_CONNEXION_DEF = 100
        const val KEY_MANAGER_GAME_NAME = "Manager_game_name"
        const val KEY_MANAGER_TEAM_NUMBER = "Manager_team_number"
            const val MANAGER_TEAM_NUMBER_MAX = 100
            const val MANAGER_TEAM_NUMBER_DEF = 2
        const val KEY_MANAGER_TEAM_NAME = "Manager_team_name_"
        const val KEY_BANNED_PLAYERS = "Banned_players"

    }
}
