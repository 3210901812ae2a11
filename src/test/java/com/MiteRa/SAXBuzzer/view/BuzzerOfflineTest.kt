package com.MiteRa.SAXBuzzer.view

import android.media.SoundPool
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.ImageButton
import com.MiteRa.SAXBuzzer.R
import com.MiteRa.SAXBuzzer.utils.SoundHelper
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BuzzerOfflineTest {

    private fun poolOf(helper: SoundHelper): SoundPool =
        SoundHelper::class.java.getDeclaredField("soundPool").apply { isAccessible = true }.get(helper) as SoundPool

    private fun touch(button: ImageButton, action: Int) {
        val now = SystemClock.uptimeMillis()
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10f, 10f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pressPlaysClickThenBuzzerAndLeavingPausesAndReleases() {
        val controller = Robolectric.buildActivity(BuzzerOffline::class.java).setup()
        val helper = SoundHelper.getInstance(controller.get())
        val deadline = System.currentTimeMillis() + 5000
        while (!helper.areSoundsLoaded() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(helper.areSoundsLoaded())
        val pool = shadowOf(poolOf(helper))

        val buzzer = controller.get().findViewById<ImageButton>(R.id.buzzer_offline_buzzer)
        touch(buzzer, MotionEvent.ACTION_DOWN)
        assertTrue(pool.wasResourcePlayed(R.raw.buzzer_def_click))
        assertFalse(pool.wasResourcePlayed(R.raw.buzzer_def_sound))
        touch(buzzer, MotionEvent.ACTION_UP)
        assertTrue(pool.wasResourcePlayed(R.raw.buzzer_def_sound))

        controller.pause()
        pool.clearPlayed()
        helper.playSound(R.raw.buzzer_def_sound)
        assertFalse(pool.wasResourcePlayed(R.raw.buzzer_def_sound))

        controller.stop().destroy()
        assertNotSame(helper, SoundHelper.getInstance(controller.get()))
    }
}
