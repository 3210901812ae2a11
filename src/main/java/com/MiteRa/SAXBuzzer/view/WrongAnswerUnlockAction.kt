/*
 * Writes one message to the player: the UPDATE_BUZZER_STATE code with Buzzer.STATE_UNLOCKED
 * appended as text, with no separator.
 */
package com.MiteRa.SAXBuzzer.view

import com.MiteRa.SAXBuzzer.model.Buzzer
import com.MiteRa.SAXBuzzer.utils.ManagerNetworkPlayer

internal class WrongAnswerUnlockAction(private val networkPlayer: ManagerNetworkPlayer) : () -> Unit {
    override fun invoke() {
        networkPlayer.write(ManagerNetworkPlayer.UPDATE_BUZZER_STATE.toString() + Buzzer.STATE_UNLOCKED)
    }
}
