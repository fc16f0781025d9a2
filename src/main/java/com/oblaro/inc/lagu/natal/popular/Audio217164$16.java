package com.oblaro.inc.lagu.natal.popular;

final class Audio217164$16 implements DownloadListenerHost.Listener {
    final Audio217164 activity;
    final AudioItem audioItem;
    
    Audio217164$16(Audio217164 audio217164, AudioItem audioItem) {
        this.activity = audio217164;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onDownloadResult(DownloadResult download_result) {
        // Hands the finished download to the activity, which builds the track info from it.
        activity.showTrackInfo(audioItem, download_result);
    }
    
    @Override
    public final void onDownloadError(String error_detail, int last_result) {
        // Only results -3 and -1 keep the error detail. Other results are ignored.
        switch (last_result) {
	        case -3:
	        case -1:
	            activity.lastBad7Html = error_detail;
	            break;
	        default:
	            break;
        }
    }
}
