/*
 * Connects a player device to the game host over a TCP socket and exchanges newline-terminated
 * text messages that start with a numeric code. The constructor opens the socket and its reader
 * and writer. run() then starts a background thread that reads lines and matches each one by
 * prefix against the host's codes. Each match either updates the Buzzer or calls back into the
 * PlayerPlay activity, with toasts posted to the UI thread. write() sends a line under the
 * object's lock, and both shutdown paths clear the shared running flag before closing the socket;
 * only managerShutdown also finishes the activity.
 */
package com.MiteRa.SAXBuzzer.utils

import android.provider.Settings
import android.widget.Toast
import com.MiteRa.SAXBuzzer.R
import com.MiteRa.SAXBuzzer.model.Buzzer
import com.MiteRa.SAXBuzzer.model.MenuRadioButton
import com.MiteRa.SAXBuzzer.view.PlayerPlay
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.Socket
import java.nio.charset.Charset
import java.util.Scanner
import kotlin.concurrent.thread

class PlayerNetworkManager(

    private var activity : PlayerPlay,
    private var buzzer : Buzzer,
    address: InetAddress?,
    port : Int) {

    @Volatile
    private var running = false
    /**
     * Stays null if the connection failed in init, and then run() and write() both do nothing.
     */
    private var socket : Socket? = null
    private var reader : Scanner? = null
    private var writer : OutputStream? = null
    /**
     * Read once, at construction, from the device's secure settings.
     */
    val androidId = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)

    companion object {
        // SERVER_ manager
        const val UPDATE_PLAYER_NAME = 2200
        const val SEND_TEAM_CHOSEN = 2201
        // SERVER_ player
        const val PLAYER_CONNECTED = 2000
        // playerShutdown sends this code before closing the socket.
        const val PLAYER_DISCONNECTED = 2001
        const val BUZZER_ACTIVATED = 2100
    }

    init {
        try {
            // Connecting blocks until the host answers or fails. An IOException from it or from
            // opening the streams leaves the fields as set so far and goes to
            // handleConnectionError.
            socket = Socket(address, port)
            reader = Scanner(this.socket!!.getInputStream())
            writer = this.socket!!.getOutputStream()
        } catch (e: IOException) {
            handleConnectionError(e)
        }
    }

    fun run() {
        if (socket != null && !socket!!.isClosed) {
            // The loop gets its own thread because nextLine() blocks until a full line arrives.
            thread {
                running = true
                var messageCode: String?
                while (running) {
                    try {
                        // A null reader ends the loop at once. When the stream ends, nextLine()
                        // throws NoSuchElementException, and the catch below turns that into
                        // playerShutdown.
                        messageCode = reader?.nextLine() ?: break

                        // Branches are tested in order and the first code that prefixes the line
                        // wins; a line that matches none is ignored.
                        when {
                            // These four branches end the session from the host's side:
                            // managerShutdown stops the loop and finishes the activity, and the
                            // toast tells the player why.
                            messageCode.startsWith(ManagerNetworkPlayer.MANAGER_DISCONNECTED.toString()) -> {
                                managerShutdown()
                                activity.runOnUiThread {
                                    Toast.makeText(activity, activity.getString(R.string.toast_player_connection_lost), Toast.LENGTH_SHORT).show()
                                }
                            }
                            messageCode.startsWith(ManagerNetworkPlayer.PLAYER_BANNED.toString()) -> {
                                managerShutdown()
                                activity.runOnUiThread {
                                    Toast.makeText(activity, activity.getString(R.string.toast_player_banned), Toast.LENGTH_SHORT).show()
                                }
                            }
                            messageCode.startsWith(ManagerNetworkPlayer.PLAYER_KICKED.toString()) -> {
                                managerShutdown()
                                activity.runOnUiThread {
                                    Toast.makeText(activity, activity.getString(R.string.toast_player_kicked), Toast.LENGTH_SHORT).show()
                                }
                            }
                            messageCode.startsWith(ManagerNetworkPlayer.PLAYER_NOT_ALLOWED.toString()) -> {
                                managerShutdown()
                                activity.runOnUiThread {
                                    Toast.makeText(activity, activity.getString(R.string.toast_player_not_allowed), Toast.LENGTH_SHORT).show()
                                }
                            }
                            // Being allowed in keeps the connection open and only informs the
                            // player.
                            messageCode.startsWith(ManagerNetworkPlayer.PLAYER_ALLOWED.toString()) -> {
                                activity.runOnUiThread {
                                    Toast.makeText(activity, activity.getString(R.string.toast_player_joined_game), Toast.LENGTH_SHORT).show()
                                }
                            }
                            // Receive action to do from server
                            messageCode.startsWith(ManagerNetworkPlayer.MANAGER_CONNECTED.toString()) -> {
                                // Drops the first four characters and parses the rest as a number.
                                // A non-numeric payload is ignored, and only the team game type
                                // opens the team choice.
                                val indicator = messageCode.substring(4).toIntOrNull()
                                if (indicator != null) {
                                    if (indicator == MenuRadioButton.MANAGER_GAME_TYPE_TEAMS) {
                                        activity.showTeamChoiceLayout()
                                    }
                                }
                            }
                            // Receive list of teams and information from server
                            messageCode.startsWith(ManagerNetworkPlayer.SEND_TEAM_NAME.toString()) -> {
                                // For example "12000%Red" gives team number "0" and team name
                                // "Red". Without a '%', both get the whole payload.
                                val teamNumber = messageCode.substring(4).substringBefore(ManagerNetworkPlayer.SEND_TEAM_NAME_DELIMITER)
                                val teamName = messageCode.substring(4).substringAfter(ManagerNetworkPlayer.SEND_TEAM_NAME_DELIMITER)
                                activity.addTeamReceived(teamNumber, teamName)
                            }
                            // Receive buzzer state from server
                            messageCode.startsWith(ManagerNetworkPlayer.UPDATE_BUZZER_STATE.toString()) -> {
                                // Read before updateState so the unlock toast fires only on a
                                // change out of STATE_FORBIDDEN, not on every other state update.
                                val oldState = buzzer.state
                                val newState = messageCode.substring(4).toIntOrNull()
                                if(newState != null) {
                                    buzzer.updateState(newState)
                                    // STATE_FORBIDDEN: the host has deactivated this buzzer
                                    when (newState) {
                                        Buzzer.STATE_FORBIDDEN -> {
                                            activity.runOnUiThread {
                                                Toast.makeText(activity, activity.getString(R.string.toast_player_locked), Toast.LENGTH_SHORT).show()
                                            }
                                        }
                                        else -> {
                                            if (oldState == Buzzer.STATE_FORBIDDEN) {
                                                activity.runOnUiThread {
                                                    Toast.makeText(activity, activity.getString(R.string.toast_player_unlocked), Toast.LENGTH_SHORT).show()
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (_: Exception) {
                        // Any read or handling error ends the player's session, and the cleared
                        // running flag then stops this loop.
                        playerShutdown()
                    }
                }
            }
        }
    }

    @Synchronized fun write(message: String) {
        if (socket != null && !socket!!.isClosed) {
            try {
                // The newline marks the end of each message for a line-based reader on the other
                // side, so "2001" goes out as "2001\n".
                val newMessage = "$message\n"
                val bytes = newMessage.toByteArray(Charset.defaultCharset())
                writer?.write(bytes)
            } catch(_: Exception) {
                playerShutdown()
            }
        }
    }

    private fun managerShutdown() {
        // Cleared here, on the reading thread, so the loop reads no further: a read failing on the
        // closed connection would run playerShutdown, close the socket first and skip finish().
        running = false
        // Closing runs on a new thread, and finish() is reached only if the socket was still open
        // at this check.
        thread {
            if (socket != null && !socket!!.isClosed) {
                try {
                    socket?.close()
                } catch(_: Exception) {
                } finally {
                    // Placed in finally, so the activity closes even if close() throws.
                    activity.finish()
                }
            }
        }
    }

    fun playerShutdown() {
        // Cleared before the thread starts, so a failing read loop stops at once.
        running = false
        thread {
            if (socket != null && !socket!!.isClosed) {
                try {
                    // Tells the host first, while the socket is still open, then closes it. Errors
                    // are ignored because the connection is being dropped either way.
                    write(PLAYER_DISCONNECTED.toString())
                    socket?.close()
                } catch(_: Exception) {
                }
            }
        }
    }

    /**
     * Called from the constructor, so finish() runs on whatever thread built this object, while
     * the toast is posted to the UI thread.
     */
    private fun handleConnectionError(e: IOException) {
        activity.runOnUiThread {
            Toast.makeText(activity, activity.getString(R.string.toast_connection_failed), Toast.LENGTH_SHORT).show()
        }
        activity.finish()
    }
}
