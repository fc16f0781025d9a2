/*
 * Turns the tags read for one audio item into the screen's track info dialog state. The title and
 * description come from the item, and the artist, album and year come from the tags; the dialog is
 * then shown.
 */
package com.oblaro.inc.lagu.natal.popular;

final class Audio217149_AudioItemTrackInfoCallback
  implements TrackInfoListener
{
  final Audio217149 activity;
  final AudioItem audioItem;
  
  Audio217149_AudioItemTrackInfoCallback(Audio217149 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // The progress dialog is closed before the track info dialog is shown.
    this.activity.removeDialog(Audio217149.DIALOG_PROGRESS_INDICATOR);
    this.activity.trackInfoTask = null;
    this.activity.trackInfoTitle = this.audioItem.title;
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      // A null result, as AssetTrackInfoTask gives when reading fails, leaves these three fields
      // blank rather than null.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.audioItem.description;
    // The dialog opens scrolled to the top, with no pending item left.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.pendingTrackItem = null;
    this.activity.showDialog(Audio217149.DIALOG_TRACK_INFO);
  }
}
