package com.oblaro.inc.lagu.natal.popular;

final class Audio217155$18 implements Runnable
{
	final Audio217155 audio;
	final AudioItem item;
	
	Audio217155$18(Audio217155 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
    	@Override
    	public final void run()
    	{
    		// Same fields as the listener, with no artist, album or year. Here the panel is
    		// refreshed before the fields are set and before showingTrackInfo is true.
    		audio.removeDialog(3);
    		Audio217155.clearTrackInfo(audio);
    		Audio217155.refreshTrackInfoPanel(audio);
    		audio.trackInfoTitle = item.title;
    		audio.trackInfoArtist = "";
    		audio.trackInfoAlbum = "";
    		audio.trackInfoYear = "";
    		audio.trackInfoShoutcast = "";
    		audio.trackInfoDescription = item.description;
    		Audio217155.updateTrackInfoViews(audio);
    		audio.showingTrackInfo = true;
    		audio.showDialog(2);
    	}
}
