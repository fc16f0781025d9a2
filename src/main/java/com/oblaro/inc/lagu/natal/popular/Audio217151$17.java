package com.oblaro.inc.lagu.natal.popular;

/**
 * Fills the activity's track info for one item and shows dialog 2. Title and description always
 * come from the item.
 */
final class TrackInfoListener implements OnTrackInfoListener {

	private final Audio217151 activity;
	private final AudioItem item;

	TrackInfoListener(Audio217151 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.removeData();
		activity.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year empty.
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

		activity.enableTrackInfoHidIcon();
		activity.showingTrackInfo = true;
		activity.reloadMenu();
		activity.showDialog(2);
	}
}
