/*
 * When track information arrives for one audio item, this fills the activity's track-info fields
 * and shows the track-info dialog. Title and description come from the audio item, and artist,
 * album and year come from the result; all three are set to empty text if the result is null. It
 * also clears the activity's metadata task and pending item, which it writes directly with package
 * access.
 */
package com.oblaro.inc.lagu.natal.popular;

final class Audio217164_AudioItemTrackInfoCallback implements TrackInfoListener {
    final Audio217164 activity;
    final AudioItem audioItem;
    
    Audio217164_AudioItemTrackInfoCallback(Audio217164 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog is removed before the track-info dialog is shown.
        activity.removeDialog(Audio217164.DIALOG_GETTING_TRACK_INFO);
        activity.metadataTask = null;
        activity.trackInfoTitle = audioItem.title;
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
        // The scroll offset is reset so the track-info dialog opens at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        activity.showDialog(Audio217164.DIALOG_TRACK_INFO);
    }
}
