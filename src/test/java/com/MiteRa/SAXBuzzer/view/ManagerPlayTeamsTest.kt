/*
 * Runs a team game (type 201) with teams Red and Blue over loopback. Each player chooses a team on
 * its own screen, and the host files the player under the matching Team in host.teams. Buzzes and
 * answers are then tracked per team, and every player's buzzer follows its team's outcome.
 */
package com.MiteRa.SAXBuzzer.view

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.MiteRa.SAXBuzzer.Loopback.buzzer
import com.MiteRa.SAXBuzzer.Loopback.click
import com.MiteRa.SAXBuzzer.Loopback.host
import com.MiteRa.SAXBuzzer.Loopback.join
import com.MiteRa.SAXBuzzer.Loopback.seen
import com.MiteRa.SAXBuzzer.Loopback.texts
import com.MiteRa.SAXBuzzer.Loopback.toasted
import com.MiteRa.SAXBuzzer.Loopback.waitFor
import com.MiteRa.SAXBuzzer.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ManagerPlayTeamsTest {

    /**
     * Waits for the team panel to show exactly Red and Blue. OK stays disabled until a radio
     * button is chosen. After OK, the player's title must end with "(team)" and the play panel
     * must be visible.
     */
    private fun chooseTeam(player: PlayerPlay, team: String) {
        val group = player.findViewById<RadioGroup>(R.id.player_play_team_choice_radio_group)
        waitFor("the team choice") {
            player.findViewById<View>(R.id.player_play_team_choice).visibility == View.VISIBLE && texts(group) == listOf("Red", "Blue")
        }
        val ok = player.findViewById<Button>(R.id.player_play_team_choice_btn_ok)
        assertFalse(ok.isEnabled)
        (0 until group.childCount).map { group.getChildAt(it) as RadioButton }.first { it.text == team }.performClick()
        assertTrue(ok.isEnabled)
        ok.performClick()
        waitFor("$team in the title") { player.findViewById<TextView>(R.id.player_play_player_name).text.toString().endsWith("($team)") }
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.player_play).visibility)
    }

    @Test
    fun teamGameWithTwoTeams() {
        val game = host(201, "Red", "Blue")
        val host = game.get()
        val ann = join(host, "Ann", "device-a").get()
        val cid = join(host, "Cid", "device-c").get()
        val bob = join(host, "Bob", "device-b").get()
        chooseTeam(ann, "Red")
        chooseTeam(cid, "Red")
        chooseTeam(bob, "Blue")
        // host.teams keeps the order of the TEAM_NAMES extra, so the first entry is Red.
        val (red, blue) = host.teams
        waitFor("players under their teams") { red.players.size == 2 && blue.players.size == 1 }
        assertTrue(toasted("Ann joined Red") && toasted("Bob joined Blue"))
        waitFor("names in the team lists") { texts(red.playerLayout).containsAll(listOf("Ann", "Cid")) }

        // The team header is child 0 of the list's parent, and its child 1 toggles the hidden
        // player list open and shut.
        val teamRow = (red.playerLayout.parent as ViewGroup).getChildAt(0) as ViewGroup
        assertEquals(View.GONE, red.playerLayout.visibility)
        teamRow.getChildAt(1).performClick()
        assertEquals(View.VISIBLE, red.playerLayout.visibility)
        teamRow.getChildAt(1).performClick()
        assertEquals(View.GONE, red.playerLayout.visibility)

        host.click(R.id.manager_play_btn_unlock)
        waitFor("all unlocked") { listOf(ann, cid, bob).all { buzzer(it) == "BUZZER UNLOCKED" } }

        ann.findViewById<View>(R.id.player_play_buzzer).performClick()
        // Ann's buzz activates her teammate Cid too, while Bob on the other team is locked.
        waitFor("Red to win the buzz") { red.state == 102 && buzzer(cid) == "BUZZER ACTIVATED" && buzzer(bob) == "BUZZER LOCKED" }
        assertEquals(R.drawable.icon_buzzer_green, shadowOf(teamRow.findViewById<ImageView>(1).drawable).createdFromResId)
        val annRow = seen(host, "Ann")!!.player
        // Ann's own row gets state 105 and the pressed status drawable, while her team gets 102.
        assertEquals(105, annRow.state)
        assertEquals(
            R.drawable.manager_play_team_player_status_pressed,
            shadowOf(annRow.layout.findViewById<ImageView>(1).drawable).createdFromResId
        )
        assertEquals(100, blue.state)

        host.click(R.id.manager_play_btn_answer_right)
        // The point goes to the Red header's score text, and Blue's header still shows 0.
        waitFor("a point for Red") { texts(teamRow).contains("1") && buzzer(bob) == "BUZZER UNLOCKED" }
        assertTrue(texts((blue.playerLayout.parent as ViewGroup).getChildAt(0)).contains("0"))

        bob.findViewById<View>(R.id.player_play_buzzer).performClick()
        waitFor("Blue to win the buzz") { blue.state == 102 && buzzer(ann) == "BUZZER LOCKED" && buzzer(cid) == "BUZZER LOCKED" }
        host.click(R.id.manager_play_btn_answer_wrong)
        // A wrong answer from Blue marks Bob wrong (team state 103) and unlocks both Red players.
        waitFor("Blue wrong, Red unlocked") { buzzer(bob) == "BUZZER WRONG" && buzzer(ann) == "BUZZER UNLOCKED" && buzzer(cid) == "BUZZER UNLOCKED" }
        assertEquals(103, blue.state)
        game.pause().stop().destroy()
    }
}
