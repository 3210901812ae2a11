/*
 * Checks the host setup screen. It covers the free-for-all and team choice, the team list with its
 * plus, minus and reset buttons, and the intent that OK uses to start ManagerPlay. It also checks
 * that the choices are saved and read back on the next launch. A choice label counts as chosen
 * when its text colour equals primary_day.
 */
package com.MiteRa.SAXBuzzer.view

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.MiteRa.SAXBuzzer.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ManagerSetupServerTest {

    private fun setup() = Robolectric.buildActivity(ManagerSetupServer::class.java).setup().get()
    private fun ManagerSetupServer.button(id: Int) = findViewById<Button>(id)
    private fun ManagerSetupServer.teamRows() = findViewById<LinearLayout>(R.id.manager_setup_server_teams_layout)
    /**
     * Each team row is a LinearLayout holding a label at child 0 and the name field at child 1.
     */
    private fun ManagerSetupServer.teamField(index: Int) = (teamRows().getChildAt(index) as LinearLayout).getChildAt(1) as EditText
    private fun ManagerSetupServer.isChosen(label: Int) =
        findViewById<TextView>(label).currentTextColor == getColor(R.color.primary_day)

    @Test
    fun setupOpensTheGameScreenWithNameTypeAndTeams() {
        val setup = setup()
        // The Wi-Fi status text is what Robolectric's default network state produces here.
        assertEquals("Wi-Fi enabled", setup.findViewById<TextView>(R.id.manager_setup_server_wifi_status).text.toString())
        val ok = setup.button(R.id.manager_setup_server_btn_ok)
        val teamPanel = setup.findViewById<View>(R.id.manager_setup_server_main_team_layout)
        // Free-for-all is chosen by default, the team panel is hidden, and OK stays disabled until
        // a game name is typed.
        assertTrue(setup.isChosen(R.id.manager_setup_server_btn_ffa_lbl))
        assertEquals(View.GONE, teamPanel.visibility)
        assertFalse(ok.isEnabled)

        setup.button(R.id.manager_setup_server_btn_teams).performClick()
        assertEquals(View.VISIBLE, teamPanel.visibility)
        assertTrue(setup.isChosen(R.id.manager_setup_server_btn_teams_lbl))
        assertFalse(setup.isChosen(R.id.manager_setup_server_btn_ffa_lbl))
        setup.findViewById<EditText>(R.id.manager_setup_server_et_name).setText("Quiz night")
        assertTrue(ok.isEnabled)
        // Only the first team is named. The second is left blank to check the default name it
        // gets.
        setup.teamField(0).setText("Red")

        ok.performClick()
        val intent = shadowOf(setup).nextStartedActivity
        assertEquals(ManagerPlay::class.java.name, intent.component!!.className)
        assertEquals("Quiz night", intent.getStringExtra(ManagerSetupServer.GAME_NAME))
        assertEquals(201, intent.getIntExtra(ManagerSetupServer.GAME_TYPE, 0))
        // A blank team is sent as "Team " plus its position, here "Team 2".
        assertEquals(arrayListOf("Red", "Team 2"), intent.getStringArrayListExtra(ManagerSetupServer.TEAM_NAMES))
        assertTrue(intent.getIntExtra(ManagerSetupServer.LOCAL_PORT, 0) > 0)

        // Feeding the same intent to ManagerPlay checks that the title and one row per team reach
        // the game screen.
        val game = Robolectric.buildActivity(ManagerPlay::class.java, intent).setup()
        val play = game.get()
        assertEquals("Quiz night", play.findViewById<TextView>(R.id.manager_play_game_title).text.toString())
        assertEquals(listOf("Red", "Team 2"), play.teams.map { it.name })
        assertEquals(2, play.findViewById<LinearLayout>(R.id.manager_play_players_layout).childCount)
        game.destroy()
    }

    @Test
    fun teamCountStaysBetweenTwoAndAHundredAndResetNeedsSomethingToReset() {
        val setup = setup()
        val plus = setup.button(R.id.manager_setup_server_team_plus)
        val minus = setup.button(R.id.manager_setup_server_team_minus)
        val reset = setup.button(R.id.manager_setup_server_team_reset)
        assertEquals(2, setup.teamRows().childCount)
        // At the minimum of two rows minus is disabled, and with no names typed reset is disabled.
        assertFalse(minus.isEnabled)
        assertFalse(reset.isEnabled)

        // Reset follows whether any name field has text. Clearing the only name disables it again.
        setup.teamField(1).setText("Blue")
        assertTrue(reset.isEnabled)
        setup.teamField(1).setText("")
        assertFalse(reset.isEnabled)

        plus.performClick()
        val third = (setup.teamRows().getChildAt(2) as LinearLayout)
        assertEquals("Team 3 :", (third.getChildAt(0) as TextView).text.toString())
        assertEquals("Team name", (third.getChildAt(1) as EditText).hint.toString())
        // A third row enables minus and reset even though every field is still blank.
        assertTrue(minus.isEnabled)
        assertTrue(reset.isEnabled)
        // Plus disables itself at 100 rows, which ends this loop.
        while (plus.isEnabled) plus.performClick()
        assertEquals(100, setup.teamRows().childCount)

        // Reset asks for confirmation. The positive press and an idle must both happen before the
        // rows are rebuilt.
        reset.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, setup.teamRows().childCount)
        assertEquals("", setup.teamField(0).text.toString())
        assertFalse(reset.isEnabled)
        assertTrue(plus.isEnabled)

        // Minus removes the row that plus just added and is disabled again at two rows.
        plus.performClick()
        minus.performClick()
        assertEquals(2, setup.teamRows().childCount)
        assertFalse(minus.isEnabled)
    }

    @Test
    fun choicesAreReadBackOnTheNextVisit() {
        val first = setup()
        first.button(R.id.manager_setup_server_btn_teams).performClick()
        first.findViewById<EditText>(R.id.manager_setup_server_et_name).setText("Finals")
        first.button(R.id.manager_setup_server_team_plus).performClick()
        first.teamField(2).setText("Green")
        first.button(R.id.manager_setup_server_btn_ok).performClick()

        val next = setup()
        assertEquals("Finals", next.findViewById<EditText>(R.id.manager_setup_server_et_name).text.toString())
        assertTrue(next.isChosen(R.id.manager_setup_server_btn_teams_lbl))
        assertEquals(View.VISIBLE, next.findViewById<View>(R.id.manager_setup_server_main_team_layout).visibility)
        assertEquals(3, next.teamRows().childCount)
        assertEquals("Green", next.teamField(2).text.toString())
        assertTrue(next.button(R.id.manager_setup_server_btn_ok).isEnabled)
    }
}
