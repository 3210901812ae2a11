/*
 * Keeps one player's socket connection on the manager side. A single reader thread reads
 * newline-terminated lines and hands each one, by its leading code, to a handler that updates the
 * player's view, its team or the activity. Outgoing messages are queued on a single-thread writer
 * executor and sent one at a time in order. There are two ways to close: managerShutDown queues
 * MANAGER_DISCONNECTED before tearing down, while playerShutdown closes the socket directly after
 * the peer leaves. Both end in releaseThreads. The volatile running flag is shared by the read
 * loop, the writer tasks and both shutdowns, and run must be called once after construction before
 * anything is read.
 */
package com.MiteRa.SAXBuzzer.utils

import android.util.Log
import android.view.ViewGroup
import android.widget.Toast
import com.MiteRa.SAXBuzzer.R
import com.MiteRa.SAXBuzzer.model.Player
import com.MiteRa.SAXBuzzer.view.ManagerPlay
import java.io.IOException
import java.io.OutputStream
import java.net.Socket
import java.nio.charset.Charset
import java.util.Scanner
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ManagerNetworkPlayer @Throws(IOException::class) constructor(
    private val activity: ManagerPlay,
    private val socket: Socket,
    val player: Player
) {

    /**
     * Stays null until a PLAYER_CONNECTED line arrives, and is then compared against the banned
     * list.
     */
    var playerIdAndroid: String? = null
    /**
     * Stays null until the first UPDATE_PLAYER_NAME line arrives.
     */
    var playerName: String? = null

    /**
     * nextLine blocks the reader thread until a full line arrives, and throws once the stream ends
     * or the socket closes.
     */
    private val reader: Scanner = Scanner(socket.getInputStream())
    private val writer: OutputStream = socket.getOutputStream()

    /**
     * Using one thread makes writes go out one at a time, in the order they were queued.
     */
    private val writerExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val readerExecutor = Executors.newSingleThreadExecutor()

    /**
     * Volatile because the reader thread, the writer tasks and whichever thread shuts down all
     * read and clear it.
     */
    @Volatile
    private var running = false

    /**
     * Interrupts the reader task when the runtime exits; releaseThreads removes it so the runtime
     * stops holding this object.
     */
    private val shutdownHook = Thread { readerExecutor.shutdownNow() }

    init {
        Runtime.getRuntime().addShutdownHook(shutdownHook)
    }

    fun run() {
        running = true

        // This one long-running task loops until running is cleared.
        readerExecutor.submit {
            while (running) {
                try {
                    // The first prefix that matches wins, and a line that matches no code is
                    // ignored.
                    val message = reader.nextLine()
                    when {
                        message.startsWith(PlayerNetworkManager.PLAYER_DISCONNECTED.toString()) -> handlePlayerDisconnected()
                        message.startsWith(PlayerNetworkManager.PLAYER_CONNECTED.toString()) -> handlePlayerConnected(message)
                        message.startsWith(PlayerNetworkManager.UPDATE_PLAYER_NAME.toString()) -> handleUpdatePlayerName(message)
                        message.startsWith(PlayerNetworkManager.SEND_TEAM_CHOSEN.toString()) -> handleSendTeamChosen(message)
                        message.startsWith(PlayerNetworkManager.BUZZER_ACTIVATED.toString()) -> handleBuzzerActivated()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Cleared here, on the reading thread, so a failed read shuts the player down
                    // once; a shutdown already under way has cleared it before closing the socket.
                    if (running) {
                        running = false
                        managerShutDown()
                    }
                }
            }
        }
    }

    private fun handlePlayerDisconnected() {
        playerShutdown()
        this.activity.runOnUiThread {
            Toast.makeText(
                this.activity,
                this.activity.getString(R.string.toast_manager_player_left, this.playerName),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun handlePlayerConnected(message: String) {
        // Keeps everything after the first four characters. A shorter line throws, and the read
        // loop's catch then shuts the player down.
        this.playerIdAndroid = message.substring(4)
        // check if player is banned
        val playerBanned = this.activity.settingsHelper.getBannedPlayers().any { it.androidId == this.playerIdAndroid }
        // A ban takes precedence over whether the game is currently open to join.
        if (playerBanned) {
            this.player.notAllowed()
        }
        else {
            if (this.activity.isGameOpenToJoin) {
                this.player.allowed()
            }
            else {
                this.player.notAllowed()
            }
        }
    }

    private fun handleUpdatePlayerName(message: String) {
        this.playerName = message.substring(4)
        this.player.updateNameTextView(this.playerName.toString())
    }

    private fun handleSendTeamChosen(message: String) {
        // A payload that is not numeric gives null, and the message is dropped.
        val id = message.substring(4).toIntOrNull()
        if (id != null) {
            this.activity.setTeam(this, id)
            this.activity.runOnUiThread {
                Toast.makeText(
                    this.activity,
                    this.activity.getString(R.string.toast_manager_new_player_joined_team, playerName, this.activity.getTeamName(id)),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    private fun handleBuzzerActivated() {
        // Passes this handle so the activity knows which player buzzed.
        this.activity.buzzerActivated(this)
    }

    private fun removePlayer() {
        // Called from the reader and writer threads, so the view removal is posted to the UI
        // thread.
        activity.runOnUiThread {
            val layout = player.layout
            val parent = layout.parent
            if (parent is ViewGroup) {
                parent.removeView(layout)
            }
        }
    }

    /**
     * The lambdas below lock the same instance monitor, so the send and the socket close inside a
     * task do not interleave with shutdown work.
     */
    @Synchronized
    fun write(message: String) {
        Log.i("SyncBuzzer", "write - Attempting to write message")
        // Once releaseThreads has shut the executor down, the call returns without sending
        // anything.
        if (writerExecutor.isShutdown) return
        writerExecutor.execute {
            // After running is cleared, only the disconnect notice that managerShutDown queues can
            // still be sent.
            if (!running && message != MANAGER_DISCONNECTED.toString()) {
                Log.w("SyncBuzzer", "write - Not running and message is not MANAGER_DISCONNECTED")
                return@execute
            }

            synchronized(this) {
                try {
                    if (socket.isClosed) {
                        Log.w("SyncBuzzer", "Socket is closed, cannot write message")
                    } else {
                        Log.i("SyncBuzzer", "write - Sending message: $message")
                        val formattedMessage = "$message\n"
                        // The trailing newline ends the line, and the text is encoded with the
                        // platform default charset.
                        val bytes = formattedMessage.toByteArray(Charset.defaultCharset())
                        writer.write(bytes)
                        writer.flush()

                        // Close socket if message is MANAGER_DISCONNECTED
                        if (message == MANAGER_DISCONNECTED.toString()) {
                            // Clearing running before closing means the reader's resulting read
                            // failure skips its own call to managerShutDown.
                            running = false
                            socket.close()
                        }
                        Log.i("SyncBuzzer", "write - Message sent successfully")
                    }
                } catch (e: Exception) {
                    Log.e("SyncBuzzer", "write - Error while writing message", e)

                    // Run cleanup only if the message is not MANAGER_DISCONNECTED
                    if (message != MANAGER_DISCONNECTED.toString()) {
                        managerShutDown()
                    }
                }
            }
        }
    }

    /**
     * Close the connection in good order
     */
    fun managerShutDown() {
        Log.i("SyncBuzzer", "managerShutDown - Initiating shutdown")
        // A repeated call after the executors are released does nothing.
        if (writerExecutor.isShutdown) return
        removePlayer()
        // This task is queued behind any pending writes, so earlier messages go out first.
        writerExecutor.execute {
            synchronized(this) {
                running = false
                try {
                    if (!socket.isClosed) {
                        // Queues a second task before the finally block calls shutdown; shutdown
                        // still lets that task run, and it sends the notice and closes the socket.
                        write(MANAGER_DISCONNECTED.toString())
                        Log.i("SyncBuzzer", "managerShutDown - Closing socket")
                    }
                } catch (e: Exception) {
                    Log.e("SyncBuzzer", "managerShutDown - Error while closing socket", e)
                } finally {
                    // Runs whether or not queuing the notice failed, so the player is always taken
                    // off its team and out of the activity.
                    this.player.team?.removePlayer(this@ManagerNetworkPlayer)
                    this.activity.removePlayer(this@ManagerNetworkPlayer)
                    releaseThreads()
                }
            }
            Log.i("SyncBuzzer", "managerShutDown - Shutdown complete")
        }
    }

    /**
     * Close the connection in good order after the player has left
     */
    private fun playerShutdown() {
        // Runs on the reader thread when the peer reports it has left, so nothing is sent back.
        removePlayer()
        // Clearing running here ends the read loop once this handler returns.
        running = false
        try {
            if (!socket.isClosed) {
                socket.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        this.player.team?.removePlayer(this)
        this.activity.removePlayer(this)
        releaseThreads()
    }

    /**
     * Let both threads end once their last tasks are done, and drop the shutdown hook that holds this
     * player
     */
    @Synchronized
    private fun releaseThreads() {
        Runtime.getRuntime().removeShutdownHook(shutdownHook)
        // shutdown only stops new tasks; tasks already queued still run, so the final notice is
        // still sent.
        readerExecutor.shutdown()
        writerExecutor.shutdown()
    }

    companion object {
        const val TAG = "SB_ManagerNetworkPlayer"

        /**
         * These codes are sent as their decimal text through write.
         */
        const val MANAGER_CONNECTED = 1000
        const val MANAGER_DISCONNECTED = 1001
        const val UPDATE_BUZZER_STATE = 1100
        const val SEND_TEAM_NAME = 1200
        const val SEND_TEAM_NAME_DELIMITER = '%'
        const val PLAYER_KICKED = 1300
        const val PLAYER_BANNED = 1301
        const val PLAYER_NOT_ALLOWED = 1302
        const val PLAYER_ALLOWED = 1303
    }
}
