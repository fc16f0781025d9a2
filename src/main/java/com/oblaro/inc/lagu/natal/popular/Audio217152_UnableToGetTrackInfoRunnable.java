/*
 * Failure counterpart of the track-info callbacks: it closes the same dialog 3 they remove, but
 * opens no dialog 2 and sets no track-info fields.
 */
package com.oblaro.inc.lagu.natal.popular;

import android.widget.Toast;

final class Audio217152_UnableToGetTrackInfoRunnable
	implements Runnable {
	final Audio217152 audio;

	Audio217152_UnableToGetTrackInfoRunnable(Audio217152 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// Removes dialog 3, then shows a long toast.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
