/*
 * Keeps one process-wide SoundPool that plays the app's three raw buzzer sounds. getInstance
 * builds the helper lazily from the application context, and the constructor creates the pool.
 * loadSounds then loads the sounds on a background task and records each resource-to-sound-ID pair
 * in soundMap, which playSound reads. pause, resume and release gate playback through their flags,
 * and release also clears the singleton.
 */
package com.MiteRa.SAXBuzzer.utils

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.AsyncTask
import android.os.Build
import android.util.Log
import com.MiteRa.SAXBuzzer.R
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class SoundHelper private constructor(context: Context) {

    companion object {
        private const val TAG = "SoundHelper"

        @JvmField
        val SOUND_BUZZER: Int = R.raw.buzzer_def_sound
        @JvmField
        val SOUND_CLICK: Int = R.raw.buzzer_def_click
        @JvmField
        val SOUND_DISABLED: Int = R.raw.buzzer_def_disabled

        private var instance: SoundHelper? = null

        /**
         * The first null check skips the lock once an instance exists; the second, inside the
         * lock, stops two threads that both saw null from building two pools.
         */
        fun getInstance(context: Context): SoundHelper =
            instance ?: synchronized(this) {
                instance ?: SoundHelper(context.applicationContext).also { instance = it }
            }
    }

    private var soundPool: SoundPool? = null
    private val contextRef: WeakReference<Context> = WeakReference(context)
    /**
     * Written from the load task's background thread and read by playSound, so it uses a
     * concurrent map.
     */
    private val soundMap: MutableMap<Int, Int> = ConcurrentHashMap()
    private var volume: Float = 1.0f
    private val isLoading: AtomicBoolean = AtomicBoolean(false)
    private val isReleased: AtomicBoolean = AtomicBoolean(false)
    private var isPaused: Boolean = false

    init {
        createSoundPool()
    }

    fun loadSounds(onComplete: () -> Unit) {
        // getAndSet returns the old value, so a call made while a load is running returns here.
        // onPostExecute clears the flag again, which allows a retry after a failed load.
        if (isLoading.getAndSet(true)) {
            Log.w(TAG, "Sound loading already in progress")
            return
        }
        
        SoundLoadTask(this, onComplete).execute(
            SOUND_BUZZER to 2,
            SOUND_DISABLED to 1,
            SOUND_CLICK to 1
        )
    }

    fun playSound(resId: Int, loop: Int = 0) {
        if (isReleased.get() || isPaused) {
            Log.w(TAG, "Attempt to play sound when SoundHelper is released or paused")
            return
        }

        val soundId = soundMap[resId]
        if (soundId == null) {
            Log.w(TAG, "Sound $resId not loaded")
            return
        }

        try {
            soundPool?.let { pool ->
                val streamId = pool.play(soundId, volume, volume, 1, loop, 1.0f)
                if (streamId == 0) {
                    Log.w(TAG, "Failed to play sound $resId")
                }
            } ?: Log.e(TAG, "SoundPool is null when trying to play sound $resId")
        } catch (e: Exception) {
            Log.e(TAG, "Error playing sound $resId", e)
        }
    }

    fun setVolume(volume: Float) {
        // Out-of-range input is clamped: 1.5 becomes 1.0 and -0.2 becomes 0.0. The value applies
        // only to later playSound calls.
        this.volume = volume.coerceIn(0f, 1f)
    }

    fun release() {
        // Only the first call tears down. Clearing instance in finally lets the next getInstance
        // build a fresh helper and pool.
        if (isReleased.getAndSet(true)) return

        try {
            soundPool?.release()
        } catch (e: Exception) {
            Log.e(TAG, "Error releasing SoundPool", e)
        } finally {
            soundPool = null
            soundMap.clear()
            instance = null
        }
    }

    @Suppress("DEPRECATION")
    private fun createSoundPool() {
        soundPool = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

            SoundPool.Builder()
                .setAudioAttributes(audioAttributes)
                .setMaxStreams(5)
                .build()
        } else {
            SoundPool(5, AudioManager.STREAM_MUSIC, 0)
        }
    }

    fun areSoundsLoaded(): Boolean = !isLoading.get() && soundMap.isNotEmpty()

    fun pause() {
        isPaused = true
        soundPool?.autoPause()
    }

    fun resume() {
        isPaused = false
        soundPool?.autoResume()
    }

    @Suppress("DEPRECATION")
    private class SoundLoadTask(
        soundHelper: SoundHelper,
        private val onComplete: () -> Unit
    ) : AsyncTask<Pair<Int, Int>, Unit, Boolean>() {
        @Suppress("DEPRECATION")
        private val soundHelperRef = WeakReference(soundHelper)

        override fun doInBackground(vararg sounds: Pair<Int, Int>): Boolean {
            // Both the helper and the context are held weakly, so the task reports failure if
            // either has been collected.
            val soundHelper = soundHelperRef.get() ?: return false
            val context = soundHelper.contextRef.get() ?: return false

            sounds.forEach { (resId, priority) ->
                try {
                    // A null pool, as after release, or any load exception ends the loop with
                    // false; IDs stored before that stay in the map.
                    soundHelper.soundPool?.let { pool ->
                        val soundId = pool.load(context, resId, priority)
                        soundHelper.soundMap[resId] = soundId
                    } ?: return false
                } catch (e: Exception) {
                    Log.e(TAG, "Error loading sound $resId", e)
                    return false
                }
            }
            return true
        }

        override fun onPostExecute(result: Boolean) {
            soundHelperRef.get()?.let { helper ->
                helper.isLoading.set(false)
                if (result) {
                    onComplete()
                } else {
                    Log.e(TAG, "Failed to load all sounds")
                }
            }
        }
    }
}
