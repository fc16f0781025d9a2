package com.oblaro.inc.lagu.natal.popular;

final class Audio217152$18
	implements Runnable {
	final Audio217152 audio;
	final AudioItem item;

	Audio217152$18(Audio217152 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same display as a loaded result but with no track info: only title and description are
		// filled, the rest blank.
		audio.removeDialog(3);
		Audio217152.clearTrackInfoDialog(audio);
		Audio217152.dismissTrackInfoLoading(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio217152.refreshTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
