/*
 * Runs the game host's play screen: it binds a server socket for the team or the free-for-all
 * mode, builds a row of views for each team or connected player, and turns the host's button
 * presses into buzzer states, scores and moderation actions. onCreate reads the port, mode and
 * game name from the intent and starts the matching accept loop on a background thread. It then
 * creates the NSD helper on the port that was actually bound and wires the controls. The row
 * builders addPlayer and initPlayerInTeamLayout post every view attachment through runOnUiThread,
 * so the views are changed on the UI thread whichever thread calls them. The shared teams and
 * networkPlayers lists, the buzzerActivated latch and isGameOpenToJoin link the buzz handler, the
 * host's round buttons and the NSD advertising that onPause and onResume keep in step.
 */
package com.MiteRa.SAXBuzzer.view

import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.MiteRa.SAXBuzzer.R
import com.MiteRa.SAXBuzzer.model.Buzzer
import com.MiteRa.SAXBuzzer.model.MenuRadioButton
import com.MiteRa.SAXBuzzer.model.Player
import com.MiteRa.SAXBuzzer.model.TeamManagerPlay
import com.MiteRa.SAXBuzzer.utils.ManagerNetworkPlayer
import com.MiteRa.SAXBuzzer.utils.NsdHelperManager
import com.MiteRa.SAXBuzzer.utils.SettingsHelper
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

class ManagerPlay : AppCompatActivity() {

    companion object {
        const val BUTTON_HOLD_TIME = 1000L
        /**
         * Score shown in every new score text before any plus or minus press; the minus buttons
         * start disabled at this value.
         */
        const val STARTING_SCORE = 0
    }

    //------- Variables ---------------------------------------------------------------------------
    private var port = 0
    /**
     * Holds MenuRadioButton.MANAGER_GAME_TYPE_TEAMS or MANAGER_GAME_TYPE_FFA. Every mode switch in
     * this class has one branch for each, so any other value builds no rows, starts no server and
     * makes those switches do nothing.
     */
    var gameType = 0
    private var gameConnexion = 0
    lateinit var settingsHelper: SettingsHelper
    /**
     * Display density used to turn dp into pixels with the (dp * scale + 0.5f).toInt() pattern;
     * onCreate sets it before any row is built.
     */
    private var scale = 0f
    /**
     * Filled by addTeam in the order of the team names from the intent, so an index into it is the
     * team number that setTeam and getTeamName take.
     */
    var teams = ArrayList<TeamManagerPlay>()
    /**
     * Connected players; the FFA branches scan it for buzzer states, and cleanupResources shuts
     * each one down and empties it.
     */
    var networkPlayers = ArrayList<ManagerNetworkPlayer>()
    /**
     * Latch set by the first buzzerActivated call so that later buzzes are ignored; each of the
     * unlock, lock, right and wrong buttons clears it after acting.
     */
    private var buzzerActivated = false
    private lateinit var nsdHelper : NsdHelperManager
    /**
     * Whether NSD advertising should run; the access buttons toggle it, onResume reads it and
     * cleanupResources sets it to false.
     */
    var isGameOpenToJoin = true

    //------- Activity ----------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //Initialize view
        setContentView(R.layout.manager_play)
        // Density is read before the init calls below because the row builders they run size every
        // margin and view from scale.
        val displayMetrics = resources.displayMetrics
        scale = displayMetrics.density

        //Retrieve data from intent
        port = intent.getIntExtra(ManagerSetupServer.LOCAL_PORT, 0)
        gameType = intent.getIntExtra(ManagerSetupServer.GAME_TYPE, 0)
        gameConnexion = intent.getIntExtra(ManagerSetupServer.GAME_CONNEXION, 0)

        //Initialize players
        if (gameType == MenuRadioButton.MANAGER_GAME_TYPE_TEAMS) {
            // Both init paths look views up in the content view set above, and either may call
            // finish() when no port can be bound.
            initTeams()
        } else if (gameType == MenuRadioButton.MANAGER_GAME_TYPE_FFA) {
            initFFA()
        }
        // Made after the server is bound, so the game is advertised on the port it got.
        nsdHelper = NsdHelperManager(this, port, intent.getStringExtra(ManagerSetupServer.GAME_NAME))

        settingsHelper = SettingsHelper(this)

        //Initialize buttons
        manageButtons()

        //Manage UI
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Back first leaves moderator mode when its exit button is showing and returns each player row
     * to its score view; only otherwise does it ask for confirmation, and the activity closes only
     * through the OK button's super.onBackPressed().
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val exitModModBtn : Button? = findViewById(R.id.manager_play_btn_moderator_exit)

        // The exit button's visibility acts as the moderator-mode flag; addPlayer and
        // initPlayerInTeamLayout read it the same way.
        if (exitModModBtn != null && exitModModBtn.visibility == View.VISIBLE) {
            runOnUiThread {
                exitModerator()
                networkPlayers.forEach {
                    it.player.showScoreLayout()
                }
            }
        } else {
            // setCancelable(false) means the dialog closes only through its two buttons, not by
            // tapping outside or pressing back.
            val builder = AlertDialog.Builder(this)
            builder.setMessage(getString(R.string.msg_box_manager_verification_leaving_game))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.global_btn_ok)) { dialog, id ->
                    super.onBackPressed()
                }
                .setNegativeButton(getString(R.string.global_btn_cancel)) { dialog, id ->
                    dialog.dismiss()
                }

            val alert = builder.create()
            alert.show()
        }
    }

    //------- Functions ---------------------------------------------------------------------------
    /**
     * Manage buttons behavior
     */
    private fun manageButtons() {
        //Initialize buttons
        val unlockBtn: Button? = findViewById(R.id.manager_play_btn_unlock)
        val lockBtn: Button? = findViewById(R.id.manager_play_btn_lock)
        val rightBtn: Button? = findViewById(R.id.manager_play_btn_answer_right)
        val wrongBtn: Button? = findViewById(R.id.manager_play_btn_answer_wrong)
        val modModBtn: Button? = findViewById(R.id.manager_play_btn_moderator)
        val exitModModBtn: Button? = findViewById(R.id.manager_play_btn_moderator_exit)
        val bannedPlayerBtn: Button? = findViewById(R.id.manager_play_btn_banned_player)
        // These three are declared non-null, so a layout without them fails at this lookup, unlike
        // the nullable buttons above whose listeners are simply skipped.
        val enableAccessBtn: Button = findViewById(R.id.manager_play_enable_access)
        val disableAccessBtn: Button = findViewById(R.id.manager_play_disable_access)
        val gameStatusText: TextView = findViewById(R.id.manager_play_game_status)

        // Sets the right and wrong buttons' enabled state from the current buzzer states before
        // any listener is attached.
        updateButtons()

        // Each of the four round buttons changes buzzer states first and then clears the
        // buzzerActivated latch so that the next buzz is accepted.
        unlockBtn?.setOnClickListener {
            updateAllBuzzerState(Buzzer.STATE_UNLOCKED)
            buzzerActivated = false
        }

        lockBtn?.setOnClickListener {
            updateAllBuzzerState(Buzzer.STATE_LOCKED)
            buzzerActivated = false
        }

        rightBtn?.setOnClickListener {
            getRightAnswer()
            buzzerActivated = false
        }

        wrongBtn?.setOnClickListener {
            getWrongAnswer()
            buzzerActivated = false
        }

        // Moderator mode shows the overlay and manager panel and switches each connected player's
        // row to its moderation view; the exit button and a back press undo both.
        modModBtn?.setOnClickListener {
            showModerator()
            networkPlayers.forEach {
                it.player.showModLayout()
            }
        }

        exitModModBtn?.setOnClickListener {
            exitModerator()
            networkPlayers.forEach {
                it.player.showScoreLayout()
            }
        }

        bannedPlayerBtn?.setOnClickListener {
            BannedPlayersBottomSheet().show(supportFragmentManager, "BannedPlayersBottomSheet")
        }

        // Each access button hides itself and shows the other, so the pair toggles; before that it
        // resumes or pauses NSD advertising and sets the status text and color.
        enableAccessBtn.setOnClickListener {
            isGameOpenToJoin = true
            nsdHelper.resumeService()
            gameStatusText.text = getString(R.string.manager_play_game_access_status_enabled)
            gameStatusText.setTextColor(ContextCompat.getColor(this, R.color.green_enabled))
            enableAccessBtn.visibility = View.GONE
            disableAccessBtn.visibility = View.VISIBLE
        }

        disableAccessBtn.setOnClickListener {
            // onResume checks this flag, so a game closed here stays unadvertised after the screen
            // returns to the foreground.
            isGameOpenToJoin = false
            nsdHelper.pauseService()
            gameStatusText.text = getString(R.string.manager_play_game_access_status_disabled)
            gameStatusText.setTextColor(ContextCompat.getColor(this, R.color.red_disabled))
            enableAccessBtn.visibility = View.VISIBLE
            disableAccessBtn.visibility = View.GONE
        }
    }

    /**
     * Hides the overlay, the exit button and the manager panel together; the button's GONE state
     * is what onBackPressed and the row builders read as normal mode.
     */
    private fun exitModerator() {
        val managerLayout : LinearLayout? = findViewById(R.id.manager_play_manager_game)
        val overlayView : View? = findViewById(R.id.overlay_view)
        val exitModModBtn : Button? = findViewById(R.id.manager_play_btn_moderator_exit)

        runOnUiThread {
            overlayView?.visibility = View.GONE
            exitModModBtn?.visibility = View.GONE
            managerLayout?.visibility = View.GONE
        }
    }

    /**
     * Shows the three views that exitModerator hides; the visible exit button then marks moderator
     * mode for onBackPressed and for rows created later.
     */
    private fun showModerator() {
        val managerLayout : LinearLayout? = findViewById(R.id.manager_play_manager_game)
        val overlayView : View? = findViewById(R.id.overlay_view)
        val exitModModBtn : Button? = findViewById(R.id.manager_play_btn_moderator_exit)
        runOnUiThread {
            overlayView?.visibility = View.VISIBLE
            exitModModBtn?.visibility = View.VISIBLE
            managerLayout?.visibility = View.VISIBLE
        }
    }

    /**
     * Update the buttons state
     */
    private fun updateButtons() {
        //Initialize buttons
        val rightBtn: Button? = findViewById(R.id.manager_play_btn_answer_right)
        val wrongBtn: Button? = findViewById(R.id.manager_play_btn_answer_wrong)

        // Becomes true if any team (teams mode) or any connected player (FFA mode) is in
        // STATE_ACTIVATED. In teams mode only the team states are checked, not the states of their
        // players.
        var isActivated = false

        when (gameType) {
            MenuRadioButton.MANAGER_GAME_TYPE_TEAMS -> {
                for (i in teams.indices) {
                    if (teams[i].state == Buzzer.STATE_ACTIVATED) {
                        isActivated = true
                        break
                    }
                }
            }
            MenuRadioButton.MANAGER_GAME_TYPE_FFA -> {
                for (i in networkPlayers.indices) {
                    if (networkPlayers[i].player.state == Buzzer.STATE_ACTIVATED) {
                        isActivated = true
                        break
                    }
                }
            }
        }

        // Posted with runOnUiThread so the buttons change on the UI thread whichever thread got
        // here, for example through buzzerActivated.
        runOnUiThread {
            rightBtn?.isEnabled = isActivated
            wrongBtn?.isEnabled = isActivated
        }
    }

    /**
     * Update the state of all buzzer
     * @param state - Buzzer state to update
     */
    private fun updateAllBuzzerState(state : Int) {
        // Applies the state to every buzzer except those in STATE_FORBIDDEN, which keep that state
        // through any bulk lock or unlock.
        when (gameType) {
            MenuRadioButton.MANAGER_GAME_TYPE_TEAMS -> {
                for (i in teams.indices) {
                    if (teams[i].state != Buzzer.STATE_FORBIDDEN) {
                        teams[i].updateState(state)
                    }
                }
            }
            MenuRadioButton.MANAGER_GAME_TYPE_FFA -> {
                for (networkPlayer in networkPlayers) {
                    if (networkPlayer.player.state != Buzzer.STATE_FORBIDDEN) {
                        // For players, BuzzerStateUpdateAction runs on its own new thread, and the
                        // row's state image is updated here at once without waiting for it.
                        thread(block = BuzzerStateUpdateAction(networkPlayer, state))
                        networkPlayer.player.updateStateLayout(state)
                    }
                }
            }
        }
    }

    /**
     * Mark that the active player has the right answer
     */
    private fun getRightAnswer() {
        // Only the first team or player found in STATE_ACTIVATED gets a point, because the break
        // ends the scan. Example: with teams in [LOCKED, ACTIVATED, LOCKED], team 1 scores and
        // team 2 is not checked.
        when (gameType) {
            MenuRadioButton.MANAGER_GAME_TYPE_TEAMS -> {
                for (i in teams.indices) {
                    if (teams[i].state == Buzzer.STATE_ACTIVATED) {
                        teams[i].addScore()
                        break
                    }
                }
            }
            MenuRadioButton.MANAGER_GAME_TYPE_FFA -> {
                for (i in networkPlayers.indices) {
                    if (networkPlayers[i].player.state == Buzzer.STATE_ACTIVATED) {
                        networkPlayers[i].player.addScore()
                        break
                    }
                }
            }
        }
        // Every buzzer except the forbidden ones is then unlocked for the next question, and
        // updateButtons re-derives the right and wrong buttons from the new states.
        updateAllBuzzerState(Buzzer.STATE_UNLOCKED)
        updateButtons()
    }

    /**
     * Mark that the active player has the wrong answer
     */
    private fun getWrongAnswer() {
        // The activated buzzer is marked STATE_WRONG_ANSWER and the locked ones are reopened, so
        // the others may buzz while the wrong one keeps its mark. Buzzers already in
        // STATE_WRONG_ANSWER or STATE_UNLOCKED are left as they are. Example: [ACTIVATED, LOCKED,
        // WRONG_ANSWER] becomes [WRONG_ANSWER, UNLOCKED, WRONG_ANSWER].
        when (gameType) {
            MenuRadioButton.MANAGER_GAME_TYPE_TEAMS -> {
                for (i in teams.indices) {
                    if (teams[i].state != Buzzer.STATE_FORBIDDEN) {
                        if (teams[i].state == Buzzer.STATE_ACTIVATED) {
                            teams[i].updateState(Buzzer.STATE_WRONG_ANSWER)
                        } else if (teams[i].state == Buzzer.STATE_LOCKED) {
                            teams[i].updateState(Buzzer.STATE_UNLOCKED)
                        }
                    }
                }
            }
            MenuRadioButton.MANAGER_GAME_TYPE_FFA -> {
                for (networkPlayer in networkPlayers) {
                    if (networkPlayer.player.state != Buzzer.STATE_FORBIDDEN) {
                        if (networkPlayer.player.state == Buzzer.STATE_ACTIVATED) {
                            // Each action object runs on a separate new thread, and the row image
                            // is changed here right away.
                            thread(block = WrongAnswerMarkAction(networkPlayer))
                            networkPlayer.player.updateStateLayout(Buzzer.STATE_WRONG_ANSWER)
                        } else if (networkPlayer.player.state == Buzzer.STATE_LOCKED) {
                            thread(block = WrongAnswerUnlockAction(networkPlayer))
                            networkPlayer.player.updateStateLayout(Buzzer.STATE_UNLOCKED)
                        }
                    }
                }
            }
        }
        // No bulk unlock follows, unlike getRightAnswer; updateButtons re-derives the right and
        // wrong buttons from the states set above.
        updateButtons()
    }

    /**
     * Set the title of the game
     */
    private fun initTitle() {
        // Reads the same GAME_NAME extra that onCreate gives to the NSD helper; a missing extra
        // leaves the title empty.
        val title: TextView? = findViewById(R.id.manager_play_game_title)
        title?.text = intent.getStringExtra(ManagerSetupServer.GAME_NAME)
    }

    /**
     * Initialize the free-for-all game and start its server
     */
    private fun initFFA() {
        //Set game title
        initTitle()

        // Start the server on a free port
        var serverSocket: ServerSocket? = null
        // Up to maxAttempts consecutive ports are tried, starting from the intent's port. Example:
        // starting at 5000 with every bind failing, ports 5000 to 5004 are tried and port ends at
        // 5005.
        var attempts = 0
        val maxAttempts = 5

        while (serverSocket == null && attempts < maxAttempts) {
            try {
                serverSocket = ServerSocket()
                // SO_REUSEADDR takes effect only when set before bind; it lets a port still held
                // in TIME_WAIT by a closed socket be bound again.
                serverSocket.reuseAddress = true
                serverSocket.bind(InetSocketAddress(port))
            } catch (e: IOException) {
                Log.e("ManagerPlay", "Failed to bind to port $port, trying next...", e)
                // The failed socket is closed before the next try. On success port holds the bound
                // port, which onCreate passes to NsdHelperManager afterwards.
                serverSocket?.close()
                serverSocket = null
                port++
                attempts++
            }
        }

        // After five failures the user is told, the activity is finished, and the return skips
        // starting the accept loop.
        if (serverSocket == null) {
            Log.e("ManagerPlay", "Failed to find an available port after $maxAttempts attempts")
            // Show an error message to the user and exit
            runOnUiThread {
                Toast.makeText(this, "Failed to start the game. Please try again.", Toast.LENGTH_LONG).show()
            }
            finish()
            return
        }
        // FfaAcceptLoop receives the bound socket and this activity and runs on its own thread, so
        // accepting clients never blocks onCreate.
        thread(block = FfaAcceptLoop(serverSocket, this))
    }

    /**
     * Configure a server
     */
    private fun initTeams() {
        initTitle()

        // Team rows are built before the server starts, so teams holds every team before
        // TeamsAcceptLoop runs. The extra is cast without checking, and a missing extra makes the
        // cast throw.
        val teamsNames = intent.getSerializableExtra(ManagerSetupServer.TEAM_NAMES) as ArrayList<String>
        val playersLayout : LinearLayout? = findViewById(R.id.manager_play_players_layout)
        for (teamsName in teamsNames) {
            addTeam(playersLayout, teamsName)
        }

        // Start the server on a free port
        var serverSocket: ServerSocket? = null
        var attempts = 0
        val maxAttempts = 5

        // The same bind loop as in initFFA: five consecutive ports are tried, starting from the
        // intent's port.
        while (serverSocket == null && attempts < maxAttempts) {
            try {
                serverSocket = ServerSocket()
                serverSocket.reuseAddress = true
                serverSocket.bind(InetSocketAddress(port))
            } catch (e: IOException) {
                Log.e("ManagerPlay", "Failed to bind to port $port, trying next...", e)
                serverSocket?.close()
                serverSocket = null
                port++
                attempts++
            }
        }

        if (serverSocket == null) {
            Log.e("ManagerPlay", "Failed to find an available port after $maxAttempts attempts")
            // Show an error message to the user and exit
            runOnUiThread {
                Toast.makeText(this, "Failed to start the game. Please try again.", Toast.LENGTH_LONG).show()
            }
            finish()
            return
        }


        // TeamsAcceptLoop gets the bound socket and this activity and runs on its own thread.
        thread(block = TeamsAcceptLoop(serverSocket, this))
    }

    /**
     * Add a new player to the game and return the corresponding class
     * @return - The created player
     */
    internal fun addPlayer() : Player {

        // A negative 6 dp margin, used on the small buttons' top and bottom. toInt truncates
        // toward zero, so at density 2.0 this is -12 + 0.5 = -11.5 → -11 px, not -12.
        val iUIMargin = (-6 * scale + 0.5f).toInt()

        val playersLayout : LinearLayout? = findViewById(R.id.manager_play_players_layout)

        // The row is a vertical main layout that holds one RelativeLayout. Inside it the state
        // image (id 1) is on the left and the right block (id 4) holds the score controls and the
        // moderation buttons; the info layout with the name stretches between them through those
        // ids.
        val mainLayout = initMainLayout()

        val layout = initLayout()

        val rightLayout = initScoreLayout()

        val stateImage = initStateLayout()

        val infosRightLayout = initRightLayout()

        // No name is passed, so initNameTextView adds its side padding, which it does only for a
        // null name.
        val nameText = initNameTextView(null)

        val plusButton = layoutInflater.inflate(R.layout.manager_play_small_imgbutton_plus, null) as Button
        plusButton.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(0, iUIMargin, 0, iUIMargin)
        }
        val minusButton = layoutInflater.inflate(R.layout.manager_play_small_imgbutton_minus, null) as Button
        minusButton.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(0, iUIMargin, 0, iUIMargin)
        }

        val scoreText = initScoreTextView()

        val infosLayout = initInfoLayout(stateImage, infosRightLayout)
        infosLayout.addView(nameText)

        // The order minus, score, plus sets their left-to-right order in the horizontal score
        // layout.
        rightLayout.addView(minusButton)
        rightLayout.addView(scoreText)
        rightLayout.addView(plusButton)

        // 117 dp wide; at density 2.625 that is 307.125 + 0.5 = 307.625 → 307 px.
        val rightLayoutSize = (117 * scale + 0.5f).toInt()
        val playerButtonsLayout = RelativeLayout(this).apply {
            id = 3
            layoutParams = RelativeLayout.LayoutParams(rightLayoutSize, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
        }

        val disableBuzzer = layoutInflater.inflate(R.layout.manager_play_small_imgbutton_player_deactivate, null) as Button
        disableBuzzer.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            setMargins(0, iUIMargin, 0, iUIMargin)
        }

        val reenableBuzzer = layoutInflater.inflate(R.layout.manager_play_small_imgbutton_player_activate, null) as Button
        // The re-enable button starts hidden; the two click handlers below swap it with the
        // disable button, so only one of them shows at a time.
        reenableBuzzer.visibility = View.GONE
        reenableBuzzer.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            setMargins(0, iUIMargin, 0, iUIMargin)
        }

        val kickButton = layoutInflater.inflate(R.layout.manager_play_small_imgbutton_player_kick, null) as Button
        kickButton.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            addRule(RelativeLayout.CENTER_HORIZONTAL)
            setMargins(0, iUIMargin, 0, iUIMargin)
        }

        val banButton = layoutInflater.inflate(R.layout.manager_play_small_imgbutton_player_ban, null) as Button
        banButton.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            setMargins(0, iUIMargin, 0, iUIMargin)
        }

        // Disable and re-enable share the left slot, kick is centred and ban sits at the right
        // edge, following the RelativeLayout rules set above.
        playerButtonsLayout.addView(disableBuzzer)
        playerButtonsLayout.addView(reenableBuzzer)
        playerButtonsLayout.addView(kickButton)
        playerButtonsLayout.addView(banButton)

        infosRightLayout.addView(rightLayout)
        infosRightLayout.addView(playerButtonsLayout)

        layout.addView(stateImage)
        layout.addView(infosRightLayout)
        layout.addView(infosLayout)


        mainLayout.addView(layout)

        // Player receives the row, state image, score layout, button block, name, score text and
        // minus button; every handler below acts through it.
        val thePlayer = Player(this, mainLayout, stateImage, rightLayout, playerButtonsLayout, nameText, scoreText, minusButton)

        disableBuzzer.setOnClickListener {
            disableBuzzer.visibility = View.GONE
            reenableBuzzer.visibility = View.VISIBLE

            // deactivateBuzzer and reactivateBuzzer run on a new thread so the click returns at
            // once; the buttons swap before that work finishes.
            thread { thePlayer.deactivateBuzzer() }
        }

        reenableBuzzer.setOnClickListener {
            disableBuzzer.visibility = View.VISIBLE
            reenableBuzzer.visibility = View.GONE

            thread { thePlayer.reactivateBuzzer() }
        }

        kickButton.setOnClickListener {
            val builder = AlertDialog.Builder(this)
            // Kick and ban both ask for confirmation first. The name is read from
            // thePlayer.networkPlayer when the dialog is built, and the action runs on its own
            // thread only after OK.
            builder.setMessage(getString(R.string.msg_box_manager_verification_kick_player, thePlayer.networkPlayer.playerName))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.global_btn_ok)) { dialog, id ->
                    thread(block = FfaPlayerKickAction(thePlayer, this))
                }
                .setNegativeButton(getString(R.string.global_btn_cancel)) { dialog, id ->
                    dialog.dismiss()
                }

            val alert = builder.create()
            alert.show()
        }

        banButton.setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(getString(R.string.msg_box_manager_verification_ban_player, thePlayer.networkPlayer.playerName))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.global_btn_ok)) { dialog, id ->
                    thread(block = FfaPlayerBanAction(thePlayer, this))
                }
                .setNegativeButton(getString(R.string.global_btn_cancel)) { dialog, id ->
                    dialog.dismiss()
                }

            val alert = builder.create()
            alert.show()
        }

        // Disabling minus and attaching the row are posted to the UI thread; minus starts disabled
        // because the score begins at STARTING_SCORE.
        runOnUiThread {
            minusButton.isEnabled = false

            playersLayout?.addView(mainLayout)

            // In case we are in moderator mode when player is created
            val exitModModBtn: Button? = findViewById(R.id.manager_play_btn_moderator_exit)
            // If the exit button is missing or visible, the new row starts in moderation view,
            // otherwise in score view, so it matches the mode the other rows are in.
            if (exitModModBtn != null && exitModModBtn.visibility == View.GONE) {
                thePlayer.showScoreLayout()
            } else {
                thePlayer.showModLayout()
            }
        }

        // Plus and minus change the score through Player's addScore and removeScore.
        plusButton.setOnClickListener {
            thePlayer.addScore()
        }

        minusButton.setOnClickListener {
            thePlayer.removeScore()
        }

        return thePlayer
    }

    /**
     * Initialize the buzzer state
     * @return - The layout with the image
     */
    private fun initStateLayout() : ImageView {
        // 35 dp tall, the width wraps, and adjustViewBounds keeps the icon's aspect ratio. At
        // density 3.0 the height is 105 + 0.5 → 105 px. id 1 lets the info layout place itself
        // RIGHT_OF this image.
        val stateLayout = ImageView(this).apply {
            setImageResource(R.drawable.icon_buzzer_locked)
            val pixels = (35 * this.resources.displayMetrics.density + 0.5f).toInt()
            val relParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                addRule(RelativeLayout.CENTER_VERTICAL)
                height = pixels
                width = ViewGroup.LayoutParams.WRAP_CONTENT
            }
            layoutParams = relParams
            scaleType = ImageView.ScaleType.FIT_CENTER
            adjustViewBounds = true
            id = 1
        }
        return stateLayout
    }

    /**
     * Initialize the buzzer state for player in team
     * @return - The layout with the image
     */
    private fun initStatePlayerInTeamLayout() : ImageView {
        // Like initStateLayout but 20 dp tall with the team-player status drawable, 40.5 → 40 px
        // at density 2.0. It also uses id 1, which initInfoLayout reads for RIGHT_OF.
        val stateLayout = ImageView(this).apply {
            setImageResource(R.drawable.manager_play_team_player_status_def)
            val pixels = (20 * this.resources.displayMetrics.density + 0.5f).toInt()
            val relParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                addRule(RelativeLayout.CENTER_VERTICAL)
                height = pixels
                width = ViewGroup.LayoutParams.WRAP_CONTENT
            }
            layoutParams = relParams
            scaleType = ImageView.ScaleType.FIT_CENTER
            adjustViewBounds = true
            id = 1
        }
        return stateLayout
    }

    /**
     * Add a new team to the game
     * @param playersLayout - Where to add the player
     * @param name - Name of the team
     */
    private fun addTeam(playersLayout: LinearLayout?, name : String) {

        // The same negative 6 dp margin as in addPlayer, applied to the plus and minus buttons.
        val iUIMargin = (-6 * scale + 0.5f).toInt()

        // The team row is the main layout holding the RelativeLayout with the state image, info
        // and score controls, then teamPlayerLayout, the indented list that is handed to
        // TeamManagerPlay below.
        val mainLayout = initMainLayout()

        val layout = initLayout()
        val teamPlayerLayout = initPlayerLayout()

        val rightLayout = initScoreLayout()
        val stateImage = initStateLayout()
        // Two icons that the click listener below swaps; only one of them is visible at a time.
        val btnHideTeamPlayer = initBtnExtraLayout(R.layout.manager_play_small_imgbutton_list_show)
        val btnShowTeamPlayer = initBtnExtraLayout(R.layout.manager_play_small_imgbutton_list_hid)
        val nameText = initNameTextView(name)

        val plusButton = layoutInflater.inflate(R.layout.manager_play_small_imgbutton_plus, null) as Button
        plusButton.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(0, iUIMargin, 0, iUIMargin)
        }
        val minusButton = layoutInflater.inflate(R.layout.manager_play_small_imgbutton_minus, null) as Button
        minusButton.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(0, iUIMargin, 0, iUIMargin)
        }

        val scoreText = initScoreTextView()
        // Here the right neighbor is the score layout (id 2), so the name area stretches from the
        // state image up to the score controls.
        val infosLayout = initInfoLayout(stateImage, rightLayout)

        infosLayout.addView(btnHideTeamPlayer)
        infosLayout.addView(btnShowTeamPlayer)
        infosLayout.addView(nameText)

        rightLayout.addView(minusButton)
        rightLayout.addView(scoreText)
        rightLayout.addView(plusButton)

        layout.addView(stateImage)
        layout.addView(infosLayout)
        layout.addView(rightLayout)

        mainLayout.addView(layout)
        mainLayout.addView(teamPlayerLayout)

        // The list starts collapsed with btnHideTeamPlayer showing, and minus starts disabled at
        // the starting score.
        runOnUiThread {
            minusButton.isEnabled = false

            btnShowTeamPlayer.visibility = View.GONE
            teamPlayerLayout.visibility = View.GONE

            playersLayout?.addView(mainLayout)
        }
        // Tapping the name area toggles the list: when btnHideTeamPlayer is visible the list opens
        // and the icons swap, otherwise the list closes again. initInfoLayout made the area
        // clickable.
        infosLayout.setOnClickListener {
            runOnUiThread {
                if (btnHideTeamPlayer.visibility == View.VISIBLE) {
                    btnHideTeamPlayer.visibility = View.GONE
                    btnShowTeamPlayer.visibility = View.VISIBLE
                    teamPlayerLayout.visibility = View.VISIBLE
                } else {
                    btnHideTeamPlayer.visibility = View.VISIBLE
                    btnShowTeamPlayer.visibility = View.GONE
                    teamPlayerLayout.visibility = View.GONE
                }
            }
        }

        val theTeam = TeamManagerPlay(this, stateImage, nameText, scoreText, teamPlayerLayout, minusButton)

        plusButton.setOnClickListener {
            theTeam.addScore()
        }

        minusButton.setOnClickListener {
            theTeam.removeScore()
        }

        // The position in teams is the team number that setTeam and getTeamName use.
        teams.add(theTeam)

    }

    /**
     * Create the layout of a team player
     * @return - The created player
     */
    internal fun initPlayerInTeamLayout() : Player {

        // Builds the smaller row for a player inside a team: no score controls, a 20 dp status
        // image, and the disable, re-enable, kick and ban buttons in a 117 dp block (id 3) that
        // the name area stretches up to.
        val iUIMargin = (-6 * scale + 0.5f).toInt()

        // initSubMainLayout gives only a 2 dp top margin, so a team's player rows sit closer
        // together than team rows.
        val mainLayout = initSubMainLayout()

        val layout = initLayout()

        val stateImage = initStatePlayerInTeamLayout()

        val nameText = initNameTextView(null)

        val infosRightLayout = RelativeLayout(this).apply {
            id = 3
            val rightLayoutSize = (117 * scale + 0.5f).toInt()
            layoutParams = RelativeLayout.LayoutParams(rightLayoutSize, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
        }

        val scoreText = initScoreTextView()

        //Initialize infos layout
        val infosLayout = initInfoLayout(stateImage, infosRightLayout)
        infosLayout.addView(nameText)

        val disableBuzzer = layoutInflater.inflate(R.layout.manager_play_small_imgbutton_player_deactivate, null) as Button
        disableBuzzer.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            setMargins(0, iUIMargin, 0, iUIMargin)
        }

        val reenableBuzzer = layoutInflater.inflate(R.layout.manager_play_small_imgbutton_player_activate, null) as Button
        reenableBuzzer.visibility = View.GONE
        reenableBuzzer.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            setMargins(0, iUIMargin, 0, iUIMargin)
        }

        val kickButton = layoutInflater.inflate(R.layout.manager_play_small_imgbutton_player_kick, null) as Button
        kickButton.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            addRule(RelativeLayout.CENTER_HORIZONTAL)
            setMargins(0, iUIMargin, 0, iUIMargin)
        }

        val banButton = layoutInflater.inflate(R.layout.manager_play_small_imgbutton_player_ban, null) as Button
        banButton.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            setMargins(0, iUIMargin, 0, iUIMargin)
        }

        infosRightLayout.addView(disableBuzzer)
        infosRightLayout.addView(reenableBuzzer)
        infosRightLayout.addView(kickButton)
        infosRightLayout.addView(banButton)

        layout.addView(stateImage)
        layout.addView(infosLayout)
        layout.addView(infosRightLayout)

        mainLayout.addView(layout)

        // The score layout and minus button are null because this row has no score controls of its
        // own.
        val thePlayer = Player(this, mainLayout, stateImage, null, infosRightLayout, nameText, scoreText, null)

        disableBuzzer.setOnClickListener {
            disableBuzzer.visibility = View.GONE
            reenableBuzzer.visibility = View.VISIBLE

            thread { thePlayer.deactivateBuzzer() }
        }

        reenableBuzzer.setOnClickListener {
            disableBuzzer.visibility = View.VISIBLE
            reenableBuzzer.visibility = View.GONE

            thread { thePlayer.reactivateBuzzer() }
        }

        kickButton.setOnClickListener {

            val builder = AlertDialog.Builder(this)
            // The kick message has its own team wording, and TeamPlayerKickAction and
            // TeamPlayerBanAction take the place of the FFA actions used in addPlayer.
            builder.setMessage(getString(R.string.msg_box_manager_verification_kick_player_team, thePlayer.networkPlayer.playerName))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.global_btn_ok)) { dialog, id ->
                    thread(block = TeamPlayerKickAction(thePlayer, this))
                }
                .setNegativeButton(getString(R.string.global_btn_cancel)) { dialog, id ->
                    dialog.dismiss()
                }

            val alert = builder.create()
            alert.show()
        }

        banButton.setOnClickListener {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(getString(R.string.msg_box_manager_verification_ban_player, thePlayer.networkPlayer.playerName))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.global_btn_ok)) { dialog, id ->
                    thread(block = TeamPlayerBanAction(thePlayer, this))
                }
                .setNegativeButton(getString(R.string.global_btn_cancel)) { dialog, id ->
                    dialog.dismiss()
                }

            val alert = builder.create()
            alert.show()
        }

        // This method does not attach the row; setTeam adds player.player.layout to the team's
        // list.
        runOnUiThread {
            // In case we are in moderator mode when player is created
            val exitModModBtn: Button? = findViewById(R.id.manager_play_btn_moderator_exit)
            if (exitModModBtn != null && exitModModBtn.visibility == View.GONE) {
                thePlayer.showScoreLayout()
            } else {
                thePlayer.showModLayout()
            }
        }

        return thePlayer
    }

    /**
     * Initialize the main layout
     * @return - The main layout
     */
    private fun initMainLayout() : LinearLayout {
        // 3 dp top and bottom margins separate the rows; at density 2.0 that is 6.5 → 6 px.
        val iUIMargin = (3 * scale + 0.5f).toInt()

        val mainLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val mainLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(0, iUIMargin, 0, iUIMargin)
            }
            layoutParams = mainLayoutParams
        }
        return mainLayout
    }

    /**
     * Initialize the sub main layout
     * @return - The sub main layout
     */
    private fun initSubMainLayout() : LinearLayout {
        val iUIMargin = (2 * scale + 0.5f).toInt()

        val mainLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val mainLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(0, iUIMargin, 0, 0)
            }
            layoutParams = mainLayoutParams
        }
        return mainLayout
    }

    /**
     * Initialize the normal layout
     * @return - The normal layout
     */
    private fun initLayout() : RelativeLayout {
        val layout = RelativeLayout(this).apply {
            layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        return layout
    }

    /**
     * Initialize the moderation layout
     * @return - The moderation layout
     */
    private fun initTeamModerationLayout() : LinearLayout {
        val teamModerationLayout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            val disableTeamButton = layoutInflater.inflate(R.layout.manager_play_small_imgbutton_team_deactivate, null) as Button
            val enableTeamButton = layoutInflater.inflate(R.layout.manager_play_small_imgbutton_team_activate, null) as Button
            val editTeamButton = layoutInflater.inflate(R.layout.manager_play_small_imgbutton_team_edit, null) as Button
            val deleteTeamButton = layoutInflater.inflate(R.layout.manager_play_small_imgbutton_team_delete, null) as Button

            val disableTeamLayout = initModerationButtonLayout(disableTeamButton)
            val enableTeamLayout = initModerationButtonLayout(enableTeamButton)
            enableTeamLayout.visibility = View.GONE
            val editTeamLayout = initModerationButtonLayout(editTeamButton)
            val deleteTeamLayout = initModerationButtonLayout(deleteTeamButton)

            addView(disableTeamLayout)
            addView(enableTeamLayout)
            addView(editTeamLayout)
            addView(deleteTeamLayout)
        }
        return teamModerationLayout
    }

    /**
     * Wraps its children and sits at the parent's right; id 4 is the id addPlayer's info layout
     * uses for LEFT_OF.
     */
    private fun initRightLayout(): LinearLayout {
        val infosRightLayout = LinearLayout(this).apply {
            id = 4

            layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
        }
        return infosRightLayout
    }

    /**
     * Initialize the layout of one button of the game moderation
     * @param button - Button to add to the layout
     * @return - The button layout
     */
    private fun initModerationButtonLayout(button: Button) : LinearLayout {
        // A width of 0 with weight 1 gives each button cell an equal share of a horizontal parent;
        // four cells get a quarter each.
        val buttonLayout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                weight = 1f
            }
            addView(button)
        }
        return buttonLayout
    }

    /**
     * Initialize the player layout
     * @return - The created layout
     */
    private fun initPlayerLayout() : LinearLayout {
        // A 36 dp left margin indents the team's player list under the team row; at density 2.0
        // that is 72.5 → 72 px.
        val leftPadding = (36 * scale + 0.5f).toInt()

        val teamPlayerLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                leftMargin = leftPadding
            }
        }
        return teamPlayerLayout
    }

    /**
     * Initialize the button extra layout
     * @param buttonLayoutId - Id of the layout to inflate
     * @return - The extra button layout
     */
    private fun initBtnExtraLayout(buttonLayoutId : Int) : ImageView {
        // The inflated layout's root must be an ImageView, or the cast below throws.
        val iUIMargin = (5 * scale + 0.5f).toInt()

        val button = layoutInflater.inflate(buttonLayoutId, null) as ImageView
        button.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            leftMargin = iUIMargin
            rightMargin = iUIMargin
        }
        return button

    }
    /**
     * Initialize the layout with the name
     * @param stateLayout - What is on the left of the layout
     * @param rightLayout - What is on the right of the layout
     * @return - The info layout
     */
    private fun initInfoLayout(stateLayout: View, rightLayout : View) : LinearLayout {
        // RIGHT_OF and LEFT_OF resolve by id among the children of the row's RelativeLayout, so
        // stateLayout and rightLayout need ids and must be siblings there; MATCH_PARENT then fills
        // the space between them.
        val iUIMargin = (5 * scale + 0.5f).toInt()

        val infoLayout = layoutInflater.inflate(R.layout.manager_play_player_border, null) as LinearLayout
        infoLayout.orientation = LinearLayout.HORIZONTAL
        infoLayout.gravity = Gravity.CENTER_VERTICAL
        // Clickable and focusable so that addTeam's click listener can toggle the player list.
        infoLayout.isClickable = true
        infoLayout.isFocusable = true

        val infosLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            addRule(RelativeLayout.CENTER_VERTICAL)
            addRule(RelativeLayout.RIGHT_OF, stateLayout.id)
            addRule(RelativeLayout.LEFT_OF, rightLayout.id)
            leftMargin = iUIMargin
            rightMargin = iUIMargin
        }
        infoLayout.layoutParams = infosLayoutParams
        return infoLayout
    }

    /**
     * Initialize the score layout
     * @return - The score layout
     */
    private fun initScoreLayout(): LinearLayout {
        val scoreLayout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            // id 2 lets addTeam's info layout end LEFT_OF the score controls.
            id = 2

            val rightLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
            layoutParams = rightLayoutParams
        }

        return scoreLayout
    }



    /**
     * Initialize the name text view
     * @param name - The name to set
     * @return - The created text view
     */
    private fun initNameTextView(name : String?) : TextView {
        val iUIMargin = (5 * scale + 0.5f).toInt()

        val nameText = TextView(this).apply {
            text = name
            // A single line, so a long name cannot make the row taller.
            maxLines = 1
            // Side padding only for unnamed views, as built for players; team names get none.
            if (name == null) {
                setPadding(iUIMargin,0,iUIMargin,0)
            }
            TextViewCompat.setTextAppearance(this, android.R.style.TextAppearance_Large)
            setTextColor(ContextCompat.getColor(this@ManagerPlay,R.color.secondary_variant_day))
        }
        return nameText
    }

    /**
     * Initialize the score text view
     * @return - The created text view
     */
    private fun initScoreTextView() : TextView {
        val minWidth = (45 * scale + 0.5f).toInt()

        val scoreText = TextView(this).apply {
            text = STARTING_SCORE.toString()
            // At least 45 dp wide, so scores that fit within it keep the plus and minus buttons
            // beside them in place.
            this.minWidth = minWidth
            gravity = Gravity.CENTER
            TextViewCompat.setTextAppearance(this, android.R.style.TextAppearance_Large)
            setTextColor(ContextCompat.getColor(this@ManagerPlay,R.color.secondary_variant_day))
        }
        return scoreText
    }

    override fun onPause() {
        // NSD is torn down whenever the activity leaves the foreground and registered again in
        // onResume while the game is open to join. The game is therefore advertised only while this
        // screen is in the foreground.
        nsdHelper.tearDownManager()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (isGameOpenToJoin) nsdHelper.registerService()
    }

    override fun onDestroy() {
        // Player connections and NSD are shut down before the activity's own teardown.
        cleanupResources()
        super.onDestroy()
    }

    private fun cleanupResources() {
        Log.i("SyncBuzzer", "cleanupResources")

        // Stop accepting new connections
        nsdHelper.tearDownManager()
        isGameOpenToJoin = false

        // Clean up player connections
        val playersToRemove = ArrayList(networkPlayers)
        // A copy is iterated, so if managerShutDown calls removePlayer and changes networkPlayers
        // the loop is not disturbed; an exception from one player is logged and the others are
        // still shut down.
        playersToRemove.forEach { player ->
            try {
                player.managerShutDown()
            } catch (e: Exception) {
                Log.e("SyncBuzzer", "Error shutting down player", e)
            }
        }
        networkPlayers.clear()

    }

    //------- Getters & setters -------------------------------------------------------------------

    /**
     * Set a player into a team
     * @param player - Player to set
     * @param teamNumber - Team (id) where to set the player
     */
    fun setTeam(player: ManagerNetworkPlayer, teamNumber: Int) {
        // teamNumber indexes teams in the order of the intent's team names, and an index out of
        // range throws. The row is attached on the UI thread, while team.addPlayer runs on the
        // calling thread.
        val team = teams[teamNumber]
        player.player.team = team
        runOnUiThread {
            team.playerLayout.addView(player.player.layout)
        }
        team.addPlayer(player)
    }

    /**
     * Return the name of a team
     * @param teamNumber - Id of the team
     * @return - The name of the team
     */
    fun getTeamName(teamNumber: Int) : String{
        // Indexed the same way as in setTeam.
        return teams[teamNumber].name
    }

    /**
     * Remove a player
     * @param managerNetworkPlayer - Player to delete
     */
    fun removePlayer(managerNetworkPlayer: ManagerNetworkPlayer) {
        // Removes by equality; a player that is not in the list leaves it unchanged.
        networkPlayers.remove(managerNetworkPlayer)
    }

    /**
     * When a player get a buzzer that is not locked
     * @param networkPlayer - The player that got the buzzer
     */
    @Synchronized
    fun buzzerActivated(networkPlayer: ManagerNetworkPlayer) {
        // @Synchronized makes concurrent buzzes take turns on this activity's monitor, so only one
        // caller finds the latch false. If players A and B buzz together, whoever enters first is
        // activated and the other returns with no effect until a host button clears the latch.
        if (!buzzerActivated) {
            buzzerActivated = true
            networkPlayer.player.updateStateLayout(Buzzer.STATE_ACTIVATED)
            when (gameType) {
                MenuRadioButton.MANAGER_GAME_TYPE_TEAMS -> {
                    // In teams mode the buzzing player's team is activated with that player, and
                    // every other team is locked unless it is in STATE_WRONG_ANSWER, which keeps
                    // its mark.
                    for (i in teams.indices) {
                        if (teams[i] == networkPlayer.player.team) {
                            teams[i].updateState(Buzzer.STATE_ACTIVATED, networkPlayer)
                        } else {
                            if (teams[i].state != Buzzer.STATE_WRONG_ANSWER) {
                                teams[i].updateState(Buzzer.STATE_LOCKED)
                            }
                        }
                    }
                }
                MenuRadioButton.MANAGER_GAME_TYPE_FFA -> {
                    for (otherPlayer in networkPlayers) {
                        if (otherPlayer != networkPlayer) {
                            // As in the bulk updates, a deactivated player (104) is left alone.
                            if (otherPlayer.player.state != Buzzer.STATE_WRONG_ANSWER && otherPlayer.player.state != Buzzer.STATE_FORBIDDEN) {
                                // Each lock action runs on its own thread and the row is locked at
                                // once; the buzzing player itself is skipped by the check above.
                                thread(block = BuzzerActivatedAction(otherPlayer))
                                otherPlayer.player.updateStateLayout(Buzzer.STATE_LOCKED)
                            }
                        }
                    }
                }
            }
            // updateButtons re-checks for an activated buzzer to enable the right and wrong
            // buttons.
            updateButtons()
        }
    }
}
