/*
 * Accepts team-mode player connections on the manager's server socket in a loop until an exception
 * ends it; IOExceptions are logged, and the socket is closed on every exit. Each new socket gets a
 * player placed through initPlayerInTeamLayout and a linked ManagerNetworkPlayer, which is
 * started. The player is then sent a MANAGER_CONNECTED greeting with the game type and the names
 * of all current teams, and only after that does it join networkPlayers.
 */
package com.MiteRa.SAXBuzzer.view

import android.util.Log
import com.MiteRa.SAXBuzzer.utils.ManagerNetworkPlayer
import java.io.IOException
import java.net.ServerSocket

internal class TeamsAcceptLoop(
    private val serverSocket: ServerSocket,
    private val manager: ManagerPlay
) : () -> Unit {
    override fun invoke() {
        try {
            while (true) {
                val clientSocket = serverSocket.accept()
                val newPlayer = manager.initPlayerInTeamLayout()
                val networkPlayer = ManagerNetworkPlayer(manager, clientSocket, newPlayer)
                newPlayer.networkPlayer = networkPlayer
                // write() drops messages until run() has started the player, so run comes first.
                networkPlayer.run()
                networkPlayer.write(ManagerNetworkPlayer.MANAGER_CONNECTED.toString() + manager.gameType)
                // Each team is sent as one string: the code, the team's list index, the delimiter,
                // then the name. For example, index 1 named Blue gives SEND_TEAM_NAME, 1,
                // delimiter, Blue.
                manager.teams.forEachIndexed { index, team ->
                    networkPlayer.write(ManagerNetworkPlayer.SEND_TEAM_NAME.toString() + index + ManagerNetworkPlayer.SEND_TEAM_NAME_DELIMITER + team.name)
                }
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
