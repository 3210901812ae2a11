/*
 * Writes one message to the player: the UPDATE_BUZZER_STATE code followed directly by the given
 * newState as text, for example the code then 2.
 */
package com.MiteRa.SAXBuzzer.view

import com.MiteRa.SAXBuzzer.utils.ManagerNetworkPlayer

internal class BuzzerStateUpdateAction(
    private val networkPlayer: ManagerNetworkPlayer,
    private val newState: Int
) : () -> Unit {
    override fun invoke() {
        networkPlayer.write(ManagerNetworkPlayer.UPDATE_BUZZER_STATE.toString() + newState)
    }
}
