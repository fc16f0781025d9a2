/*
 * Closes dialog 3 and shows a long toast saying track info could not be got; unlike the other
 * track-info handlers it leaves the activity's info task and pending item untouched.
 */
package com.oblaro.inc.lagu.natal.popular;

import android.widget.Toast;

final class ShowTrackInfoUnableToGetTrackInfoRunnable implements Runnable {

	private final Audio217151 activity;

	ShowTrackInfoUnableToGetTrackInfoRunnable(Audio217151 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
