/*
 * Opens DIALOG_TRACK_INFO without reading any tags: it closes the progress dialog and clears
 * trackInfoTask and pendingTrackItem, the same fields the track-info callback clears.
 */
package com.oblaro.inc.lagu.natal.popular;

/**
 * Shows the info dialog using only the item's title and description. All other fields are blanked.
 */
final class Audio217149_ShowAudioItemRunnable
  implements Runnable
{
  final Audio217149 activity;
  final AudioItem audioItem;
  
  Audio217149_ShowAudioItemRunnable(Audio217149 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio217149.DIALOG_PROGRESS_INDICATOR);
    this.activity.trackInfoTask = null;
    this.activity.pendingTrackItem = null;
    this.activity.trackInfoTitle = this.audioItem.title;
    // Empty strings rather than nulls, as in the callback's null-result case.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.audioItem.description;
    this.activity.trackInfoScrollY = 0;
    // Set before showDialog, so the flag is already true while the dialog is being built.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio217149.DIALOG_TRACK_INFO);
  }
}
