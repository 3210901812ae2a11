/*
 * Provides the setup and probing helpers that the screen tests share. hostIntent reserves a free
 * port and packs the game settings, host launches ManagerPlay with that intent, and join launches
 * a PlayerPlay aimed at the same port on the loopback address. Sockets and the screens progress
 * separately, so waitFor keeps running the Robolectric main looper until a condition holds. The
 * other helpers read what the tests assert on: buzzer descriptions, toasts, view texts, played
 * sounds and the confirm button of the latest dialog.
 */
package com.MiteRa.SAXBuzzer

import android.content.DialogInterface
import android.content.Intent
import android.media.SoundPool
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.MiteRa.SAXBuzzer.utils.ManagerNetworkPlayer
import com.MiteRa.SAXBuzzer.utils.SoundHelper
import com.MiteRa.SAXBuzzer.view.ManagerPlay
import com.MiteRa.SAXBuzzer.view.ManagerSetupServer
import com.MiteRa.SAXBuzzer.view.PlayerJoinServer
import com.MiteRa.SAXBuzzer.view.PlayerPlay
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.ServerSocket

/** Test helpers: a host screen and player screens joined over this machine's loopback. */
object Loopback {

    /**
     * Runs everything queued on the paused main looper. Work posted with runOnUiThread, such as
     * the action toasts, only takes effect once this runs.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits, running the main looper, until the condition holds; fails after five seconds. */
    fun waitFor(what: String, condition: () -> Boolean) {
        // The five seconds are measured on wall-clock time, because the condition usually waits on
        // socket threads and not on looper time.
        val deadline = System.currentTimeMillis() + 5000
        // runCatching turns a throwing condition into false. A view, row or field that is not
        // there yet therefore keeps the loop going instead of failing the test.
        while (!runCatching(condition).getOrDefault(false)) {
            // The deadline is checked only after a false result, so the condition is evaluated at
            // least once even when it is already late.
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
            idle()
            // The short sleep gives background threads time to deliver messages between looper
            // passes.
            Thread.sleep(5)
        }
        // One more pass runs anything posted while the condition was last being checked.
        idle()
    }

    /**
     * ServerSocket(0) lets the system pick a free port and closes it at once, so the host can bind
     * that port later. With no team names the TEAM_NAMES extra is an empty list.
     */
    fun hostIntent(type: Int, vararg teams: String): Intent =
        Intent(RuntimeEnvironment.getApplication(), ManagerPlay::class.java)
            .putExtra(ManagerSetupServer.LOCAL_PORT, ServerSocket(0).use { it.localPort })
            .putExtra(ManagerSetupServer.GAME_NAME, "Quiz")
            .putExtra(ManagerSetupServer.TEAM_NAMES, arrayListOf(*teams))
            .putExtra(ManagerSetupServer.GAME_CONNEXION, 101)
            .putExtra(ManagerSetupServer.GAME_TYPE, type)

    /**
     * setup() takes the host activity through create, start and resume before it is returned.
     */
    fun host(type: Int, vararg teams: String): ActivityController<ManagerPlay> =
        Robolectric.buildActivity(ManagerPlay::class.java, hostIntent(type, *teams)).setup()

    /** A player screen as PlayerJoinServer opens it, on a device with the given ANDROID_ID. */
    fun join(host: ManagerPlay, name: String, device: String): ActivityController<PlayerPlay> {
        // Every join overwrites ANDROID_ID, so the PlayerPlay built next reports this device id.
        // The ban test checks for device-a on the stored ban.
        Settings.Secure.putString(host.contentResolver, Settings.Secure.ANDROID_ID, device)
        // The port is read back from the host's own intent, so each player targets the port that
        // hostIntent reserved.
        val intent = Intent(host, PlayerPlay::class.java)
            .putExtra(PlayerJoinServer.GAME_PORT, host.intent.getIntExtra(ManagerSetupServer.LOCAL_PORT, 0))
            .putExtra(PlayerJoinServer.GAME_ADDRESS, InetAddress.getLoopbackAddress())
            .putExtra(PlayerJoinServer.GAME_NAME, "Quiz")
            .putExtra(PlayerJoinServer.PLAYER_NAME, name)
        val player = Robolectric.buildActivity(PlayerPlay::class.java, intent).setup()
        // The wait ends when the player is either listed on the host or already finishing. A
        // refused join therefore returns without timing out.
        waitFor("$name to reach the host") { player.get().isFinishing || seen(host, name) != null }
        return player
    }

    /**
     * A player counts as seen only once its playerIdAndroid is known. A name alone, before the id
     * arrives, is not enough. The search runs on a toList copy.
     */
    fun seen(host: ManagerPlay, name: String): ManagerNetworkPlayer? =
        host.networkPlayers.toList().firstOrNull { it.playerName == name && it.playerIdAndroid != null }

    /** Presses one of the host screen's buttons. */
    fun ManagerPlay.click(id: Int) = findViewById<Button>(id).performClick()

    /**
     * The buzzer's state is read from its content description, such as "BUZZER UNLOCKED", which
     * the tests compare as plain text.
     */
    fun buzzer(player: PlayerPlay): String =
        player.findViewById<ImageButton>(R.id.player_play_buzzer).contentDescription.toString()

    /** Whether the app's SoundPool has played this sound resource. */
    fun played(sounds: SoundHelper, sound: Int): Boolean {
        // Reaches the private soundPool field by reflection, so renaming that field breaks every
        // played check.
        val pool = SoundHelper::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(sounds)
        return shadowOf(pool as SoundPool).wasResourcePlayed(sound)
    }

    /**
     * ShadowToast remembers every toast since the last reset. Older toasts still match, which is
     * why tests call reset before they check for a toast that may repeat.
     */
    fun toasted(text: String) = ShadowToast.showedToast(text)

    /**
     * Walks the tree depth first in child order. Every TextView subclass counts, including Button
     * and EditText, and so do hidden views and empty texts. Any other view adds nothing.
     */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Presses the positive button of the dialog on screen. */
    fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idles so that the work posted by the click, such as finishing a screen, runs before the
        // caller checks the result.
        idle()
    }
}
