package com.oblaro.inc.lagu.natal.popular;

import android.widget.Toast;

final class Audio217152$19
	implements Runnable {
	final Audio217152 audio;

	Audio217152$19(Audio217152 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Removes dialog 3; the duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
