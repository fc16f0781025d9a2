/*
 * Binds a download listener to one AudioItem, so a finished download is shown as that item's track
 * info on the Audio217159 activity, while two error codes only record their URL there.
 */
package com.oblaro.inc.lagu.natal.popular;

final class AudioItemDownloadCallback implements DownloadListenerHost.Listener {
	private final Audio217159 audio;
	private final AudioItem item;

	AudioItemDownloadCallback(Audio217159 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadError(String url, int errorCode) {
		// Only ERROR_NOT_STATUS_PAGE and ERROR_CONNECTION record the URL in lastBadHtml; all
		// others are ignored.
		switch (errorCode) {
			case DownloadListenerHost.ERROR_NOT_STATUS_PAGE:
			case DownloadListenerHost.ERROR_CONNECTION:
				audio.lastBadHtml = url;
				break;
			default:
		}
	}

	@Override
	public final void onDownloadResult(final DownloadResult result) {
		audio.showTrackInfo(item, result);
	}
}
