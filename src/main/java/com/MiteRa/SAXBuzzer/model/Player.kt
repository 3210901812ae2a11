/*
 * Holds one connected player's score, buzzer state and row views on the manager screen, and sends
 * buzzer-state and admission commands through the attached networkPlayer. View updates that come
 * from state changes are posted with runOnUiThread. The lateinit networkPlayer must be assigned
 * before any method that writes to it. When team is set, state changes go to the team-member icons
 * instead of the standalone buzzer icons. TeamManagerPlay.updateState drives that path for every
 * member.
 */
package com.MiteRa.SAXBuzzer.model

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.MiteRa.SAXBuzzer.R
import com.MiteRa.SAXBuzzer.utils.ManagerNetworkPlayer
import com.MiteRa.SAXBuzzer.utils.SettingsHelper

/**
 * Represents a player in the SAXBuzzer manager mode.
 * This class handles the UI layout and functionality that said players have.
 */
class Player(
    private val activity: Activity,
    val layout: LinearLayout,
    private val stateImageView: ImageView,
    private val scoreLayout: LinearLayout?,
    private val modLayout: RelativeLayout,
    private val nameTextView: TextView,
    private val scoreTextView: TextView,
    private val btnMinus: Button?,
) {
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException, so
     * deactivateBuzzer, reactivateBuzzer, kick, ban, notAllowed and allowed all depend on it being
     * set first.
     */
    lateinit var networkPlayer: ManagerNetworkPlayer
    /**
     * Seeded once from the text view at construction, and toInt throws if that text is not an
     * integer. After that the field is the source of truth and the text only displays it.
     */
    var score: Int = scoreTextView.text.toString().toInt()
    var state: Int = Buzzer.STATE_LOCKED
    /**
     * A non-null team makes updateStateLayout use the team-member icon set.
     */
    var team: TeamManagerPlay? = null

    /**
     * The minus button is enabled as soon as the score is positive; for example, 0 becomes 1 and
     * the button is enabled.
     */
    fun addScore() {
        score++
        activity.runOnUiThread {
            scoreTextView.text = score.toString()
        }
        if (score > 0) {
            btnMinus?.isEnabled = true
        }
    }

    /**
     * The score never drops below zero. Going from 1 to 0, or calling this at 0, leaves 0 and
     * disables the minus button.
     */
    fun removeScore() {
        if (score > 0) {
            score--
            activity.runOnUiThread {
                scoreTextView.text = score.toString()
            }
        }
        if (score <= 0) {
            btnMinus?.isEnabled = false
        }
    }

    /**
     * State is stored before branching, so it changes even when no icon matches, for example
     * STATE_ACTIVATED_BY_PLAYER outside a team.
     */
    fun updateStateLayout(newState: Int) {
        state = newState
        if (team == null) {
            activity.runOnUiThread {
                when (newState) {
                    Buzzer.STATE_LOCKED -> stateImageView.setImageResource(R.drawable.icon_buzzer_locked)
                    Buzzer.STATE_UNLOCKED -> stateImageView.setImageResource(R.drawable.icon_buzzer_unlocked)
                    Buzzer.STATE_ACTIVATED -> stateImageView.setImageResource(R.drawable.icon_buzzer_green)
                    Buzzer.STATE_WRONG_ANSWER -> stateImageView.setImageResource(R.drawable.icon_buzzer_wrong)
                    Buzzer.STATE_FORBIDDEN -> stateImageView.setImageResource(R.drawable.icon_buzzer_forbidden)
                }
            }
        } else {
            updateStatePlayerInTeamLayout(newState)
        }
    }

    /**
     * Only two states get their own icon here. Every other value, including STATE_ACTIVATED, shows
     * the default member icon.
     */
    fun updateStatePlayerInTeamLayout(newState: Int) {
        state = newState
        activity.runOnUiThread {
            when (newState) {
                Buzzer.STATE_ACTIVATED_BY_PLAYER -> stateImageView.setImageResource(R.drawable.manager_play_team_player_status_pressed)
                Buzzer.STATE_FORBIDDEN -> stateImageView.setImageResource(R.drawable.manager_play_team_player_status_locked)
                else -> stateImageView.setImageResource(R.drawable.manager_play_team_player_status_def)
            }
        }
    }

    /**
     * Swaps which panel is shown. scoreLayout may be null, in which case only the mod panel is
     * hidden.
     */
    fun showScoreLayout() {
        modLayout.visibility = View.GONE
        scoreLayout?.visibility = View.VISIBLE
    }

    fun showModLayout() {
        modLayout.visibility = View.VISIBLE
        scoreLayout?.visibility = View.GONE
    }

    fun updateNameTextView(name: String) {
        activity.runOnUiThread {
            nameTextView.text = name
        }
    }

    /**
     * The local icon changes first. The command is the command code followed directly by the
     * state's decimal digits.
     */
    fun deactivateBuzzer() {
        updateStateLayout(Buzzer.STATE_FORBIDDEN)
        // Buzzer state command with state 104 (deactivated)
        networkPlayer.write(ManagerNetworkPlayer.UPDATE_BUZZER_STATE.toString() + Buzzer.STATE_FORBIDDEN)
    }

    fun reactivateBuzzer() {
        updateStateLayout(Buzzer.STATE_LOCKED)
        // Buzzer state command with state 100 (locked)
        networkPlayer.write(ManagerNetworkPlayer.UPDATE_BUZZER_STATE.toString() + Buzzer.STATE_LOCKED)
    }

    /**
     * This only sends the message and changes no local state or view.
     */
    fun kick() {
        networkPlayer.write(ManagerNetworkPlayer.PLAYER_KICKED.toString())
    }

    /**
     * The ban is recorded through settingsHelper with the player's id, name and current time
     * before the client is told.
     */
    fun ban(settingsHelper: SettingsHelper) {
        settingsHelper.addBannedPlayer(BannedPlayer(networkPlayer.playerIdAndroid.toString(), networkPlayer.playerName.toString(), BannedPlayer.getCurrentDateTime()))
        networkPlayer.write(ManagerNetworkPlayer.PLAYER_BANNED.toString())
    }

    fun notAllowed() {
        networkPlayer.write(ManagerNetworkPlayer.PLAYER_NOT_ALLOWED.toString())
    }

    /**
     * The player is notified first, then a short toast with their name is posted on the UI thread.
     */
    fun allowed() {
        networkPlayer.write(ManagerNetworkPlayer.PLAYER_ALLOWED.toString())
        activity.runOnUiThread {
            Toast.makeText(
                activity,
                activity.getString(R.string.toast_manager_new_player_joined_game, networkPlayer.playerName),
                Toast.LENGTH_SHORT
            ).show()
        }
    }
}
