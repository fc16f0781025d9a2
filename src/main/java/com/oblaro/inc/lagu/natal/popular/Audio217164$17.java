package com.oblaro.inc.lagu.natal.popular;

final class Audio217164$17 implements TrackInfoListener {
    final Audio217164 activity;
    final AudioItem audioItem;
    
    Audio217164$17(Audio217164 audio217164, AudioItem audioItem) {
        this.activity = audio217164;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.metadataTask = null;
        activity.trackInfoTitle = audioItem.title;
        // With no track info, artist, album and year are set blank so values from an earlier track
        // do not show.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
	        activity.trackInfoAlbum = trackInfo.album;
	        activity.trackInfoYear = trackInfo.year;
        } else {
	        activity.trackInfoArtist = "";
	        activity.trackInfoAlbum = "";
	        activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        // The scroll offset is reset so dialog 2 opens at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        activity.showDialog(2);
    }
}
