/*
 * Receives the track info looked up for one audio item, copies it with the item's own title and
 * description into the activity's track-info fields, clears the info task and pending item, then
 * replaces dialog 3 with dialog 2.
 */
package com.oblaro.inc.lagu.natal.popular;

final class Audio217151_AudioItemTrackInfoCallback implements TrackInfoListener {

	private final Audio217151 activity;
	private final AudioItem item;

	Audio217151_AudioItemTrackInfoCallback(Audio217151 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.trackInfoTitle = item.title;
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
		activity.trackInfoDescription = item.description;

		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(2);
	}
}
