package com.oblaro.inc.lagu.natal.popular;

final class Audio217155_ShowAudioItemRunnable implements Runnable
{
	final Audio217155 audio;
	final AudioItem item;
	
	Audio217155_ShowAudioItemRunnable(Audio217155 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
    	@Override
    	public final void run()
    	{
    		// Same fields as the listener, with no artist, album or year. Here the pending item is
    		// cleared before the fields are set and before showingTrackInfo is true.
    		audio.removeDialog(Audio217155.GETTING_TRACK_INFO);
    		audio.infoLoadTask = null;
    		audio.gettingTrackInfo = null;
    		audio.trackInfoTitle = item.title;
    		audio.trackInfoArtist = "";
    		audio.trackInfoAlbum = "";
    		audio.trackInfoYear = "";
    		audio.trackInfoShoutcast = "";
    		audio.trackInfoDescription = item.description;
    		audio.trackInfoScrollY = 0;
    		audio.showingTrackInfo = true;
    		audio.showDialog(Audio217155.AUDIO_INFO);
    	}
}
