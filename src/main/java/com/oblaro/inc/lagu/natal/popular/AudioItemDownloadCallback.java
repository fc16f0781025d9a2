package com.oblaro.inc.lagu.natal.popular;

/**
 * Forwards download events for one item to the Audio217159 instance.
 */
final class AudioItemDownloadCallback implements Downloader.DownloadCallback {
	private final Audio217159 audio;
	private final AudioItem item;

	AudioItemDownloadCallback(Audio217159 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(String error, int errorCode) {
		// Only codes -3 and -1 record the message; all others are ignored.
		switch (errorCode) {
			case -3:
			case -1:
				audio.downloadError = error;
				break;
			default:
		}
	}

	@Override
	public final void onComplete(final DownloadResult result) {
		audio.onDownloadComplete(item, result);
	}
}
