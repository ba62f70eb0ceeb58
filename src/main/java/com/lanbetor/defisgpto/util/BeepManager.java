package com.lanbetor.defisgpto.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.lanbetor.defisgpto.R;

/**
 * Beeps and vibrates when the player finds something.
 */
public class BeepManager {

	private static final long VIBRATE_DURATION = 200L;

	private final Activity activity;

	public BeepManager(Activity activity) {
		this.activity = activity;
		// The volume keys set the volume of the beep
		activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Plays the beep sound and vibrates.
	 */
	public void playBeepSoundAndVibrate() {
		MediaPlayer mediaPlayer = MediaPlayer.create(activity, R.raw.beep);
		if (mediaPlayer != null) {
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer player) {
					player.release();
				}
			});
			mediaPlayer.start();
		}
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}
}
