package com.oblaro.inc.lagu.natal.popular;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast instead of an info dialog.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
	private final Audio217159 audio;

	UnableToGetTrackInfoRunnable(Audio217159 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio217159.PROGRESS_DIALOG);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
