/*
 * Kicks the player, then posts a short toast naming the player to the manager's UI thread through
 * runOnUiThread.
 */
package com.MiteRa.SAXBuzzer.view

import android.widget.Toast
import com.MiteRa.SAXBuzzer.R
import com.MiteRa.SAXBuzzer.model.Player

internal class FfaPlayerKickAction(private val player: Player, private val manager: ManagerPlay) : () -> Unit {
    override fun invoke() {
        player.kick()
        manager.runOnUiThread {
            Toast.makeText(
                manager,
                manager.getString(R.string.toast_manager_kicked_player, player.networkPlayer.playerName),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
