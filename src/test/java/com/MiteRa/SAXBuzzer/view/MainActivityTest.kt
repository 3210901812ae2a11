/*
 * Checks the main menu. It shows the version and release-notes title, and its notes panel is open
 * at first, closes on a header tap and stays closed on the next launch. Its three buttons start
 * the setup, join and offline buzzer screens.
 */
package com.MiteRa.SAXBuzzer.view

import android.view.View
import android.widget.TextView
import com.MiteRa.SAXBuzzer.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun menuShowsVersionRemembersClosedNotesAndOpensEachScreen() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("2.0.7", first.findViewById<TextView>(R.id.main_app_version).text.toString())
        assertEquals("What's new in 2.0.7", first.findViewById<TextView>(R.id.tv_release_notes_title).text.toString())
        val notes = first.findViewById<View>(R.id.expansion_layout_container_info)
        assertEquals(View.VISIBLE, notes.visibility)

        first.findViewById<View>(R.id.expansion_layout_container).performClick()
        assertEquals(View.GONE, notes.visibility)

        // The second MainActivity shares stored settings with the first, so the panel closed above
        // must come back closed. A tap opens it again.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val notesAgain = again.findViewById<View>(R.id.expansion_layout_container_info)
        assertEquals(View.GONE, notesAgain.visibility)
        again.findViewById<View>(R.id.expansion_layout_container).performClick()
        assertEquals(View.VISIBLE, notesAgain.visibility)

        val screens = mapOf(
            R.id.main_btn_manager to ManagerSetupServer::class.java,
            R.id.main_btn_player to PlayerJoinServer::class.java,
            R.id.main_btn_buzzer_offline to BuzzerOffline::class.java
        )
        // nextStartedActivity takes the started intents in the order they were started, so each
        // click is checked against the one screen it opened.
        for ((button, screen) in screens) {
            again.findViewById<View>(button).performClick()
            assertEquals(screen.name, shadowOf(again).nextStartedActivity.component!!.className)
        }
    }
}
