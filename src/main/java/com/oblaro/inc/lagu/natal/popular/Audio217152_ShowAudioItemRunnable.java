/*
 * Fills the track-info fields of audio from the item's own title and description, leaving artist,
 * album and year empty, then shows dialog 2.
 */
package com.oblaro.inc.lagu.natal.popular;

final class Audio217152_ShowAudioItemRunnable
	implements Runnable {
	final Audio217152 audio;
	final AudioItem item;

	Audio217152_ShowAudioItemRunnable(Audio217152 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed and the pending task cleared before dialog 2 is shown.
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
