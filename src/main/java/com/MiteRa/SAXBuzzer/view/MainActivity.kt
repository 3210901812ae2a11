/*
 * Shows the home screen. Three buttons open the manager setup, player join and offline buzzer
 * screens, and a label shows the hard-coded app version. A collapsible release-notes card is shown
 * or hidden based on a stored setting. The notes start expanded while the stored LAST_SEEN_VERSION
 * is below 18, and collapsing them stores 18, so they stay collapsed on later launches.
 */
package com.MiteRa.SAXBuzzer.view

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.MiteRa.SAXBuzzer.R
import com.MiteRa.SAXBuzzer.utils.SettingsHelper

class MainActivity : AppCompatActivity() {
    // 0. Attributes
    private lateinit var settingsHelper: SettingsHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        manageButtons()
        initTextVersionApp()
        initReleaseInfo()
    }

    private fun manageButtons() {
        // 0. Buttons Attribution
        val buttonManager = findViewById<Button?>(R.id.main_btn_manager)
        val buttonPlayer = findViewById<Button?>(R.id.main_btn_player)
        val buttonOffline = findViewById<Button?>(R.id.main_btn_buzzer_offline)


        // 1. Manager button onclick redirection
        buttonManager?.setOnClickListener {
            // Go to manager server setup
            startActivity(Intent(this, ManagerSetupServer::class.java))
        }

        // 2. Player button onclick redirection
        buttonPlayer?.setOnClickListener {
            // Go to player server join
            startActivity(Intent(this, PlayerJoinServer::class.java))
        }

        // 3. Buzzer button onclick redirection
        buttonOffline?.setOnClickListener {
            // Go to Offline buzzer
            startActivity(Intent(this,
                BuzzerOffline::class.java
            )
            )
        }
    }

    private fun initTextVersionApp(){
        val tvVersionApp = findViewById<TextView>(R.id.main_app_version)
        // The same version text is passed into the release-notes title below, so the two must be
        // changed together.
        tvVersionApp?.text = "2.0.7"
    }

    private fun initReleaseInfo() {
        settingsHelper = SettingsHelper(this)
        val lastSeen = settingsHelper.getValueInt(SettingsHelper.LAST_SEEN_VERSION)

        val layoutRlReleaseInfo = findViewById<LinearLayout>(R.id.expansion_layout_container_info)
        val btnExpandRl: CardView = findViewById(R.id.expansion_layout_container)

        val tvReleaseTitle = findViewById<TextView>(R.id.tv_release_notes_title)
        val btnCloseRelNotes = findViewById<ImageView>(R.id.btn_close_release_notes)
        tvReleaseTitle.text = getString(R.string.release_notes_title, "2.0.7")
        // For example, a stored 17 makes 18 > 17 true, so the notes open expanded with the hide
        // icon; a stored 18 or more keeps them collapsed with the show icon.
        if (18 > lastSeen!!) {
            layoutRlReleaseInfo.visibility = View.VISIBLE
            btnCloseRelNotes.setImageResource(R.drawable.main_activity_release_info_hid) // Set appropriate icon
        } else {
            layoutRlReleaseInfo.visibility = View.GONE
            btnCloseRelNotes.setImageResource(R.drawable.main_activity_release_info_show) // Set appropriate icon
        }

        btnExpandRl.setOnClickListener {
            // The toggle reads the current visibility rather than a separate flag, so the icon and
            // the visibility always change as a pair.
            if (layoutRlReleaseInfo.visibility == View.VISIBLE) {
                layoutRlReleaseInfo.visibility = View.GONE
                btnCloseRelNotes.setImageResource(R.drawable.main_activity_release_info_show) // Set appropriate icon
                // Only collapsing writes 18. Expanding again stores nothing, so notes reopened and
                // left open still start collapsed on the next launch.
                settingsHelper.save(
                    SettingsHelper.LAST_SEEN_VERSION,
                    18
                )
            } else {
                layoutRlReleaseInfo.visibility = View.VISIBLE
                btnCloseRelNotes.setImageResource(R.drawable.main_activity_release_info_hid) // Set appropriate icon
            }
        }
    }
}
