package com.oblaro.inc.lagu.natal.popular;

/**
 * Same display as a track info callback that got no track info: artist, album and year are always
 * empty.
 */
final class ShowAudioItemRunnable implements Runnable {

	private final Audio217159 audio;
	private final AudioItem item;

	ShowAudioItemRunnable(Audio217159 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio217159.PROGRESS_DIALOG);
		audio.infoLoader = null;
		audio.infoItem = null;
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		audio.infoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio217159.INFO_DIALOG);
	}

}
