/*
 * Drives the player's join screen end to end against a game hosted in the same process, with
 * discovery answered by ShadowNsdManager. Each test hosts a game, opens the join screen, picks the
 * game by name from its list rows, enters a player name and presses OK. It then builds PlayerPlay
 * from the intent the join screen started. The main test also checks that the list follows the
 * host as it closes access, reopens access and is destroyed.
 */
package com.MiteRa.SAXBuzzer.view

import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.MiteRa.SAXBuzzer.Loopback.host
import com.MiteRa.SAXBuzzer.Loopback.hostIntent
import com.MiteRa.SAXBuzzer.Loopback.idle
import com.MiteRa.SAXBuzzer.Loopback.seen
import com.MiteRa.SAXBuzzer.Loopback.toasted
import com.MiteRa.SAXBuzzer.Loopback.waitFor
import com.MiteRa.SAXBuzzer.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ShadowNsdManager
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerJoinServerTest {

    /**
     * Without this, games registered in an earlier test would still show up in this test's list.
     */
    @Before
    fun forgetServices() = ShadowNsdManager.reset()

    /**
     * idle is called after setup because the shadow delivers every discovery callback as a post on
     * the main looper.
     */
    private fun joinScreen() = Robolectric.buildActivity(PlayerJoinServer::class.java).setup().also { idle() }
    /**
     * Each child of the games layout is a row: child 1 is the name TextView and child 0 wraps the
     * view that selects the game.
     */
    private fun PlayerJoinServer.rows() = findViewById<LinearLayout>(R.id.player_join_server_games_layout).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) as ViewGroup }
    }
    private fun PlayerJoinServer.games() = rows().map { (it.getChildAt(1) as TextView).text.toString() }
    private fun PlayerJoinServer.pick(game: String) =
        (rows()[games().indexOf(game)].getChildAt(0) as ViewGroup).getChildAt(0).performClick()

    @Test
    fun findsTheAdvertisedGameAndJoinsIt() {
        val game = host(200)
        val join = joinScreen().get()
        assertEquals(listOf("Quiz"), join.games())
        val refresh = join.findViewById<Button>(R.id.player_join_server_btn_games_refresh)
        assertFalse(refresh.isEnabled)
        // Refresh starts disabled, and 16 seconds of idled looper time is enough for the join
        // screen to enable it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        assertTrue(refresh.isEnabled)
        refresh.performClick()
        idle()
        assertEquals(listOf("Quiz"), join.games())

        val ok = join.findViewById<Button>(R.id.player_join_server_btn_ok)
        val name = join.findViewById<EditText>(R.id.player_join_server_et_name)
        name.setText("Ann")
        // OK needs both a non-empty name and a picked game, so a name alone leaves it disabled.
        assertFalse(ok.isEnabled)
        join.pick("Quiz")
        assertTrue(ok.isEnabled)
        name.setText("")
        assertFalse(ok.isEnabled)
        name.setText("Ann")

        ok.performClick()
        idle()
        // Robolectric only records a started activity, so the test builds PlayerPlay itself from
        // that intent.
        val play = Robolectric.buildActivity(PlayerPlay::class.java, shadowOf(join).nextStartedActivity).setup().get()
        waitFor("Ann on the host") { seen(game.get(), "Ann") != null && toasted("You joined the game") }
        assertEquals("Quiz", play.findViewById<TextView>(R.id.player_play_game_title).text.toString())

        val again = joinScreen().get()
        // A fresh join screen shows the name entered on the last successful join.
        assertEquals("Ann", again.findViewById<EditText>(R.id.player_join_server_et_name).text.toString())
        assertEquals(listOf("Quiz"), again.games())
        game.get().findViewById<Button>(R.id.manager_play_disable_access).performClick()
        idle()
        assertEquals(emptyList<String>(), again.games())
        game.get().findViewById<Button>(R.id.manager_play_enable_access).performClick()
        idle()
        assertEquals(listOf("Quiz"), again.games())
        game.pause().stop().destroy()
        idle()
        assertEquals(emptyList<String>(), again.games())
    }

    @Test
    fun aGameWhosePortWasBusyIsAdvertisedOnThePortItGot() {
        val intent = hostIntent(200)
        // Holding the requested port forces the game to bind another port. The join still reaching
        // the host shows that the other port is the one advertised. use closes the socket
        // afterwards.
        ServerSocket(intent.getIntExtra(ManagerSetupServer.LOCAL_PORT, 0)).use {
            val game = Robolectric.buildActivity(ManagerPlay::class.java, intent).setup()
            val join = joinScreen().get()
            join.findViewById<EditText>(R.id.player_join_server_et_name).setText("Ann")
            join.pick("Quiz")
            join.findViewById<Button>(R.id.player_join_server_btn_ok).performClick()
            idle()
            Robolectric.buildActivity(PlayerPlay::class.java, shadowOf(join).nextStartedActivity).setup()
            waitFor("Ann on the host") { seen(game.get(), "Ann") != null }
            game.pause().stop().destroy()
        }
    }

    @Test
    fun aSecondResolveWhileOneRunsIsRefused() {
        host(200)
        val join = joinScreen().get()
        join.findViewById<EditText>(R.id.player_join_server_et_name).setText("Ann")
        join.pick("Quiz")
        val ok = join.findViewById<Button>(R.id.player_join_server_btn_ok)
        ok.performClick()
        // Both clicks come before idle, so the second one arrives while the first resolve is still
        // pending.
        ok.performClick()
        idle()
        assertTrue(toasted("Service resolution already in progress. Please try again in a moment."))
        assertEquals(PlayerPlay::class.java.name, shadowOf(join).nextStartedActivity.component!!.className)
        // After the single PlayerPlay intent has been taken, no second activity was started.
        assertEquals(null, shadowOf(join).nextStartedActivity)
    }
}
