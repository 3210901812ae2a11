/*
 * Runs the player's game screen: it shows the game and player titles, sets up the buzzer, and
 * connects to the host at the address and port passed in the intent. All network writes go through
 * one background executor, while view changes are posted to the main thread through a handler, so
 * the other methods can be called from a worker thread. When the host sends teams, addTeamReceived
 * adds one radio button per team, and showTeamChoiceLayout swaps in the team picker; the chosen
 * team is sent back and shown in the title. Sounds are paused, resumed and released with the
 * activity lifecycle.
 */
package com.MiteRa.SAXBuzzer.view

import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.MiteRa.SAXBuzzer.R
import com.MiteRa.SAXBuzzer.model.Buzzer
import com.MiteRa.SAXBuzzer.model.TeamReceived
import com.MiteRa.SAXBuzzer.utils.PlayerNetworkManager
import com.MiteRa.SAXBuzzer.utils.SoundHelper
import java.net.InetAddress
import java.util.concurrent.Executors

class PlayerPlay : AppCompatActivity() {

    private lateinit var networkManager: PlayerNetworkManager
    private lateinit var buzzer: Buzzer
    private var playerName: String? = null
    private var teamName: String? = null
    /**
     * Each entry keeps a team's number and name next to the radio button built for it, so the OK
     * handler can find the checked team.
     */
    private var teamsReceived = ArrayList<TeamReceived>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val networkExecutor = Executors.newSingleThreadExecutor()
    private lateinit var soundHelper: SoundHelper

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.player_play)
        
        // Initialisation centralisée du SoundHelper
        soundHelper = SoundHelper.getInstance(this)
        if (!soundHelper.areSoundsLoaded()) {
            soundHelper.loadSounds {
                // Les sons sont maintenant chargés
            }
        }
        
        // Port falls back to 0 when the extra is absent.
        val ipAddr = intent.getSerializableExtra(PlayerJoinServer.GAME_ADDRESS) as InetAddress?
        val port = intent.getIntExtra(PlayerJoinServer.GAME_PORT, 0)
        playerName = intent.getStringExtra(PlayerJoinServer.PLAYER_NAME)
        
        initTitle()
        initTeamPlayerTitle()
        
        val buzzerActiveImg : ImageButton = findViewById(R.id.player_play_buzzer)
        buzzer = Buzzer(this, buzzerActiveImg)
        buzzer.initBuzzer()
        
        manageButtons()
        
        // A single-thread executor keeps the network off the main thread and sends writes in the
        // order they are submitted, so the id message always goes out before the player name.
        networkExecutor.execute {
            // networkManager is only assigned here on the executor thread. Any later task on this
            // single-thread executor runs only after this whole task, including run(), has
            // returned.
            networkManager = PlayerNetworkManager(this@PlayerPlay, buzzer, ipAddr, port)
            // Envoi l'identifiant Android, puis le nom du joueur
            networkManager.write(PlayerNetworkManager.PLAYER_CONNECTED.toString() + networkManager.androidId)
            networkManager.write(PlayerNetworkManager.UPDATE_PLAYER_NAME.toString() + playerName)
            networkManager.run()
        }
        
        // Garde l'écran allumé pendant la partie
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The dialog can't be dismissed by tapping outside it. Only OK calls the real back action,
        // which finishes the activity and leads to onDestroy.
        AlertDialog.Builder(this)
            .setMessage(resources.getString(R.string.msg_box_player_verification_leaving_game))
            .setCancelable(false)
            .setPositiveButton(resources.getString(R.string.global_btn_ok)) { _, _ ->
                super.onBackPressed()
            }
            .setNegativeButton(resources.getString(R.string.global_btn_cancel)) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Plays the sound at once on the caller's thread, then queues the network write, so the sound
     * doesn't wait for the write.
     */
    fun activateBuzzer() {
        // Son immédiat, tout de suite
        playBuzzerSound()
        
        // Appel réseau en arrière-plan
        networkExecutor.execute {
            networkManager.write(PlayerNetworkManager.BUZZER_ACTIVATED.toString())
        }
    }

    private fun initTitle() {
        val title : TextView? = findViewById(R.id.player_play_game_title)
        title?.text = intent.getStringExtra(PlayerJoinServer.GAME_NAME)
    }

    private fun initTeamPlayerTitle() {
        val titlePlayer : TextView? = findViewById(R.id.player_play_player_name)
        // Posted so it is safe to call from the network thread. teamName stays null until a team
        // is chosen, giving for example "Alice" before and the formatted team-and-player string
        // after.
        mainHandler.post {
            // S'il y a une équipe assignée
            if (teamName != null) {
                titlePlayer?.text = resources.getString(R.string.player_play_team_and_player_name, playerName, teamName)
            }
            else {
                titlePlayer?.text = playerName
            }
        }
    }

    fun showTeamChoiceLayout() {
        val teamChoice : RelativeLayout = findViewById(R.id.player_play_team_choice)
        val playLayout : RelativeLayout = findViewById(R.id.player_play)
        val btnOk : Button = findViewById(R.id.player_play_team_choice_btn_ok)
        
        // The OK button starts disabled and is enabled only once a radio button is checked (see
        // addTeamReceived).
        mainHandler.post {
            teamChoice.visibility = View.VISIBLE
            playLayout.visibility = View.GONE
            btnOk.isEnabled = false
        }

        btnOk.setOnClickListener {
            // Only the first checked team is sent. teamName is set on the executor thread, and the
            // title is then refreshed back on the main thread.
            for (team in teamsReceived) {
                if (team.radioButton.isChecked)
                {
                    networkExecutor.execute {
                        networkManager.write(PlayerNetworkManager.SEND_TEAM_CHOSEN.toString() + team.teamNumber)
                        teamName = team.teamName
                        mainHandler.post {
                            initTeamPlayerTitle()
                        }
                    }
                    break
                }
            }
            // This swap back to the play layout is posted right away, so it can show before the
            // title has been updated with the team.
            mainHandler.post {
                teamChoice.visibility = View.GONE
                playLayout.visibility = View.VISIBLE
            }
        }
    }

    fun addTeamReceived(teamNumber : String, teamName: String) {
        val radioGroup : RadioGroup = findViewById(R.id.player_play_team_choice_radio_group)

        val radioButton = RadioButton(this)
        radioButton.text = teamName
        TextViewCompat.setTextAppearance(radioButton, android.R.style.TextAppearance_Large)
        radioButton.setTextColor(ContextCompat.getColor(this, R.color.secondary_variant_day))
        // Couleur du cercle du bouton radio selon le mode jour/nuit
        setCircleColor(radioButton, ContextCompat.getColor(this, if((radioButton.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) R.color.primary_night else R.color.primary_day) )

        // Each call installs the same listener again, replacing the last one. A checked id of -1
        // means nothing is selected.
        radioGroup.setOnCheckedChangeListener { group, _ ->
            val btnOk : Button = findViewById(R.id.player_play_team_choice_btn_ok)
            btnOk.isEnabled = group.checkedRadioButtonId != -1 // ref une non sélection
        }

        // The view is added on the main thread, but the team is put in teamsReceived at once, so
        // the list can hold a button before it appears on screen.
        mainHandler.post {
            radioGroup.addView(radioButton)
        }

        val team = TeamReceived(teamNumber, teamName, radioButton)
        teamsReceived.add(team)
    }

    private fun setCircleColor(radioButton: RadioButton, color: Int) {
        // The first matching state wins: a button that isn't checked is gray, and a checked one
        // gets the given color. The minus sign negates state_checked.
        val colorStateList = ColorStateList(
            arrayOf(
                intArrayOf(-android.R.attr.state_checked),
                intArrayOf(android.R.attr.state_checked)
            ),
            intArrayOf(
                Color.GRAY,
                color
            )
        )
        // The tint is only applied on API 21 and up. Older devices keep the default circle color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            radioButton.buttonTintList = colorStateList
        }
    }
    
    fun playBuzzerSound() {
        soundHelper.playSound(R.raw.buzzer_def_sound)
    }
    
    fun playBuzzerDisabled() {
        soundHelper.playSound(R.raw.buzzer_def_disabled)
    }
    
    fun playBuzzerClick() {
        soundHelper.playSound(R.raw.buzzer_def_click)
    }
    
    override fun onResume() {
        super.onResume()
        soundHelper.resume()
        // Reloads the sounds if they are not loaded when the screen comes back.
        if (!soundHelper.areSoundsLoaded()) {
            soundHelper.loadSounds {
                // Les sons sont maintenant chargés
            }
        }
    }
    
    override fun onPause() {
        super.onPause()
        soundHelper.pause()
    }
    
    override fun onDestroy() {
        soundHelper.release()
        // Guarded because networkManager is assigned on the executor and may not exist yet if the
        // activity is destroyed early.
        if (::networkManager.isInitialized) {
            networkManager.playerShutdown()
        }
        // shutdown() lets tasks already queued finish and rejects new ones. It does not interrupt
        // a running task.
        networkExecutor.shutdown()
        super.onDestroy()
    }
    /**
     * Returns at once, so the call in onCreate has no effect.
     */
    private fun manageButtons() {
        return
    }
}
