package com.oblaro.inc.lagu.natal.popular;

import android.widget.Toast;

// Closes the progress dialog and reports that the track info could not be retrieved
final class Audio217155$19 implements Runnable
{
	final Audio217155 audio;
	
	Audio217155$19(Audio217155 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
    	{
    		// Dialog 3 is removed first so the toast is not left behind it.
    		audio.removeDialog(3);
    		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    	}
}
