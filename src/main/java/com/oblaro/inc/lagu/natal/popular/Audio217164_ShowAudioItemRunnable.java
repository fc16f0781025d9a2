/*
 * Opens DIALOG_TRACK_INFO for an item without loading metadata: the progress dialog closes,
 * metadataTask and pendingTrackInfoItem are cleared as in the track-info callback, and artist,
 * album, year and stream title are blanked so an earlier track's values don't show.
 */
package com.oblaro.inc.lagu.natal.popular;

final class Audio217164_ShowAudioItemRunnable implements Runnable {
    final Audio217164 activity;
    final AudioItem audioItem;
    
    Audio217164_ShowAudioItemRunnable(Audio217164 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
	@Override
	public final void run() {
	    activity.removeDialog(Audio217164.DIALOG_GETTING_TRACK_INFO);
	    activity.metadataTask = null;
	    activity.pendingTrackInfoItem = null;
	    activity.trackInfoTitle = audioItem.title;
	    activity.trackInfoArtist = "";
	    activity.trackInfoAlbum = "";
	    activity.trackInfoYear = "";
	    activity.trackInfoShoutcast = "";
	    activity.trackInfoDescription = audioItem.description;
	    activity.trackInfoScrollY = 0;
	    activity.showingTrackInfo = true;
	    activity.showDialog(Audio217164.DIALOG_TRACK_INFO);
	}
}
