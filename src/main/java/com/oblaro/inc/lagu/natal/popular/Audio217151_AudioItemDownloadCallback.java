/*
 * Relays one item's download outcome to its screen. Each result reaches showTrackInfo paired with
 * the item this callback was made for, so the result and its track arrive together.
 */
package com.oblaro.inc.lagu.natal.popular;

final class Audio217151_AudioItemDownloadCallback implements DownloadListenerHost.Listener {

	private final Audio217151 activity;
	private final AudioItem item;

	Audio217151_AudioItemDownloadCallback(Audio217151 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDownloadResult(DownloadResult result) {
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String url, int errorCode) {
		// Only ERROR_NOT_STATUS_PAGE and ERROR_CONNECTION record the stream URL. Other codes are ignored.
		switch (errorCode) {
		case DownloadListenerHost.ERROR_NOT_STATUS_PAGE :
			activity.lastBadHtml = url;
			break;
		// Both cases store the URL in the same way. With no default, any other code leaves
		// lastBadHtml as it was.
		case DownloadListenerHost.ERROR_CONNECTION :
			activity.lastBadHtml = url;
			break;
		}
	}
}
