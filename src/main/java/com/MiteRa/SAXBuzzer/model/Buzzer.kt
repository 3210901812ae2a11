package com.MiteRa.SAXBuzzer.model

import android.view.MotionEvent
import android.widget.ImageButton
import com.MiteRa.SAXBuzzer.R
import com.MiteRa.SAXBuzzer.view.PlayerPlay

/**
 * This class manages the button Buzzer
 *
 * @param activity [PlayerPlay] This is the [Activity] where the [Buzzer] belongs to
 * @param btnBuzzer [ImageButton] The button (in the layout) associated with the [Buzzer]
 */
class Buzzer(
    private val activity: PlayerPlay,
    private val btnBuzzer: ImageButton
) {

    companion object{
        /**
         * Buzzer's state
         */
        const val STATE_LOCKED = 100
        /**
         * State codes run from 100 to 105. The click handler and updateButton act only on the
         * states they list; other values are ignored there.
         */
        const val STATE_UNLOCKED = 101
        const val STATE_ACTIVATED = 102
        const val STATE_WRONG_ANSWER = 103
        const val STATE_FORBIDDEN = 104
        const val STATE_ACTIVATED_BY_PLAYER = 105

    }

    /**
     * The state of the [Buzzer] (cf. [Buzzer].[Buzzer.Companion])
     */
    var state: Int = STATE_LOCKED
        /**
         * Outside code changes the state only through updateState, which also redraws the button.
         */
        private set

    /**Boolean telling us if the last activation of the buzzer sound has already been played or not
     */
    private var buzzerSoundPlayed = true

    //Button attributes
    private val buttonSelectorLocked = R.drawable.buzzer_selector_locked
    private val buttonSelectorUnlocked = R.drawable.buzzer_selector_unlocked
    private val buttonSelectorGreen = R.drawable.buzzer_selector_green

    /**
     * This function inits the [Buzzer]
     */
    fun initBuzzer() {
        //Update the Buzzer
        updateButton()

        /*For clicking sound effect and setting a listener on the Buzzer button*/
        btnBuzzer.setOnTouchListener { _, motionEvent ->

            // If the Buzzer button is hit down
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                // Play a click sound
                activity.playBuzzerClick()
            }

            // The event has not been consumed
            return@setOnTouchListener false
        }

        /*Clicking on the buzzer*/
        btnBuzzer.setOnClickListener {
            // The touch listener returns false, so the click sound plays on every press and this
            // click handler still runs.
            when (state) {
                STATE_LOCKED -> {
                    // Play a sound
                    activity.playBuzzerDisabled()
                }

                // The state is set before activateBuzzer, so later clicks and anything that reads
                // state during that call see STATE_ACTIVATED.
                STATE_UNLOCKED -> {
                    // Change the button state
                    updateState(STATE_ACTIVATED)
                    // Activate the buzzer, which plays the buzzer sound of this activation
                    buzzerSoundPlayed = true
                    activity.activateBuzzer()
                }

                // The buzzer sound plays on one click only, while buzzerSoundPlayed is false;
                // later clicks get the disabled sound.
                STATE_ACTIVATED -> {
                    // If the buzzer sound has already been played
                    if (buzzerSoundPlayed) {
                        // Play a sound informing the buzzer is already on
                        activity.playBuzzerDisabled()
                    }

                    // Else, we didn't played the buzzer sound yet
                    else {
                        // We say now the buzzer sound has been played
                        buzzerSoundPlayed = true
                        // We play the buzzer sound
                        activity.playBuzzerSound()
                    }
                }

                STATE_WRONG_ANSWER -> {
                    // Play a sound
                    activity.playBuzzerDisabled()
                }

                STATE_FORBIDDEN -> {
                    // Play a sound
                    activity.playBuzzerDisabled()
                }
            }
        }
    }

    /**
     * This can be called from any thread. The state is written at once, while the redraw is posted
     * to the UI thread.
     */
    fun updateState(newState: Int){
        // A new activation has not played its buzzer sound yet
        if (newState == STATE_ACTIVATED && state != STATE_ACTIVATED) buzzerSoundPlayed = false
        state = newState
        updateButton()
    }

    private fun updateButton() {
        //For updating the UI, we need to be on the main thread
        activity.runOnUiThread {

            // This reads state when the runnable runs, so it draws the latest state, not
            // necessarily the one passed to updateState.
            when (state) {
                STATE_LOCKED -> {
                    btnBuzzer.setBackgroundResource(buttonSelectorLocked)
                    btnBuzzer.contentDescription = "BUZZER LOCKED"
                }
                STATE_UNLOCKED -> {
                    btnBuzzer.setBackgroundResource(buttonSelectorUnlocked)
                    btnBuzzer.contentDescription = "BUZZER UNLOCKED"
                }
                STATE_ACTIVATED -> {
                    btnBuzzer.setBackgroundResource(buttonSelectorGreen)
                    btnBuzzer.contentDescription = "BUZZER ACTIVATED"
                }
                // Wrong answer and forbidden reuse the locked look; only contentDescription tells
                // them apart for accessibility.
                STATE_WRONG_ANSWER -> {
                    btnBuzzer.setBackgroundResource(buttonSelectorLocked)
                    btnBuzzer.contentDescription = "BUZZER WRONG"
                }
                STATE_FORBIDDEN -> {
                    btnBuzzer.setBackgroundResource(buttonSelectorLocked)
                    btnBuzzer.contentDescription = "BUZZER FORBIDDEN"
                }
            }
        }
    }
}
