package com.oblaro.inc.lagu.natal.popular;

final class Audio217164$18 implements Runnable {
    final Audio217164 activity;
    final AudioItem audioItem;
    
    Audio217164$18(Audio217164 audio217164, AudioItem audioItem) {
        this.activity = audio217164;
        this.audioItem = audioItem;
    }
    
	@Override
	public final void run() {
	    activity.removeDialog(3);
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
	    activity.showDialog(2);
	}
}
