/*
 * Checks the sound handling of the offline buzzer screen. Pressing down plays only the click, and
 * releasing plays the buzzer sound. After the screen is paused, playSound is expected to play
 * nothing. After the screen is destroyed, getInstance must hand out a new SoundHelper.
 */
package com.MiteRa.SAXBuzzer.view

import android.os.SystemClock
import android.view.MotionEvent
import android.widget.ImageButton
import com.MiteRa.SAXBuzzer.Loopback.idle
import com.MiteRa.SAXBuzzer.Loopback.played
import com.MiteRa.SAXBuzzer.Loopback.waitFor
import com.MiteRa.SAXBuzzer.R
import com.MiteRa.SAXBuzzer.utils.SoundHelper
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuzzerOfflineTest {

    /**
     * Sends one synthetic touch at (10, 10) whose down time equals its event time, then idles so
     * any handlers posted by the touch run.
     */
    private fun touch(button: ImageButton, action: Int) {
        val now = SystemClock.uptimeMillis()
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10f, 10f, 0))
        idle()
    }

    @Test
    fun pressPlaysClickThenBuzzerAndLeavingPausesAndReleases() {
        val controller = Robolectric.buildActivity(BuzzerOffline::class.java).setup()
        val helper = SoundHelper.getInstance(controller.get())
        // Waits for loading because a sound asked for before loading ends would not be recorded as
        // played.
        waitFor("the sounds loaded") { helper.areSoundsLoaded() }

        val buzzer = controller.get().findViewById<ImageButton>(R.id.buzzer_offline_buzzer)
        touch(buzzer, MotionEvent.ACTION_DOWN)
        assertTrue(played(helper, R.raw.buzzer_def_click))
        assertFalse(played(helper, R.raw.buzzer_def_sound))
        touch(buzzer, MotionEvent.ACTION_UP)
        assertTrue(played(helper, R.raw.buzzer_def_sound))

        controller.pause()
        helper.playSound(R.raw.buzzer_def_disabled)
        assertFalse(played(helper, R.raw.buzzer_def_disabled))

        controller.stop().destroy()
        // Receiving a different instance shows that destroying the screen dropped the cached
        // helper.
        assertNotSame(helper, SoundHelper.getInstance(controller.get()))
    }
}
