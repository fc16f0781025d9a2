/*
 * Relays one item's download outcome to its screen. A result reaches showTrackInfo together with
 * the item this callback was made for, and a connection or non-status-page failure stores the URL
 * in lastBad7Html.
 */
package com.oblaro.inc.lagu.natal.popular;

final class Audio217164_AudioItemDownloadCallback implements DownloadListenerHost.Listener {
    final Audio217164 activity;
    final AudioItem audioItem;
    
    Audio217164_AudioItemDownloadCallback(Audio217164 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onDownloadResult(DownloadResult result) {
        activity.showTrackInfo(audioItem, result);
    }
    
    @Override
    public final void onDownloadError(String url, int errorCode) {
        // Only ERROR_NOT_STATUS_PAGE and ERROR_CONNECTION keep the stream URL; others are ignored.
        switch (errorCode) {
	        case DownloadListenerHost.ERROR_NOT_STATUS_PAGE:
	        case DownloadListenerHost.ERROR_CONNECTION:
	            // Overwrites any URL an earlier failure stored; this callback never clears it.
	            activity.lastBad7Html = url;
	            break;
	        default:
	            break;
        }
    }
}
