/*
 * Pairs a team's number and name with its RadioButton.
 */
package com.MiteRa.SAXBuzzer.model

import android.widget.RadioButton

class TeamReceived(
    val teamNumber: String,
    val teamName: String,
    val radioButton: RadioButton
)
