package com.obnevo.chgkd;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;

/**
 * The menu: plays the theme while sound is on and starts a round, the settings or leaves.
 */
public class MainScreen extends Activity {
	static MediaPlayer mp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);
	}

	/**
	 * Runs when the menu is created and again when the player comes back to it, so changed
	 * settings take effect here.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Settings.initSettingsListener(this);
		// A theme that is already playing is left alone, so coming back from settings does not
		// restart it. MediaPlayer.create returns null on failure, hence the checks.
		if (Settings.USE_SOUND && (mp == null || !mp.isPlaying())) {
			if (mp != null)
				mp.release();
			mp = MediaPlayer.create(getApplicationContext(), R.raw.chto_nasha_zhizn);
			if (mp != null)
				mp.start();
		}
	}

	public void startGame(View v) {
		startActivity(new Intent(this, GameScreen.class));
	}

	public void showSettings(View v) {
		startActivity(new Intent(this, SettingsActivity.class));
	}

	public void exit(View v) {
		// The player is stopped but kept in the static field; the next onResume releases it before
		// creating another.
		if (mp != null && mp.isPlaying())
			mp.stop();
		finish();
	}
}
