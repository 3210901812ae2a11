/*
 * Accepts free-for-all player connections on the manager's server socket, one after another, until
 * an exception ends the loop; IOExceptions are logged. Each socket gets a new player from the
 * manager and a ManagerNetworkPlayer linked back to that player. The network player is started,
 * greeted with MANAGER_CONNECTED plus the game type, and only then added to the manager's
 * networkPlayers list. The finally block closes the socket on every exit.
 */
package com.MiteRa.SAXBuzzer.view

import android.util.Log
import com.MiteRa.SAXBuzzer.utils.ManagerNetworkPlayer
import java.io.IOException
import java.net.ServerSocket

internal class FfaAcceptLoop(
    private val serverSocket: ServerSocket,
    private val manager: ManagerPlay
) : () -> Unit {
    override fun invoke() {
        try {
            while (true) {
                val clientSocket = serverSocket.accept()
                val newPlayer = manager.addPlayer()
                val networkPlayer = ManagerNetworkPlayer(manager, clientSocket, newPlayer)
                newPlayer.networkPlayer = networkPlayer
                // write() drops messages until run() has started the player, so run comes first.
                networkPlayer.run()
                networkPlayer.write(ManagerNetworkPlayer.MANAGER_CONNECTED.toString() + manager.gameType)
                manager.networkPlayers.add(networkPlayer)
            }
        } catch (e: IOException) {
            Log.e("ManagerPlay", "Error in server socket loop", e)
        } finally {
            try {
                serverSocket.close()
            } catch (e: IOException) {
                Log.e("ManagerPlay", "Error closing server socket", e)
            }
        }
    }
}
