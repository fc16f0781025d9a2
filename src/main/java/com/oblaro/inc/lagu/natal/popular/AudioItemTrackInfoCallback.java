package com.oblaro.inc.lagu.natal.popular;

/**
 * Fills the info fields for one item and then shows dialog 2.
 */
final class AudioItemTrackInfoCallback implements TrackInfoCallback {
	private final Audio217159 audio;
	private final AudioItem item;

	AudioItemTrackInfoCallback(Audio217159 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.hideNotification();
		audio.infoTitle = item.title;
		// A null trackInfo clears artist, album and genre, so values from an earlier track are not
		// shown.
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoGenre = trackInfo.genre;
		}
		else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";

		}
		audio.infoExtra = "";
		audio.infoDescription = item.description;
		audio.setAboutMessage();
		audio.infoShown = true;
		audio.setupPause();
		audio.showDialog(2);
	}
}
