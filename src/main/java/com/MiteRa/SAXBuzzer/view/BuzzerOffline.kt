/*
 * Runs the standalone buzzer screen with no network. Pressing the button plays a click sound on
 * touch-down and a buzzer sound on click. Both sounds come from the shared SoundHelper instance,
 * which loads its sounds on create and on resume if they are not loaded, pauses and resumes with
 * the activity, and is released on destroy.
 */
package com.MiteRa.SAXBuzzer.view

import android.os.Bundle
import android.view.MotionEvent
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import com.MiteRa.SAXBuzzer.R
import com.MiteRa.SAXBuzzer.utils.SoundHelper

class BuzzerOffline : AppCompatActivity() {
    private lateinit var soundHelper: SoundHelper
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.buzzeroffline_main)
        soundHelper = SoundHelper.getInstance(this).apply {
            if (!areSoundsLoaded()) loadSounds {  }
        }
        manageButtons()
    }

    private fun manageButtons() {
        // 0. Buttons Attribution
        val btnBuzzer = findViewById<ImageButton?>(R.id.buzzer_offline_buzzer)

        // 1. Click sound when the buzzer is pressed down
        btnBuzzer?.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    soundHelper.playSound(R.raw.buzzer_def_click)
                }
            }
            // Returning false leaves the touch unconsumed, so the click listener below still fires
            // after the touch-down sound.
            false
        }

        // 2. Normal buzzer onClick
        btnBuzzer?.setOnClickListener {
            soundHelper.playSound(R.raw.buzzer_def_sound)
        }
    }

    override fun onPause() {
        super.onPause()
        soundHelper.pause()
    }

    override fun onResume() {
        super.onResume()
        soundHelper.resume()
        // Sounds are loaded again whenever the helper reports them as not loaded; the empty
        // callback ignores completion.
        if (!soundHelper.areSoundsLoaded())
            soundHelper.loadSounds {  }
    }

    override fun onDestroy() {
        super.onDestroy()
        soundHelper.release()
    }
}
