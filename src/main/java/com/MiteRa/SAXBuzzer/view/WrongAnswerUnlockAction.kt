package com.MiteRa.SAXBuzzer.view

import com.MiteRa.SAXBuzzer.utils.ManagerNetworkPlayer

internal class WrongAnswerUnlockAction(private val networkPlayer: ManagerNetworkPlayer) : () -> Unit {
    override fun invoke() {
        // This is the same text BuzzerStateUpdateAction sends for newState 101.
        networkPlayer.write("1100101")
    }
}
