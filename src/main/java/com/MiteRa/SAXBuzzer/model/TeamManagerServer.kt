package com.MiteRa.SAXBuzzer.model

import android.widget.EditText
import android.widget.LinearLayout

/**
 * Represents a team within the SAXBuzzer manager server mode.
 * This class manages the UI components and functionality of a team layout.
 */
class TeamManagerServer(
    val layout: LinearLayout,
    val editText: EditText,
) {
}
