/*
 * Checks the host's moderation tools in free-for-all games over loopback. Moderator mode hides
 * each row's score widget (id 2) and shows per-row buttons for deactivating, reactivating, kicking
 * and banning. Kicking and banning ask for confirmation, and bans are stored through
 * SettingsHelper under the ANDROID_ID that join sets, then listed in a bottom sheet. The host can
 * also close the game to new players and reopen it.
 */
package com.MiteRa.SAXBuzzer.view

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.MiteRa.SAXBuzzer.Loopback.buzzer
import com.MiteRa.SAXBuzzer.Loopback.click
import com.MiteRa.SAXBuzzer.Loopback.confirm
import com.MiteRa.SAXBuzzer.Loopback.host
import com.MiteRa.SAXBuzzer.Loopback.idle
import com.MiteRa.SAXBuzzer.Loopback.join
import com.MiteRa.SAXBuzzer.Loopback.seen
import com.MiteRa.SAXBuzzer.Loopback.texts
import com.MiteRa.SAXBuzzer.Loopback.toasted
import com.MiteRa.SAXBuzzer.Loopback.waitFor
import com.MiteRa.SAXBuzzer.R
import com.MiteRa.SAXBuzzer.model.BannedPlayer
import com.MiteRa.SAXBuzzer.model.Player
import com.MiteRa.SAXBuzzer.utils.SettingsHelper
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ModerationTest {

    private fun Player.scoreShown() = layout.findViewById<View>(2).visibility == View.VISIBLE
    /** The row's moderation buttons: deactivate, reactivate, kick, ban. */
    private fun Player.moderate(button: Int) = layout.findViewById<ViewGroup>(3).getChildAt(button).performClick()

    @Test
    fun moderatorDeactivatesKicksBansAndClosesAccess() {
        val game = host(200)
        val host = game.get()
        val ann = join(host, "Ann", "device-a").get()
        val bob = join(host, "Bob", "device-b").get()
        val annRow = seen(host, "Ann")!!.player
        val bobRow = seen(host, "Bob")!!.player

        // Moderator mode is left either by back or by the exit button, and each way brings the
        // score widget back.
        host.click(R.id.manager_play_btn_moderator)
        assertFalse(annRow.scoreShown())
        host.onBackPressed()
        assertTrue(annRow.scoreShown())
        host.click(R.id.manager_play_btn_moderator)
        assertFalse(bobRow.scoreShown())
        host.click(R.id.manager_play_btn_moderator_exit)
        assertTrue(bobRow.scoreShown())

        host.click(R.id.manager_play_btn_moderator)
        annRow.moderate(0)
        waitFor("Ann deactivated") { buzzer(ann) == "BUZZER FORBIDDEN" && toasted("Your buzzer was deactivated") }
        // An unlock skips the deactivated player, so Ann stays FORBIDDEN.
        host.click(R.id.manager_play_btn_unlock)
        waitFor("Bob unlocked") { buzzer(bob) == "BUZZER UNLOCKED" }
        assertEquals("BUZZER FORBIDDEN", buzzer(ann))
        annRow.moderate(1)
        // Reactivating brings Ann back as LOCKED, not UNLOCKED, even though an unlock happened
        // while she was out.
        waitFor("Ann reactivated") { buzzer(ann) == "BUZZER LOCKED" && toasted("Your buzzer was reactivated") }

        bobRow.moderate(2)
        confirm()
        // The kicked player's screen finishes and toasts, and the host toasts too. Then the row
        // leaves the host's player list and its layout is detached.
        waitFor("Bob kicked") { bob.isFinishing && toasted("You were kicked from the game") && toasted("Bob was kicked") }
        waitFor("Bob's row dropped") { seen(host, "Bob") == null && bobRow.layout.parent == null }

        annRow.moderate(3)
        confirm()
        waitFor("Ann banned") { ann.isFinishing && toasted("You were banned from the game") && toasted("Ann was banned") }
        // The single stored ban keeps the device id, the name and a timestamp shaped like
        // yyyy-MM-dd HH:mm:ss.
        val ban = SettingsHelper(host).getBannedPlayers().single()
        assertEquals(listOf("device-a", "Ann"), listOf(ban.androidId, ban.playerName))
        assertTrue(ban.banDate.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))

        ShadowToast.reset()
        // join returns once the screen is either seen or finishing. The extra wait makes sure the
        // refusal has finished the screen.
        assertTrue(join(host, "Ann", "device-a").get().also { waitFor("Ann refused") { it.isFinishing } }.isFinishing)
        assertTrue(toasted("You are not allowed to join this game"))
        // A different device is accepted while device-a stays banned.
        assertFalse(join(host, "Cid", "device-c").get().isFinishing)

        host.click(R.id.manager_play_btn_banned_player)
        idle()
        // The sheet is looked up by its tag. The RecyclerView is measured and laid out by hand
        // because it creates its item views only during layout.
        val sheet = (host.supportFragmentManager.findFragmentByTag("BannedPlayersBottomSheet") as BottomSheetDialogFragment).requireView()
        val list = sheet.findViewById<RecyclerView>(R.id.banned_players_recycler_view)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        // One banned row shows the name, the ban timestamp and the Unban button label.
        assertEquals(listOf("Ann", ban.banDate, "Unban"), texts(list))
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.panel_banned_players_empty_view).visibility)
        // Unbanning asks for confirmation, then toasts, shows the empty view and leaves nothing
        // stored.
        list.findViewById<Button>(R.id.unban_button).performClick()
        confirm()
        assertTrue(toasted("Ann was unbanned"))
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.panel_banned_players_empty_view).visibility)
        assertEquals(emptyList<BannedPlayer>(), SettingsHelper(host).getBannedPlayers())

        ShadowToast.reset()
        val annAgain = join(host, "Ann", "device-a").get()
        waitFor("Ann back in") { toasted("You joined the game") }
        assertFalse(annAgain.isFinishing)

        // Closing access changes the status text and swaps the disable button for the enable
        // button. A new device is then refused.
        host.click(R.id.manager_play_disable_access)
        val status = host.findViewById<TextView>(R.id.manager_play_game_status)
        assertEquals("Closed to new players", status.text.toString())
        assertEquals(View.VISIBLE, host.findViewById<View>(R.id.manager_play_enable_access).visibility)
        assertEquals(View.GONE, host.findViewById<View>(R.id.manager_play_disable_access).visibility)
        ShadowToast.reset()
        val dan = join(host, "Dan", "device-d").get()
        waitFor("Dan refused") { dan.isFinishing && toasted("You are not allowed to join this game") }
        host.click(R.id.manager_play_enable_access)
        assertEquals("Open to new players", status.text.toString())
        assertFalse(join(host, "Eve", "device-e").get().also { waitFor("Eve in") { toasted("You joined the game") } }.isFinishing)
        game.pause().stop().destroy()
    }

    @Test
    fun aDeactivatedPlayerIsLeftOutOfEveryBulkUpdate() {
        val game = host(200)
        val host = game.get()
        val ann = join(host, "Ann", "device-a").get()
        val bob = join(host, "Bob", "device-b").get()
        val annRow = seen(host, "Ann")!!.player
        val bobRow = seen(host, "Bob")!!.player
        host.click(R.id.manager_play_btn_moderator)
        annRow.moderate(0)
        host.click(R.id.manager_play_btn_moderator_exit)
        waitFor("Ann deactivated") { buzzer(ann) == "BUZZER FORBIDDEN" }

        host.click(R.id.manager_play_btn_unlock)
        waitFor("Bob unlocked") { buzzer(bob) == "BUZZER UNLOCKED" }
        bob.findViewById<View>(R.id.player_play_buzzer).performClick()
        waitFor("Bob's buzz") { bobRow.state == 102 }
        host.click(R.id.manager_play_btn_answer_wrong)
        waitFor("Bob wrong") { buzzer(bob) == "BUZZER WRONG" }
        host.click(R.id.manager_play_btn_answer_right)
        waitFor("Bob unlocked again") { buzzer(bob) == "BUZZER UNLOCKED" }
        host.click(R.id.manager_play_btn_lock)
        waitFor("Bob locked") { buzzer(bob) == "BUZZER LOCKED" }

        assertEquals(104, annRow.state)
        assertEquals("BUZZER FORBIDDEN", buzzer(ann))
        assertFalse(toasted("Your buzzer was reactivated"))
        game.pause().stop().destroy()
    }

    @Test
    fun unbanRemovesOnlyThatDevice() {
        // Uses SettingsHelper directly on a MainActivity, with no game screen.
        val settings = SettingsHelper(Robolectric.buildActivity(MainActivity::class.java).get())
        settings.addBannedPlayer(BannedPlayer("device-a", "Ann", "2026-12-01 10:00:00"))
        settings.addBannedPlayer(BannedPlayer("device-b", "Bob", "2026-12-01 10:05:00"))
        settings.addBannedPlayer(BannedPlayer("device-a", "Ann", "2026-12-02 09:00:00"))
        // Removing by device id drops every entry with that id, here both device-a bans. An
        // unknown id leaves the list unchanged.
        settings.removeBannedPlayer("device-a")
        assertEquals(listOf(BannedPlayer("device-b", "Bob", "2026-12-01 10:05:00")), settings.getBannedPlayers())
        settings.removeBannedPlayer("device-z")
        assertEquals(1, settings.getBannedPlayers().size)
    }
}
