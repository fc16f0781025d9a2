package com.oblaro.inc.lagu.natal.popular;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of an info dialog.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
	private final Audio217159 audio;

	UnableToGetTrackInfoRunnable(Audio217159 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
