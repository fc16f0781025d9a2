package com.oblaro.inc.lagu.natal.popular;

final class Audio217152_AudioItemDownloadCallback
	implements DownloadListenerHost.Listener {
	final Audio217152 audio;
	final AudioItem item;

	Audio217152_AudioItemDownloadCallback(Audio217152 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadError(String url, int errorCode) {
		// Only ERROR_NOT_STATUS_PAGE and ERROR_CONNECTION record the stream URL in lastBadHtml;
		// every other code is ignored.
		switch (errorCode) {
		case DownloadListenerHost.ERROR_NOT_STATUS_PAGE:
		case DownloadListenerHost.ERROR_CONNECTION:
			audio.lastBadHtml = url;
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
