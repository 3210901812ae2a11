package com.MiteRa.SAXBuzzer.view

import com.MiteRa.SAXBuzzer.utils.ManagerNetworkPlayer

internal class BuzzerActivatedAction(private val networkPlayer: ManagerNetworkPlayer) : () -> Unit {
    override fun invoke() {
        // This is the same text BuzzerStateUpdateAction sends for newState 100.
        networkPlayer.write("1100100")
    }
}
