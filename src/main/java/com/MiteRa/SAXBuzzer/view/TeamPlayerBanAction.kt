/*
 * Bans the player through the manager's settings helper, then shows a short toast naming the
 * player; runOnUiThread makes the toast appear on the UI thread.
 */
package com.MiteRa.SAXBuzzer.view

import android.widget.Toast
import com.MiteRa.SAXBuzzer.R
import com.MiteRa.SAXBuzzer.model.Player

internal class TeamPlayerBanAction(private val player: Player, private val manager: ManagerPlay) : () -> Unit {
    override fun invoke() {
        player.ban(manager.settingsHelper)
        manager.runOnUiThread {
            Toast.makeText(
                manager,
                manager.getString(R.string.toast_manager_banned_player, player.networkPlayer.playerName),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
