package com.oblaro.inc.lagu.natal.popular;

import android.widget.Toast;

// Closes the progress dialog and reports that the track info could not be retrieved
final class Audio217155_UnableToGetTrackInfoRunnable implements Runnable
{
	final Audio217155 audio;
	
	Audio217155_UnableToGetTrackInfoRunnable(Audio217155 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
    	{
    		// The progress dialog is removed first so the toast is not left behind it.
    		audio.removeDialog(Audio217155.GETTING_TRACK_INFO);
    		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
}
