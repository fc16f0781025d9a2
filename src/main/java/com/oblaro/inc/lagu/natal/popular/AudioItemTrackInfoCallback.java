package com.oblaro.inc.lagu.natal.popular;

/**
 * Fills the info fields for one item and then shows the track info dialog.
 */
final class AudioItemTrackInfoCallback implements TrackInfoListener {
	private final Audio217159 audio;
	private final AudioItem item;

	AudioItemTrackInfoCallback(Audio217159 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(Audio217159.PROGRESS_DIALOG);
		audio.infoLoader = null;
		audio.infoTitle = item.title;
		// A null trackInfo clears artist, album and year, so values from an earlier track are not
		// shown.
		if (trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoYear = trackInfo.year;
		}
		else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";

		}
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		audio.infoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.infoItem = null;
		audio.showDialog(Audio217159.INFO_DIALOG);
	}
}
