/*
 * Lets a player pick a game discovered on the network and enter a name before joining it.
 * NsdHelperPlayer does the discovery and resolution, and this activity calls back into it. It adds
 * and removes game entries and updates the refresh controls through addGameToJoin,
 * removeGameToJoin and updateRefreshViews, which post view changes with runOnUiThread so they can
 * be called off the main thread. The OK button is enabled only when a game is selected and the
 * name is non-empty; clicking it asks the helper to resolve the selected service. loadGame then
 * starts PlayerPlay with the helper's address and port.
 */
package com.MiteRa.SAXBuzzer.view

import android.content.Intent
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.MiteRa.SAXBuzzer.R
import com.MiteRa.SAXBuzzer.model.GameToJoin
import com.MiteRa.SAXBuzzer.utils.NsdHelperPlayer
import com.MiteRa.SAXBuzzer.utils.SettingsHelper

import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

class PlayerJoinServer : AppCompatActivity() {

    companion object {
        /**
         * Intent extra keys under which loadVariablesToSend passes the port, address, game name
         * and player name to PlayerPlay.
         */
        const val GAME_PORT: String = "PLAYER_JOIN_SERVER_GAME_PORT"
        const val GAME_ADDRESS: String = "PLAYER_JOIN_SERVER_GAME_ADDRESS"
        const val GAME_NAME: String = "PLAYER_JOIN_SERVER_GAME_NAME"
        const val PLAYER_NAME: String = "PLAYER_JOIN_SERVER_PLAYER_NAME"
    }

    private lateinit var nsdHelper: NsdHelperPlayer

    /**
     * Views are held through WeakReference, so every use calls get() and skips the work when the
     * view is gone.
     */
    private var btnOkRef: WeakReference<Button>? = null
    private var etPlayerNameRef: WeakReference<EditText>? = null
    private var gamesLayoutRef: WeakReference<LinearLayout>? = null
    /**
     * Copy-on-write list: any, find and the for loop iterate a snapshot, so adds and removes made
     * during iteration do not disturb them.
     */
    private val games = CopyOnWriteArrayList<GameToJoin>()
    private var btnRefreshGamesRef: WeakReference<Button>? = null
    private var progressBarRef: WeakReference<ProgressBar>? = null
    private var smallProgressBarRef: WeakReference<ProgressBar>? = null

    private lateinit var settingsHelper: SettingsHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.player_join_server)
        nsdHelper = NsdHelperPlayer(this)

        initializeViewReferences()

        val enableWifiButton = findViewById<Button?>(R.id.btn_enable_wifi)
        enableWifiButton?.setOnClickListener {
            val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
            startActivity(intent)
        }
        // Order matters: the view references must be set before the saved name is written into the
        // EditText and the watcher is attached. Because the watcher is attached after setText,
        // retrieveSavedSettings calls updateBtnOk itself.
        updateWifiInfo()
        retrieveSavedSettings()
        initEditTextPlayerName()
        manageButtons()
    }

    private fun initializeViewReferences() {
        btnOkRef = WeakReference(findViewById(R.id.player_join_server_btn_ok))
        etPlayerNameRef = WeakReference(findViewById(R.id.player_join_server_et_name))
        gamesLayoutRef = WeakReference(findViewById(R.id.player_join_server_games_layout))
        btnRefreshGamesRef = WeakReference(findViewById(R.id.player_join_server_btn_games_refresh))
        progressBarRef = WeakReference(findViewById(R.id.player_join_server_searching_games_progressbar))
        smallProgressBarRef = WeakReference(findViewById(R.id.player_join_server_searching_games_small_progressbar))
    }

    private fun updateWifiInfo() {
        val wifiStatusTextView = findViewById<TextView?>(R.id.tv_wifi_status)
        val wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager

        wifiStatusTextView?.apply {
            text = if (wifiManager.isWifiEnabled) {
                getString(R.string.global_wifi_enabled)
            } else {
                getString(R.string.global_wifi_disabled)
            }
            val colorResId = if (wifiManager.isWifiEnabled) R.color.green_enabled else R.color.red_disabled
            setTextColor(ContextCompat.getColor(context, colorResId))
        }
    }

    private fun initEditTextPlayerName() {
        etPlayerNameRef?.get()?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateBtnOk()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // No operation required
            }

            override fun afterTextChanged(s: Editable) {
                // No operation required
            }
        })
    }

    /**
     * Enabled only if some game is selected and the name field exists and is non-empty; for
     * example, a selected game with an empty name leaves OK disabled.
     */
    private fun updateBtnOk() {
        val btnOk = btnOkRef?.get()
        val etPlayerName = etPlayerNameRef?.get()
        val isGameSelected = games.any { it.isSelected }
        runOnUiThread {
            btnOk?.isEnabled = isGameSelected && etPlayerName != null && etPlayerName.text.isNotEmpty()
        }
    }

    private fun retrieveSavedSettings() {
        settingsHelper = SettingsHelper(this)
        // settingsHelper is first assigned here, in onCreate, so saveSettings must not run before
        // this.
        etPlayerNameRef?.get()?.setText(settingsHelper.getValueString(SettingsHelper.KEY_PLAYER_NAME), TextView.BufferType.EDITABLE)
        updateBtnOk()
    }

    private fun saveSettings() {
        val etPlayerName = etPlayerNameRef?.get()
        settingsHelper.save(SettingsHelper.KEY_PLAYER_NAME, etPlayerName?.text.toString())
    }

    private fun manageButtons() {
        btnOkRef?.get()?.setOnClickListener {
            val game = games.find { it.isSelected }
            if(game!=null){
                // Only one resolution may run at a time; a second click during resolution shows a
                // toast instead of starting another.
                if (!nsdHelper.isResolutionInProgress()) nsdHelper.accessService(game.service)
                else showResolutionInProgressMessage()
            }
        }
        btnRefreshGamesRef?.get()?.setOnClickListener { refreshGames() }
    }

    fun showResolutionInProgressMessage() {
        runOnUiThread {
            Toast.makeText(
                this@PlayerJoinServer,
                "Service resolution already in progress. Please try again in a moment.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Starts PlayerPlay first, then stores the typed name so the next onCreate prefills it.
     */
    fun loadGame(gameName: String) {
        startActivity(loadVariablesToSend(gameName))
        saveSettings()
    }

    private fun loadVariablesToSend(gameName: String): Intent {
        // Port and address are read from the helper at the moment loadGame is called.
        val gamePort = nsdHelper.port
        val gameAddress = nsdHelper.address
        val etPlayerName = etPlayerNameRef?.get()
        val intent = Intent(this, PlayerPlay::class.java)
        intent.apply {
            putExtra(GAME_PORT, gamePort)
            putExtra(GAME_ADDRESS, gameAddress)
            putExtra(GAME_NAME, gameName)
            putExtra(PLAYER_NAME, etPlayerName?.text.toString())
        }
        return intent
    }

    fun addGameToJoin(service: NsdServiceInfo, type: Int) {
        // Converts dp to pixels, rounding to nearest: at density 2.0, margin is 5*2+0.5=10.5,
        // giving 10 px, and padding is 11*2+0.5=22.5, giving 22 px.
        val margin = (resources.displayMetrics.density * 5 + 0.5f).toInt()

        val padding = (resources.displayMetrics.density * 11 + 0.5f).toInt()

        val newGameLayout = layoutInflater.inflate(R.layout.player_join_server_newgame_layout, null) as LinearLayout
        val imgButtonLayout =
            layoutInflater.inflate(R.layout.player_join_server_newgame_imgbuttonlayout, null) as LinearLayout
        imgButtonLayout.setPadding(padding, margin, padding, margin)
        val gameButton = layoutInflater.inflate(
            R.layout.player_join_server_newgame_imgbuttonffa,
            null
        ) as Button
        val textView =
            layoutInflater.inflate(R.layout.player_join_server_newgame_textview, null) as TextView
        textView.text = service.serviceName
        imgButtonLayout.addView(gameButton)
        newGameLayout.addView(imgButtonLayout)
        newGameLayout.addView(textView)
        // The view is added on the UI thread, while the entry is appended to games right away
        // below.
        runOnUiThread { gamesLayoutRef?.get()?.addView(newGameLayout) }

        val newGame = GameToJoin(this, service, type, newGameLayout, gameButton, textView)

        games.add(newGame)
        // Selection is exclusive: the clicked game is selected, every other entry is unselected,
        // and then the OK state is recomputed.
        gameButton.setOnClickListener {
            newGame.select()
            for (game in games) {
                if (game != newGame) {
                    game.unSelect()
                }
            }
            updateBtnOk()
        }
    }

    fun removeGameToJoin(name: String, type: Int) {
        // The entry is matched by service name and type; if nothing matches, nothing happens.
        val game = games.find { it.isCurrentGame(name, type) }
        if (game != null) {
            runOnUiThread {
                val parent = game.layout.parent as? ViewGroup
                parent?.removeView(game.layout)
            }
            // The list entry is removed immediately, while its view is detached later on the UI
            // thread.
            games.remove(game)
        }
    }

    private fun refreshGames() {
        // Discovery is stopped first, then the list and the container are emptied, and then a new
        // search is started.
        nsdHelper.tearDownPlayer()
        games.clear()
        gamesLayoutRef?.get()?.removeAllViews()
        nsdHelper.searchServices()
    }

    fun updateRefreshViews(isListening: Boolean) {
        runOnUiThread {
            btnRefreshGamesRef?.get()?.isEnabled = !isListening
            // The large spinner shows while listening with no games, and the small one shows while
            // listening with at least one game. Both are hidden when not listening, and refresh is
            // disabled while listening.
            progressBarRef?.get()?.visibility = if (isListening && games.isEmpty()) View.VISIBLE else View.GONE
            smallProgressBarRef?.get()?.visibility = if (isListening && !games.isEmpty()) View.VISIBLE else View.GONE
        }
        updateBtnOk()
    }

    override fun onPause() {
        // Discovery is stopped whenever the activity leaves the foreground; onResume restarts it
        // through refreshGames only if the helper is not listening.
        nsdHelper.tearDownPlayer()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        updateWifiInfo()
        if (!nsdHelper.isListening) {
            refreshGames()
        }
    }

    override fun onDestroy() {
        nsdHelper.tearDownPlayer()
        // The helper is torn down before its activity link is cleared.
        nsdHelper.clearActivity()
        super.onDestroy()
    }


}
