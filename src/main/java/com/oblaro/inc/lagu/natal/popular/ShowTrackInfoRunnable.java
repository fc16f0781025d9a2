/*
 * Shows the track-info dialog for an item from its own title and description alone, blanking every
 * other field and clearing the info task and pending item before replacing dialog 3 with dialog 2.
 */
package com.oblaro.inc.lagu.natal.popular;

final class ShowTrackInfoRunnable implements Runnable {

	private final Audio217151 activity;
	private final AudioItem item;

	ShowTrackInfoRunnable(Audio217151 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.infoTask = null;
		activity.pendingItem = null;
		// Present the item's own data only.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		// Reset to the top so a new item's info does not open at the scroll position kept from the
		// previous one.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
