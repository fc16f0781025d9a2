package com.oblaro.inc.lagu.natal.popular;

/**
 * TrackInfoListener that fills in and shows the track info dialog
 *
 */
final class Audio217155_AudioItemTrackInfoCallback implements TrackInfoListener
{
	final Audio217155 audio;
	final AudioItem item;
	
	Audio217155_AudioItemTrackInfoCallback(Audio217155 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			// The progress dialog is removed and the finished task cleared before the new fields are filled.
			audio.removeDialog(Audio217155.GETTING_TRACK_INFO);
			audio.infoLoadTask = null;
			audio.trackInfoTitle = item.title;
			if (null != trackInfo)
			{
				audio.trackInfoArtist = trackInfo.artist;
				audio.trackInfoAlbum = trackInfo.album;
				audio.trackInfoYear = trackInfo.year;
			}
			else
			{
				// A null trackInfo gives empty strings, never nulls, for artist, album and year.
				audio.trackInfoArtist = "";
				audio.trackInfoAlbum = "";
				audio.trackInfoYear = "";
			}
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;

			audio.trackInfoScrollY = 0;
			
			// Set before the pending item is cleared, which runs after the fields are filled.
			audio.showingTrackInfo = true;
			audio.gettingTrackInfo = null;
			audio.showDialog(Audio217155.AUDIO_INFO);
		}
}
