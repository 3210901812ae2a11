/*
 * Loads three sound effects into a SoundPool limited to one stream and plays each once, at full
 * volume and normal rate. Because only one stream can play, the priority passed to play decides
 * which sound SoundPool keeps when they overlap: the enabled buzzer (3), then the disabled one
 * (2), then the button (1).
 */
package com.MiteRa.SAXBuzzer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

@SuppressLint("UseValueOf")
public class SoundManager {

	
	private SoundPool sounds;
	private int sound_buzzer_disabled;
	private int sound_buzzer_enabled;
	private int sound_button;
	private float volumeFX;
	
	public SoundManager(Context context) {
		volumeFX = 1.0f;
		sounds = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		sound_button = sounds.load(context, R.raw.sound_button, 1);
		sound_buzzer_disabled = sounds.load(context, R.raw.buzzer_disabled, 2);
		sound_buzzer_enabled = sounds.load(context, R.raw.buzzer_enabled, 3);
		
	}
	
	
	public synchronized void playBuzzerDisabled() {
		
		sounds.play(sound_buzzer_disabled, volumeFX, volumeFX, 2, 0, 1.0f);
	}
	
	public synchronized void playBuzzerEnabled() {
		
		sounds.play(sound_buzzer_enabled, volumeFX, volumeFX, 3, 0, 1.0f);
	}
	
	public synchronized void playButton() {
		
		sounds.play(sound_button, volumeFX, volumeFX, 1, 0, 1.0f);
	}
	
	
}
