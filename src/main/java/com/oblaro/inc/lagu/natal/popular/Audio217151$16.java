package com.oblaro.inc.lagu.natal.popular;

/**
 * Passes the download result for its item to the activity.
 */
final class Audio217151$16 implements DownloadListenerHost.Listener {

	private final Audio217151 activity;
	private final AudioItem item;

	Audio217151$16(Audio217151 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDownloadResult(DownloadResult downloadResult) {
		activity.showTrackInfo(item, downloadResult);
	}

	@Override
	public final void onDownloadError(String html, int errResId) {
		// Only error codes -3 and -1 keep the returned html. Other codes are ignored.
		switch (errResId) {
		case -3 :
			activity.lastBadHtml = html;
			break;
		case -1 :
			activity.lastBadHtml = html;
			break;
		}
	}
}
