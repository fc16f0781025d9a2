package com.oblaro.inc.lagu.natal.popular;

final class Audio217149$17
  implements TrackInfoListener
{
  final Audio217149 this$0;
  final AudioItem audioItem;
  
  Audio217149$17(Audio217149 paramAudio217149, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio217149;
    this.audioItem = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // The progress dialog (3) is closed before the info dialog (2) is shown.
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.trackInfoTitle = this.audioItem.title;
    // A null result still opens the dialog, with empty artist, album and year instead of nulls.
    if (paramTrackInfo != null)
    {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // Always cleared, since this path never has a stream title.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.audioItem.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.pendingTrackItem = null;
    this.this$0.showDialog(2);
  }
}
