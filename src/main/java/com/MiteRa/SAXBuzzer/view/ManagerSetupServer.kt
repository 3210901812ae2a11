/*
 * Runs the manager's setup screen for a server game, where the user checks Wi-Fi, names the game,
 * picks free-for-all or teams and edits a list of team name rows. onCreate wires the views, builds
 * the game-type buttons, restores the last saved values from SettingsHelper and then sets the team
 * buttons' enabled state. The OK button stays enabled only while Wi-Fi is on, a game type is
 * selected and the game name is non-empty. Pressing OK saves the form, picks a free local port and
 * starts ManagerPlay with the port, name, team names and type as extras. Team rows live both as
 * views in a LinearLayout and as entries in the teams list, and the two are always changed
 * together.
 */
package com.MiteRa.SAXBuzzer.view

import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.MiteRa.SAXBuzzer.R
import com.MiteRa.SAXBuzzer.model.MenuRadioButton
import com.MiteRa.SAXBuzzer.model.TeamManagerServer
import com.MiteRa.SAXBuzzer.utils.SettingsHelper
import java.net.ServerSocket

class ManagerSetupServer : AppCompatActivity(){
    /**
     * Assigned in retrieveSavedSettings during onCreate, so saveSettings can only work after that
     * has run.
     */
    private lateinit var settingsHelper: SettingsHelper
    /**
     * Cached by updateWifiInfo and read by updateBtnOk, so the OK button reflects the state seen
     * at the last create or resume.
     */
    private var wifiEnabled : Boolean = false
    /**
     * Holds the two game-type buttons, which the click listeners keep mutually exclusive like a
     * radio group.
     */
    private val buttonsGameType = ArrayList<MenuRadioButton>()
    /**
     * Kept in the same order as the rows in the teams layout; a team's index plus one is its
     * displayed number.
     */
    private val teams = ArrayList<TeamManagerServer>()

    /**
     * Keys for the extras put on the Intent that starts ManagerPlay.
     */
    companion object {
        const val LOCAL_PORT = "MANAGER_SETUP_SERVER_LOCAL_PORT"
        const val GAME_NAME = "MANAGER_SETUP_SERVER_GAME_NAME"
        const val TEAM_NAMES = "MANAGER_SETUP_SERVER_TEAM_NAMES"
        const val GAME_CONNEXION = "MANAGER_SETUP_SERVER_GAME_CONNEXION"
        const val GAME_TYPE = "MANAGER_SETUP_SERVER_GAME_TYPE"
    }

    // ----------------------------------------------------------------------------------------------------
    // Life Cycle
    // ----------------------------------------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.manager_setup_server)

        //enable wifi button
        val btn = findViewById<Button>(R.id.manager_setup_server_enable_wifi)
        // Opens the system Wi-Fi settings; when the user comes back, onResume checks the Wi-Fi
        // state again.
        val intentEnableWIFI = Intent(Settings.ACTION_WIFI_SETTINGS)
        btn.setOnClickListener {
            startActivity(intentEnableWIFI)
        }

        updateWifiInfo()

        // The game-type buttons must exist before manageButtons attaches their listeners and
        // before retrieveSavedSettings selects the saved type.
        initMenuRadioButton()
        initEditTextGameName()
        manageButtons()

        // Restoring the game name fires its TextWatcher, which calls updateBtnOk; this is harmless
        // because wifiEnabled was already set just above.
        retrieveSavedSettings()

        // addNewTeam already updates these buttons, but this call also covers a restore that adds
        // no teams.
        updateTeamButtonState()
    }

    /**
     * Re-reads Wi-Fi each time the screen returns, for example from the settings page opened by
     * the Wi-Fi button, and re-evaluates OK with the new value.
     */
    override fun onResume() {
        super.onResume()
        updateWifiInfo()
        updateBtnOk()
    }

    // ----------------------------------------------------------------------------------------------------
    // WIFI
    // ----------------------------------------------------------------------------------------------------
    private fun updateWifiInfo(){
        val txt = findViewById<TextView>(R.id.manager_setup_server_wifi_status)
        val wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        // Both branches set the label text and colour, and the branch's last expression becomes
        // the new wifiEnabled value.
        wifiEnabled = if (wifiManager.isWifiEnabled) {
            txt.text = getString(R.string.global_wifi_enabled)
            txt.setTextColor(ContextCompat.getColor(this, R.color.green_enabled))
            true
        } else {
            txt.text = getString(R.string.global_wifi_disabled)
            txt.setTextColor(ContextCompat.getColor(this, R.color.red_disabled))
            false
        }
    }

    // ----------------------------------------------------------------------------------------------------
    // Settings memory
    // ----------------------------------------------------------------------------------------------------
    private fun retrieveSavedSettings(){
        settingsHelper = SettingsHelper(this)

        findViewById<EditText>(R.id.manager_setup_server_et_name)?.let {
            it.setText(settingsHelper.getValueString(SettingsHelper.KEY_MANAGER_GAME_NAME), TextView.BufferType.EDITABLE)
        }

        for (button in buttonsGameType) {
            // Selects only the button whose type equals the stored type and unselects the other,
            // so at most one ends up selected.
            if (button.type == settingsHelper.getValueInt(SettingsHelper.KEY_MANAGER_GAME_TYPE)) {
                button.select()
            } else {
                button.unSelect()
            }
        }

        // Team names are stored under the name key plus the index, for example index 0 and index 1
        // for two teams, which matches what saveSettings writes.
        for (team in 0 until settingsHelper.getValueInt(SettingsHelper.KEY_MANAGER_TEAM_NUMBER)!!) {
            addNewTeam(settingsHelper.getValueString(SettingsHelper.KEY_MANAGER_TEAM_NAME + team))
        }

        updateBtnOk()
    }

    /**
     * Writes the same keys that retrieveSavedSettings reads, so the next launch rebuilds this
     * form.
     */
    private fun saveSettings(){
        val editTextLayout = findViewById<EditText>(R.id.manager_setup_server_et_name)

        settingsHelper.save(SettingsHelper.KEY_MANAGER_GAME_NAME, editTextLayout?.text.toString())

        for (button in buttonsGameType) {
            // If no button is selected, the stored type is not overwritten and keeps its previous
            // value.
            if (button.isSelected) {
                settingsHelper.save(SettingsHelper.KEY_MANAGER_GAME_TYPE, button.type)
            }
        }

        // The saved count limits the restore loop, so names stored under higher indexes by an
        // earlier, larger list are ignored.
        settingsHelper.save(SettingsHelper.KEY_MANAGER_TEAM_NUMBER, teams.size)
        for ((index, team) in teams.withIndex()) {
            // Saves the raw text even when it is empty; the default "Team N" name is only applied
            // in loadVariablesToSend.
            settingsHelper.save(SettingsHelper.KEY_MANAGER_TEAM_NAME + index, team.editText.text.toString())
        }
    }

    // ----------------------------------------------------------------------------------------------------
    // Define Buttons
    // ----------------------------------------------------------------------------------------------------
    private fun manageButtons(){
        val btnOK = findViewById<Button>(R.id.manager_setup_server_btn_ok)
        val btnAddTeam = findViewById<Button>(R.id.manager_setup_server_team_plus)
        val btnDeleteTeam = findViewById<Button>(R.id.manager_setup_server_team_minus)
        val btnResetTeams = findViewById<Button>(R.id.manager_setup_server_team_reset)

        btnOK?.let {
            btnOK.setOnClickListener{
                // Saves before building the Intent, so the form is stored even though the next
                // screen takes over.
                saveSettings()
                startActivity(loadVariablesToSend())
            }
        }

        btnAddTeam?.let {
            btnAddTeam.setOnClickListener {
                // add team
                addNewTeam(null)
                // New rows are appended at the end of the list, so the view scrolls down to show
                // the row just added.
                scrollToBottom()
            }
        }

        btnDeleteTeam?.let {
            btnDeleteTeam.setOnClickListener {
                // delete last team
                deleteLastTeam()
            }
        }

        btnResetTeams?.let {
            btnResetTeams.setOnClickListener {
                // Alert Box to confirm Reset
                val builder: AlertDialog.Builder = AlertDialog.Builder(this)

                // Set the alert dialog title
                builder.setTitle("Reset Teams")

                // Display a message on alert dialog
                builder.setMessage("Are you sure you want to reset all the Teams ?")

                // Set a positive button and its click listener on the alert dialog
                builder.setPositiveButton("YES") { _, _ ->
                    resetTeams()
                }

                // Display a neutral button on alert dialog
                builder.setNeutralButton("Cancel"){ _,_ ->
                    Toast.makeText(applicationContext,"You cancelled the dialog.", Toast.LENGTH_SHORT).show()
                }

                // Finally, make the alert dialog using builder
                val dialog: AlertDialog = builder.create()

                // Display the alert dialog on app interface
                dialog.show()
            }
        }

        // gameType buttons
        for(buttonGameType in buttonsGameType){
            // Selecting one type unselects every other button, then OK is re-evaluated because it
            // depends on a type being chosen.
            buttonGameType.button.setOnClickListener{
                buttonGameType.select()
                for(button in buttonsGameType){
                    if(button != buttonGameType){
                        button.unSelect()
                    }
                }

                updateBtnOk()
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------
    // Button OK enable
    // ----------------------------------------------------------------------------------------------------
    private fun updateBtnOk(){
        val btnOK = findViewById<Button>(R.id.manager_setup_server_btn_ok)
        val editTextLayout = findViewById<EditText>(R.id.manager_setup_server_et_name)

        // 101: wifi connection, 0: not initialized
        val connectionType = MenuRadioButton.MANAGER_CONNEXION_EXTERNAL_WIFI
        // 0 means no type is selected; the loop takes the first selected button's type.
        var gameType = 0

        for (button in buttonsGameType){
            if (button.isSelected) {
                gameType = button.type
                break
            }
        }

        // These methods are called from the UI thread, where runOnUiThread runs the block at once.
        runOnUiThread {
            btnOK?.let {
                // For example, with Wi-Fi on, free-for-all selected and the name "Quiz", the
                // button is enabled; clearing the name gives length 0 and disables it.
                btnOK.isEnabled = (wifiEnabled
                        && (connectionType != 0)
                        && (gameType != 0)
                        && (editTextLayout?.text?.length!! > 0))
            }
        }
    }

    private fun initEditTextGameName(){
        val editTextLayout = findViewById<EditText>(R.id.manager_setup_server_et_name)
        editTextLayout?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Runs on every edit, so the OK button follows the name field as the user types.
                updateBtnOk()
            }
        })
    }

    private fun loadVariablesToSend(): Intent {
        // The port is chosen first, so ManagerPlay receives a number that was free when the Intent
        // was built.
        val port = initializeServerSocket()
        val editTextLayout = findViewById<EditText>(R.id.manager_setup_server_et_name)
        val teamNames = ArrayList<String>()
        for (team in teams.withIndex()) {
            // An empty team field is replaced with the team label and its position, for example
            // the second empty row becomes the label followed by " 2".
            if (team.value.editText.text.isEmpty()) {
                teamNames.add(getString(R.string.global_team) + " ${team.index + 1}")
            } else {
                teamNames.add(team.value.editText.text.toString())
            }
        }
        var gameType = 0

        for (button in buttonsGameType) {
            if (button.isSelected) {
                gameType = button.type
                break
            }
        }

        return Intent(
            this,
            ManagerPlay::class.java
        ).apply {
            putExtra(LOCAL_PORT, port)
            putExtra(GAME_NAME, editTextLayout?.text.toString())
            putExtra(TEAM_NAMES, teamNames)
            putExtra(GAME_CONNEXION, MenuRadioButton.MANAGER_CONNEXION_EXTERNAL_WIFI)
            putExtra(GAME_TYPE, gameType)
        }
    }

    // ----------------------------------------------------------------------------------------------------
    // Teams
    // ----------------------------------------------------------------------------------------------------
    private fun addNewTeam(teamName: String?) {
        // Converts 20 dp to pixels with rounding; at density 2.0 this gives 40.5, which truncates
        // to 40.
        val dpToPixel = (20 * resources.displayMetrics.density + 0.5f).toInt()
        val layoutTeams = findViewById<LinearLayout>(R.id.manager_setup_server_teams_layout)
        // Numbered from the count before the add, so with two teams already present the new row is
        // labelled 3.
        val teamLabel = getString(R.string.global_team) + " " + (teams.count() + 1) + " :"

        // Add a new View
        val newLayout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            gravity = Gravity.CENTER
        }
        val txtViewTeam = TextView(this).apply {
            text = teamLabel
            setPadding(dpToPixel, 0, 0, 0)
        }
        val editTextTeam = EditText(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, dpToPixel, 0)
            }
            hint = getString(R.string.manager_setup_server_et_name_team_hint)
            // The text is set before the watcher is attached, so a restored name does not trigger
            // it; the call at the end of addNewTeam covers that case.
            setText(teamName, TextView.BufferType.EDITABLE)
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    // Typing in any team field can change whether reset is allowed, so the button
                    // state is recomputed.
                    updateTeamButtonState()
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                }
            })
        }
        TextViewCompat.setTextAppearance(txtViewTeam, android.R.style.TextAppearance_Medium)
        txtViewTeam.setTextColor(ContextCompat.getColor(this, R.color.secondary_variant_day))
        newLayout.addView(txtViewTeam)
        newLayout.addView(editTextTeam)
        runOnUiThread {
            layoutTeams?.let {
                layoutTeams.addView(newLayout)
            }
        }
        // The row view and the list entry are added together, which deleteLastTeam relies on when
        // it removes the last of each.
        teams.add(TeamManagerServer(newLayout, editTextTeam))

        updateTeamButtonState()
    }

    private fun deleteLastTeam() {
        // last() throws on an empty list; this is reached only from the delete button, which is
        // enabled only when there are more than two teams.
        val team = teams.last()
        runOnUiThread {
            // Because rows are removed from the end, the labels of the remaining teams stay
            // correct.
            team.layout.parent.let {
                val parent = it as? ViewGroup
                parent?.removeView(team.layout)
            }
        }
        teams.remove(team)
        updateTeamButtonState()
    }

    /**
     * Clears every row and its list entry, then adds two empty teams, the minimum the delete
     * button allows.
     */
    private fun resetTeams() {
        val layoutTeams = findViewById<LinearLayout>(R.id.manager_setup_server_teams_layout)
        runOnUiThread {
            layoutTeams?.removeAllViews()
        }
        teams.clear()
        addNewTeam(null)
        addNewTeam(null)
        updateTeamButtonState()
    }

    private fun updateTeamButtonState() {
        val btnAddTeam = findViewById<Button?>(R.id.manager_setup_server_team_plus)
        val btnDeleteTeam = findViewById<Button?>(R.id.manager_setup_server_team_minus)
        val btnResetTeams = findViewById<Button?>(R.id.manager_setup_server_team_reset)
        // Delete needs more than two teams, keeping at least two; add stops at
        // SettingsHelper.MANAGER_TEAM_NUMBER_MAX.
        btnDeleteTeam?.isEnabled = (teams.size > 2)
        btnAddTeam?.isEnabled = (teams.size < SettingsHelper.MANAGER_TEAM_NUMBER_MAX)
        // reset is available with more than two teams, or when one of the two teams has a name
        var isTeamsReset = teams.size > 2
        // With two teams, reset is enabled only if one of them has text: two empty rows leave it
        // disabled, and typing a letter in either row enables it.
        if (teams.size <= 2) {
            for (team in teams) {
                if (!isTeamsReset && team.editText.text.isNotEmpty()) {
                    isTeamsReset = true
                }
            }
        }
        btnResetTeams?.isEnabled = (isTeamsReset)
    }

    private fun scrollToBottom() {
        val scroll = findViewById<ScrollView>(R.id.manager_setup_server_main_scrollview)
        // Posting delays the scroll until the row just added has been laid out, so the scroll
        // reaches the new bottom.
        scroll.post {
            scroll.fullScroll(ScrollView.FOCUS_DOWN)
        }
    }


    // ----------------------------------------------------------------------------------------------------
    // radio buttons
    // ----------------------------------------------------------------------------------------------------
    private fun initMenuRadioButton() {
        // Game Type: 200 free for all, 201 teams
        buttonsGameType.add(
            MenuRadioButton(
                this,
                findViewById<Button>(R.id.manager_setup_server_btn_ffa),
                findViewById<TextView>(R.id.manager_setup_server_btn_ffa_lbl),
                MenuRadioButton.MANAGER_GAME_TYPE_FFA
            )
        )
        // Registered in the same way as free-for-all; the type constant passed in is the value
        // read back on selection and saved to settings.
        buttonsGameType.add(
            MenuRadioButton(
                this,
                findViewById<Button>(R.id.manager_setup_server_btn_teams),
                findViewById<TextView>(R.id.manager_setup_server_btn_teams_lbl),
                MenuRadioButton.MANAGER_GAME_TYPE_TEAMS
            )
        )
    }

    // ----------------------------------------------------------------------------------------------------
    // Server Socket
    // ----------------------------------------------------------------------------------------------------
    private fun initializeServerSocket(): Int {
        // Port 0 makes the system pick a free port; the socket is closed at once, so only the port
        // number is passed on for ManagerPlay to use.
        val serverSocket = ServerSocket(0)
        val port = serverSocket.localPort
        serverSocket.close()
        return port
    }
}
