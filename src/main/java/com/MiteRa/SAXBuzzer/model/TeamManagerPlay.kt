/*
 * Models a team on the manager play screen. Its score lives only in scoreTextView's text, which is
 * parsed on each change. A new buzzer state goes to the team icon and to each member in players.
 * Each member gets a network write on its own background thread, and its icon is updated through
 * Player.updateStatePlayerInTeamLayout. Members whose Player is in STATE_FORBIDDEN are skipped.
 */
package com.MiteRa.SAXBuzzer.model

import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.MiteRa.SAXBuzzer.R
import com.MiteRa.SAXBuzzer.utils.ManagerNetworkPlayer
import kotlin.concurrent.thread

/**
 * Represents a team in the SAXBuzzer manager mode.
 * This class handles the UI layout and functionality that teams in this mode must have.
 */
class TeamManagerPlay(
    private val activity: Activity,
    private val stateImageView: ImageView,
    private val nameTextView: TextView,
    private val scoreTextView: TextView,
    val playerLayout: LinearLayout,
    private val btnMinus: Button,
) {
    /**
     * Kept in insertion order. += does not reject duplicates, and -= removes the first equal
     * entry.
     */
    val players = arrayListOf<ManagerNetworkPlayer>()
    var state = Buzzer.STATE_LOCKED
        private set

    /**
     * The score is read back from the text each time, so for example "3" becomes 4. The text must
     * parse as an integer.
     */
    fun addScore() {
        var score = scoreTextView.text.toString().toInt()
        score++
        activity.runOnUiThread {
            scoreTextView.text = score.toString()
        }
        if (score > 0) {
            btnMinus.isEnabled = true
        }
    }

    /**
     * Never goes below zero; the minus button is disabled whenever the result is zero.
     */
    fun removeScore() {
        var score = scoreTextView.text.toString().toInt()
        if (score > 0) {
            score--
            activity.runOnUiThread {
                scoreTextView.text = score.toString()
            }
        }
        if (score <= 0) {
            btnMinus.isEnabled = false
        }
    }

    /**
     * The team icon only changes for the four listed states, so STATE_FORBIDDEN leaves it as it
     * was.
     */
    fun updateState(newState: Int) {
        state = newState
        for (player in players) {
            // Skip players whose buzzer is deactivated (104)
            if (player.player.state != Buzzer.STATE_FORBIDDEN) {
                thread {
                player.write(ManagerNetworkPlayer.UPDATE_BUZZER_STATE.toString() + newState)
                }
                player.player.updateStatePlayerInTeamLayout(newState)
            }
        }
        activity.runOnUiThread {
            when (newState) {
                Buzzer.STATE_LOCKED -> stateImageView.setImageResource(R.drawable.icon_buzzer_locked)
                Buzzer.STATE_UNLOCKED -> stateImageView.setImageResource(R.drawable.icon_buzzer_unlocked)
                Buzzer.STATE_ACTIVATED -> stateImageView.setImageResource(R.drawable.icon_buzzer_green)
                Buzzer.STATE_WRONG_ANSWER -> stateImageView.setImageResource(R.drawable.icon_buzzer_wrong)
            }
        }
    }

    /**
     * Here the excepted member gets no write. For example, with members A, B and C where B pressed
     * and newState is ACTIVATED, A and C get the write and the default member icon. B shows the
     * pressed icon.
     */
    fun updateState(newState: Int, exceptPlayer: ManagerNetworkPlayer) {
        state = newState
        for (player in players) {
            if (player != exceptPlayer) {
                if (player.player.state != Buzzer.STATE_FORBIDDEN) {
                    thread {
                        player.write(ManagerNetworkPlayer.UPDATE_BUZZER_STATE.toString() + newState)
                    }
                    player.player.updateStatePlayerInTeamLayout(newState)
                }
            } else {
                // The excepted player is shown as the one who pressed (105)
                if (newState == Buzzer.STATE_ACTIVATED) {
                    player.player.updateStatePlayerInTeamLayout(Buzzer.STATE_ACTIVATED_BY_PLAYER)
                }
            }
        }
        activity.runOnUiThread {
            when (newState) {
                Buzzer.STATE_LOCKED -> stateImageView.setImageResource(R.drawable.icon_buzzer_locked)
                Buzzer.STATE_UNLOCKED -> stateImageView.setImageResource(R.drawable.icon_buzzer_unlocked)
                Buzzer.STATE_ACTIVATED -> stateImageView.setImageResource(R.drawable.icon_buzzer_green)
                Buzzer.STATE_WRONG_ANSWER -> stateImageView.setImageResource(R.drawable.icon_buzzer_wrong)
            }
        }
    }

    /**
     * Read live from the text view, so edits to it show up here.
     */
    val name: String
        get() = nameTextView.text.toString()

    fun addPlayer(player: ManagerNetworkPlayer) {
        players += player
    }

    fun removePlayer(player: ManagerNetworkPlayer) {
        players -= player
    }

}
