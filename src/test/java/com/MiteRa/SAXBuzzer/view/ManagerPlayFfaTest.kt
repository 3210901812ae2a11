/*
 * Runs free-for-all games (type 200) end to end, with a real host screen and player screens
 * talking over loopback. After each host or player action the tests check the host's Player rows
 * and the players' buzzer texts. A row's icon is the view with id 1 and its score widget is the
 * view with id 2. The host's ManagerNetworkPlayer reader and writer executors are inspected by
 * reflection to see whether they have ended after someone leaves. Each test tears its host screen
 * down at the end.
 */
package com.MiteRa.SAXBuzzer.view

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import com.MiteRa.SAXBuzzer.Loopback.buzzer
import com.MiteRa.SAXBuzzer.Loopback.click
import com.MiteRa.SAXBuzzer.Loopback.confirm
import com.MiteRa.SAXBuzzer.Loopback.host
import com.MiteRa.SAXBuzzer.Loopback.join
import com.MiteRa.SAXBuzzer.Loopback.played
import com.MiteRa.SAXBuzzer.Loopback.seen
import com.MiteRa.SAXBuzzer.Loopback.texts
import com.MiteRa.SAXBuzzer.Loopback.toasted
import com.MiteRa.SAXBuzzer.Loopback.waitFor
import com.MiteRa.SAXBuzzer.R
import com.MiteRa.SAXBuzzer.model.Player
import com.MiteRa.SAXBuzzer.utils.ManagerNetworkPlayer
import com.MiteRa.SAXBuzzer.utils.SoundHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.ExecutorService

@RunWith(RobolectricTestRunner::class)
class ManagerPlayFfaTest {

    /**
     * createdFromResId tells which drawable resource was put on the row icon, so tests compare it
     * against R.drawable ids.
     */
    private fun icon(player: Player) = shadowOf(player.layout.findViewById<ImageView>(1).drawable).createdFromResId

    /** Whether the host's reading and writing threads for this player have ended. */
    private fun threadsEnded(player: ManagerNetworkPlayer) = listOf("readerExecutor", "writerExecutor").all {
        val field = ManagerNetworkPlayer::class.java.getDeclaredField(it).apply { isAccessible = true }
        (field.get(player) as ExecutorService).isTerminated
    }

    @Test
    fun freeForAllRoundsWithTwoPlayers() {
        val game = host(200)
        val host = game.get()
        val ann = join(host, "Ann", "device-a").get()
        val bob = join(host, "Bob", "device-b").get()
        // Each player sees "You joined the game", and the host sees one "joined" toast per name.
        waitFor("the joined toasts") { toasted("You joined the game") && toasted("Ann joined the game") && toasted("Bob joined the game") }
        val rows = host.findViewById<LinearLayout>(R.id.manager_play_players_layout)
        waitFor("both rows named") { texts(rows).containsAll(listOf("Ann", "Bob")) }
        // The host rows are taken only after both names appear. seen would give null before a
        // player's id arrives, and the !! would then fail.
        val annRow = seen(host, "Ann")!!.player
        val sounds = SoundHelper.getInstance(ann)
        // Ann's sounds must be loaded before her buzz, or the played check below could fail.
        waitFor("the sounds loaded") { sounds.areSoundsLoaded() }
        val bobRow = seen(host, "Bob")!!.player

        host.click(R.id.manager_play_btn_unlock)
        waitFor("both unlocked") { buzzer(ann) == "BUZZER UNLOCKED" && buzzer(bob) == "BUZZER UNLOCKED" }

        ann.findViewById<View>(R.id.player_play_buzzer).performClick()
        // State 102 is the value the test pairs with a won buzz. Bob, who did not buzz, must show
        // LOCKED.
        waitFor("Ann to win the buzz") { annRow.state == 102 && buzzer(bob) == "BUZZER LOCKED" }
        assertEquals(R.drawable.icon_buzzer_green, icon(annRow))
        assertEquals("BUZZER ACTIVATED", buzzer(ann))
        assertTrue(played(sounds, R.raw.buzzer_def_sound))
        // Both answer buttons are enabled only while a buzz awaits judgement. The assertion after
        // the right answer shows they are disabled again.
        assertTrue(host.findViewById<Button>(R.id.manager_play_btn_answer_right).isEnabled)
        assertTrue(host.findViewById<Button>(R.id.manager_play_btn_answer_wrong).isEnabled)

        // A right answer adds one point to the winner and unlocks every player for the next buzz.
        host.click(R.id.manager_play_btn_answer_right)
        waitFor("a point for Ann and all unlocked") { buzzer(ann) == "BUZZER UNLOCKED" && buzzer(bob) == "BUZZER UNLOCKED" }
        assertEquals(1, annRow.score)
        assertFalse(host.findViewById<Button>(R.id.manager_play_btn_answer_right).isEnabled)

        bob.findViewById<View>(R.id.player_play_buzzer).performClick()
        waitFor("Bob to win the buzz") { bobRow.state == 102 && buzzer(ann) == "BUZZER LOCKED" }
        host.click(R.id.manager_play_btn_answer_wrong)
        // A wrong answer marks Bob wrong (state 103, the value sent with STATE_WRONG_ANSWER),
        // reopens Ann's buzzer and leaves Bob's score at 0.
        waitFor("Bob wrong, Ann unlocked") { buzzer(bob) == "BUZZER WRONG" && buzzer(ann) == "BUZZER UNLOCKED" }
        assertEquals(R.drawable.icon_buzzer_wrong, icon(bobRow))
        assertEquals(0, bobRow.score)

        // Child 0 of the score widget is the minus button and child 2 is the plus button. Plus
        // raises the score from 0 to 1 and enables minus. Minus brings it back to 0 and disables
        // itself, so this widget cannot go below zero.
        val bobScore = bobRow.layout.findViewById<LinearLayout>(2)
        val minus = bobScore.getChildAt(0) as Button
        bobScore.getChildAt(2).performClick()
        assertTrue(minus.isEnabled)
        assertTrue(texts(bobScore).contains("1"))
        minus.performClick()
        assertEquals(0, bobRow.score)
        assertFalse(minus.isEnabled)

        host.click(R.id.manager_play_btn_lock)
        waitFor("all locked") { buzzer(ann) == "BUZZER LOCKED" && buzzer(bob) == "BUZZER LOCKED" }
        game.pause().stop().destroy()
    }

    @Test
    fun onlyTheFirstBuzzCountsAndWrongAnswersStayOutUntilTheNextUnlock() {
        val game = host(200)
        val host = game.get()
        val players = listOf("Ann", "Bob", "Cid").map { join(host, it, "device-$it").get() }
        // Each player screen is matched to its host row through the PLAYER_NAME extra that join
        // put on its intent.
        val rows = players.map { seen(host, it.intent.getStringExtra(PlayerJoinServer.PLAYER_NAME)!!)!!.player }
        host.click(R.id.manager_play_btn_unlock)
        waitFor("all unlocked") { players.all { buzzer(it) == "BUZZER UNLOCKED" } }

        players[0].findViewById<View>(R.id.player_play_buzzer).performClick()
        players[1].findViewById<View>(R.id.player_play_buzzer).performClick()
        // Either Ann or Bob may win, depending on which message arrives first. The test only
        // requires exactly one row in state 102 and the other two players locked.
        waitFor("one winner") { rows.count { it.state == 102 } == 1 && players.count { buzzer(it) == "BUZZER LOCKED" } == 2 }
        val first = rows.indexOfFirst { it.state == 102 }
        // Only indices 0 and 1 buzzed, so 1 - first is the one who lost the race.
        val second = 1 - first
        // The rows that did not win must go back to state 100, including the loser whose buzz came
        // second.
        assertEquals(listOf(100, 100), rows.filter { it.state != 102 }.map { it.state })

        host.click(R.id.manager_play_btn_answer_wrong)
        waitFor("the others unlocked") { buzzer(players[second]) == "BUZZER UNLOCKED" && buzzer(players[2]) == "BUZZER UNLOCKED" }
        assertEquals("BUZZER WRONG", buzzer(players[first]))

        players[second].findViewById<View>(R.id.player_play_buzzer).performClick()
        waitFor("the second buzz") { rows[second].state == 102 && buzzer(players[2]) == "BUZZER LOCKED" }
        // The first player stays at 103 while another player buzzes. A wrong answerer is kept out
        // until the next full unlock.
        assertEquals(103, rows[first].state)
        host.click(R.id.manager_play_btn_answer_wrong)
        waitFor("both wrong") { buzzer(players[second]) == "BUZZER WRONG" && buzzer(players[2]) == "BUZZER UNLOCKED" }
        assertEquals(103, rows[first].state)
        // After the second wrong answer no buzz is pending, so the right-answer button is
        // disabled.
        assertFalse(host.findViewById<Button>(R.id.manager_play_btn_answer_right).isEnabled)

        // Clicking right here, with nothing pending, unlocks all three players, including both
        // wrong ones, and gives no points.
        host.click(R.id.manager_play_btn_answer_right)
        waitFor("everyone unlocked again") { players.all { buzzer(it) == "BUZZER UNLOCKED" } }
        assertEquals(listOf(0, 0, 0), rows.map { it.score })
        game.pause().stop().destroy()
    }

    @Test
    fun playerLeavingAndHostLeaving() {
        val game = host(200)
        val host = game.get()
        val annScreen = join(host, "Ann", "device-a")
        val bobScreen = join(host, "Bob", "device-b")
        val rows = host.findViewById<LinearLayout>(R.id.manager_play_players_layout)
        waitFor("both rows") { rows.childCount == 2 }
        val ann = seen(host, "Ann")!!
        val bob = seen(host, "Bob")!!

        // Back asks for confirmation first, and confirm() presses its positive button.
        annScreen.get().onBackPressed()
        confirm()
        assertTrue(annScreen.get().isFinishing)
        annScreen.pause().stop().destroy()
        // The host must drop Ann everywhere: toast, row, networkPlayers entry, and both of her
        // reader and writer threads.
        waitFor("Ann gone from the host") { toasted("Ann left the game") && rows.childCount == 1 && seen(host, "Ann") == null && threadsEnded(ann) }

        host.onBackPressed()
        confirm()
        assertTrue(host.isFinishing)
        game.pause().stop().destroy()
        // Once the host is destroyed, Bob's screen toasts the lost connection and finishes, and
        // the host-side threads for Bob end.
        waitFor("Bob told the host left") { toasted("Connection to the host lost") && bobScreen.get().isFinishing && threadsEnded(bob) }
    }
}
