package com.oblaro.inc.lagu.natal.popular;

final class Audio217152$16
	implements DownloadListenerHost.Listener {
	final Audio217152 audio;
	final AudioItem item;

	Audio217152$16(Audio217152 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadError(String urlStr, int errorCode) {
		// Only error codes -3 and -1 record the URL in lastBadHtml; every other code is ignored.
		switch (errorCode) {
		case -3:
		case -1:
			audio.lastBadHtml = urlStr;
			break;
		default:
			break;
		}
	}

	@Override
	public final void onDownloadResult(DownloadResult result) {
		audio.showTrackInfo(item, result);
	}
}
