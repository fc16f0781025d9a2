package com.oblaro.inc.lagu.natal.popular;

/**
 * Same display as a track info callback that got no track info: artist, album and genre are always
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
		audio.removeDialog(3);
		audio.hideNotification();
		audio.setupPause();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoExtra = "";
		audio.infoDescription = item.description;
		audio.setAboutMessage();
		audio.infoShown = true;
		audio.showDialog(2);
	}

}
